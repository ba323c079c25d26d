package emi.xdsml.analysis.server.translator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import emi.xdsml.analysis.Processes;
import emi.xdsml.analysis.json.DefaultTransitionJson;
import emi.xdsml.analysis.model.EMIFireableTransition;
import emi.xdsml.analysis.server.translator.EndiannessDetection.Endianness;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TranslatorTest {

	private static Translator translator(String dwarfTool) throws IOException {
		return TranslatorFactory.buildTranslator(Processes.MODEL, null, "host", dwarfTool, false, "logo");
	}

	private static String tree(Translator.MetaECTreeItem item) {
		StringBuilder tree = new StringBuilder(item.toString()).append('\n');
		for (Translator.MetaECTreeItem child : item.getChildren()) tree.append(tree(child));
		return tree.toString();
	}

	@Test
	void theThreeGeneratorsGiveTheSameTree() throws Exception {
		Translator.MetaECTreeItem root = translator("pahole").getMetaECTreeRoot();
		Translator.MetaECTreeItem trail = root.getChildren().get(3);
		assertEquals("LOGO_Point trail (nb: 12, offset: 24 size: 96 children: 12)", trail.toString());
		assertEquals("LOGO_Point trail[11] (nb: 1, offset: 112 size: 8 children: 2)", trail.getChildren().get(11).toString());
		assertEquals(tree(root), tree(translator("objdump").getMetaECTreeRoot()));
		assertEquals(tree(root), tree(translator("dwarfdump").getMetaECTreeRoot()));
	}

	@Test
	void dwarfdumpReadsAHexadecimalCount(@TempDir Path model) throws Exception {
		Path build = Files.createDirectories(model.resolve("build/host"));
		Path src = Files.createDirectories(model.resolve("src"));
		for (String file : new String[] {"logo.ecore", "sample.xmi"}) Files.copy(Path.of(Processes.MODEL, "src", file), src.resolve(file));
		Path original = Path.of(Processes.MODEL, "build/host");
		Files.copy(original.resolve("interpreter.endianness"), build.resolve("interpreter.endianness"));
		String dwarf = Files.readString(original.resolve("interpreter.dwarfdump"));
		String counted = dwarf.replaceFirst("(?s)(DW_AT_name\\s+trail\n.*?)DW_AT_upper_bound\\s+11\n", "$1DW_AT_count                 0x0000000c\n");
		assertNotEquals(dwarf, counted);
		Files.writeString(build.resolve("interpreter.dwarfdump"), counted);
		Translator fromCount = TranslatorFactory.buildTranslator(model.toString(), null, "host", "dwarfdump", false, "logo");
		assertEquals(tree(translator("dwarfdump").getMetaECTreeRoot()), tree(fromCount.getMetaECTreeRoot()));
	}

	@Test
	void endiannessDetection(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("interpreter.endianness");
		Files.write(file, "little endian\n".getBytes());
		assertEquals(Endianness.LITTLE_ENDIAN, EndiannessDetection.detectEndianness(dir.toString()));
		Files.write(file, "big endian\n".getBytes());
		assertEquals(Endianness.BIG_ENDIAN, EndiannessDetection.detectEndianness(dir.toString()));
		Files.write(file, "middle endian\n".getBytes());
		assertThrows(IOException.class, () -> EndiannessDetection.detectEndianness(dir.toString()));
	}

	@Test
	void specialTransitionIds() throws Exception {
		Translator translator = translator("pahole");
		DefaultTransitionJson text = new DefaultTransitionJson();
		String none = translator.translate(new EMIFireableTransition(-1, 0, new byte[8]));
		assertEquals("[{\"instruction\":\"\",\"counter\":\"\",\"transitionIdKind\":\"NO_TRANSITION_ID\"}]", none);
		assertEquals("No transition", text.deserialize(none));
		String initial = translator.translate(new EMIFireableTransition(-2, 0, new byte[8]));
		assertEquals("[{\"instruction\":\"\",\"counter\":\"\",\"transitionIdKind\":\"INITIAL_TRANSITION_ID\"}]", initial);
		assertEquals("Initial transition", text.deserialize(initial));
		String implicit = translator.translate(new EMIFireableTransition(-3, 4, new byte[8]));
		assertEquals("[{\"instruction\":\"-3\",\"counter\":\"4\",\"transitionIdKind\":\"IMPLICIT_TRANSITION_ID\"}]", implicit);
		assertEquals("Implicit transition", text.deserialize(implicit));
	}
}
