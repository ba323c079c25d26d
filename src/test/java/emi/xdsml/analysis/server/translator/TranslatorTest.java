/*
 * Builds translators from the sample model's debug information and checks the type trees they
 * derive and the values and transitions they translate. The three tree generators, which read
 * pahole, objdump and dwarfdump output, must give the same tree. Trees are compared as a pre-order
 * dump with one toString line per item. Some tests compile a small C program with gcc and run the
 * three tools through sh, so those programs must be on the path.
 */
package emi.xdsml.analysis.server.translator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import emi.xdsml.analysis.Processes;
import emi.xdsml.analysis.json.DefaultTransitionJson;
import emi.xdsml.analysis.model.EMIConfiguration;
import emi.xdsml.analysis.model.EMIFireableTransition;
import emi.xdsml.analysis.server.translator.EndiannessDetection.Endianness;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TranslatorTest {

	private static Translator translator(String dwarfTool) throws IOException {
		return TranslatorFactory.buildTranslator(Processes.MODEL, null, "host", dwarfTool, false, "logo");
	}

	/**
	 * Pre-order and without indentation, so two trees match only when their items print the same
	 * in the same order.
	 */
	private static String tree(Translator.MetaECTreeItem item) {
		StringBuilder tree = new StringBuilder(item.toString()).append('\n');
		for (Translator.MetaECTreeItem child : item.getChildren()) tree.append(tree(child));
		return tree.toString();
	}

	@Test
	void theThreeGeneratorsGiveTheSameTree() throws Exception {
		Translator.MetaECTreeItem root = translator("pahole").getMetaECTreeRoot();
		Translator.MetaECTreeItem trail = root.getChildren().get(3);
		// Twelve elements of 8 bytes give 96 bytes, and the last, trail[11], lies at 24 + 11 × 8 =
		// 112.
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
		// The temporary model holds just these files, so the translator is built from the
		// rewritten dwarfdump output and the copied endianness file.
		Files.copy(original.resolve("interpreter.endianness"), build.resolve("interpreter.endianness"));
		String dwarf = Files.readString(original.resolve("interpreter.dwarfdump"));
		// (?s) lets .*? cross lines, and being lazy it stops at the first upper bound of 11 after
		// the trail name; that bound becomes a hexadecimal count of 12 (0x0c), which covers the
		// same indices 0 to 11.
		String counted = dwarf.replaceFirst("(?s)(DW_AT_name\\s+trail\n.*?)DW_AT_upper_bound\\s+11\n", "$1DW_AT_count                 0x0000000c\n");
		// Guards against a pattern that no longer matches, which would let the comparison below
		// pass without testing the count.
		assertNotEquals(dwarf, counted);
		Files.writeString(build.resolve("interpreter.dwarfdump"), counted);
		Translator fromCount = TranslatorFactory.buildTranslator(model.toString(), null, "host", "dwarfdump", false, "logo");
		assertEquals(tree(translator("dwarfdump").getMetaECTreeRoot()), tree(fromCount.getMetaECTreeRoot()));
	}

	/** Builds a program whose struct Store has the given members, with its debug information as the sample's Makefile writes it */
	private static String debugInformation(Path dir, String members) throws Exception {
		// StoreX shares the prefix Store, and the expected trees hold none of its member c, so the
		// generators must pick struct Store itself.
		Files.writeString(dir.resolve("t.c"), "struct StoreX { char c; } x;\nstruct node { int v; struct node *next; };\n"
				+ "typedef struct { int a; int b; } Anon;\nenum Shade { LIGHT, DARK };\nunion U { int i; unsigned int n; };\n"
				+ "struct Store { " + members + " } s;\nint main(void) { return 0; }\n");
		for (String command : new String[] { "gcc -g -o t t.c", "pahole t > interpreter.pahole",
				"objdump --dwarf=info t > interpreter.objdump", "dwarfdump t > interpreter.dwarfdump" }) {
			// Each tool must exit with status 0, and the failing command becomes the assertion
			// message.
			assertEquals(0, new ProcessBuilder("sh", "-c", command).directory(dir.toFile()).inheritIO().start().waitFor(), command);
		}
		return dir.toString();
	}

	private static String tree(Translator.IMetaECTreeGenerator generator) throws IOException {
		// The root stands for struct Store with size 0, as the first line of the expected trees
		// shows, and the generator fills in its children.
		Translator.MetaECTreeItem root = new Translator.MetaECTreeItem("Store", "store", 1, 0, 0, null);
		generator.generateMetaECTree(root);
		return tree(root);
	}

	@Test
	void membersOfOtherKinds(@TempDir Path dir) throws Exception {
		String store = debugInformation(dir, "long unsigned int big; unsigned int flags; struct node *next; enum Shade shade;"
				+ " union U named; union { int i; int *p; } u; Anon anon;");
		// Offsets follow an LP64 layout: flags ends at 12, so the pointer next aligns to 16. The
		// union of two ints takes 4 bytes at 28, while u, holding a pointer, aligns to 32 and
		// takes 8. Union members share their union's offset, and Anon's fields sit at 40 and 44.
		String expected = "Store store (nb: 1, offset: 0 size: 0 children: 7)\n"
				+ "long unsigned int big (nb: 1, offset: 0 size: 8 children: 0)\n"
				+ "unsigned int flags (nb: 1, offset: 8 size: 4 children: 0)\n"
				+ "node * next (nb: 1, offset: 16 size: 8 children: 0)\n"
				+ "enum Shade shade (nb: 1, offset: 24 size: 4 children: 0)\n"
				+ "union U named (nb: 1, offset: 28 size: 4 children: 2)\n"
				+ "int i (nb: 1, offset: 28 size: 4 children: 0)\n"
				+ "unsigned int n (nb: 1, offset: 28 size: 4 children: 0)\n"
				+ "union u (nb: 1, offset: 32 size: 8 children: 2)\n"
				+ "int i (nb: 1, offset: 32 size: 4 children: 0)\n"
				+ "int * p (nb: 1, offset: 32 size: 8 children: 0)\n"
				+ "structure anon (nb: 1, offset: 40 size: 8 children: 2)\n"
				+ "int a (nb: 1, offset: 40 size: 4 children: 0)\n"
				+ "int b (nb: 1, offset: 44 size: 4 children: 0)\n";
		assertEquals(expected, tree(new MetaECTreeGeneratorObjdump(store)));
		assertEquals(expected, tree(new MetaECTreeGeneratorDwarfdump(store)));
		// pahole names neither the typedef of an unnamed struct nor the members of a union apart
		store = debugInformation(dir, "long unsigned int big; struct node *next; enum Shade shade;");
		assertEquals("Store store (nb: 1, offset: 0 size: 0 children: 3)\n"
				+ "long unsigned int big (nb: 1, offset: 0 size: 8 children: 0)\n"
				+ "struct node * next (nb: 1, offset: 8 size: 8 children: 0)\n"
				+ "enum Shade shade (nb: 1, offset: 16 size: 4 children: 0)\n", tree(new MetaECTreeGeneratorPahole(store)));
	}

	@Test
	void eightByteValues() throws Exception {
		translator("pahole");
		// Eight bytes in native order at offset 0: the type name decides whether they are read as
		// an integer, giving 5, or as a double, giving 2.5.
		EMIConfiguration configuration = new EMIConfiguration(ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(5).array());
		assertEquals("5", new Translator.MetaECTreeItem("long unsigned int", "big", 1, 0, 8, null).computeValue(configuration));
		configuration = new EMIConfiguration(ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putDouble(2.5).array());
		assertEquals("2.5", new Translator.MetaECTreeItem("double", "real", 1, 0, 8, null).computeValue(configuration));
	}

	@Test
	void endiannessDetection(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("interpreter.endianness");
		// The same file is rewritten before each call, so each detection reads only the text just
		// written; any text other than little or big endian raises IOException.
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
		// Negative ids mark special transitions: -1 and -2 leave instruction and counter empty,
		// while -3 keeps the id as instruction and the second argument, 4, as counter.
		String none = translator.translate(new EMIFireableTransition(-1, 0, new byte[8]));
		assertEquals("[{\"instruction\":\"\",\"counter\":\"\",\"transitionIdKind\":\"NO_TRANSITION_ID\"}]", none);
		// DefaultTransitionJson turns each kind into its fixed text.
		assertEquals("No transition", text.deserialize(none));
		String initial = translator.translate(new EMIFireableTransition(-2, 0, new byte[8]));
		assertEquals("[{\"instruction\":\"\",\"counter\":\"\",\"transitionIdKind\":\"INITIAL_TRANSITION_ID\"}]", initial);
		assertEquals("Initial transition", text.deserialize(initial));
		String implicit = translator.translate(new EMIFireableTransition(-3, 4, new byte[8]));
		assertEquals("[{\"instruction\":\"-3\",\"counter\":\"4\",\"transitionIdKind\":\"IMPLICIT_TRANSITION_ID\"}]", implicit);
		assertEquals("Implicit transition", text.deserialize(implicit));
	}
}
