package emi.xdsml.serializer.atom;

import emi.xdsml.analysis.server.log.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Writes each atom as a C source file into the model's atoms/gen/ directory, where the model's
 * atoms Makefile compiles it.
 */
public class AtomSerializer {

	private static final String GEN_DIR = "atoms/gen/";

	private String genDir;
	private String modelName;

	/**
	 * Checks the generation directory of the model and keeps it with the model name.
	 * @param emiModel the EMI model directory
	 * @param modelName the model name, which is also the name of its C header
	 * @param target the interpreter target
	 * @throws IOException if the generation directory does not exist
	 */
	public void init(String emiModel, String modelName, String target) throws IOException {
		// serialize depends on this call, because genDir and modelName are set only here.
		File genDirFile = new File(emiModel + "/" + GEN_DIR);
		if (!genDirFile.isDirectory()) {
			throw new IOException("Atom serializer: " + genDirFile.getPath() + " does not exist");
		}
		this.genDir = genDirFile.getPath();
		this.modelName = modelName;
	}

	/**
	 * Writes atoms/gen/atom_[idHexa].c holding one function that returns the atom's expression.
	 * A file that can't be written is left to the make run that follows, which reports it.
	 * @param stringCode the atom's C expression over the store
	 * @param idHexa the atom's id in hexadecimal
	 */
	public void serialize(String stringCode, String idHexa) {
		String name = "atom_" + idHexa;
		// The file name and the function name both come from the id, e.g. id 1f gives atom_1f.c
		// holding int atom_1f(struct Store *store). FileWriter overwrites an existing file of the
		// same name.
		try (Writer writer = new FileWriter(new File(genDir, name + ".c"))) {
			// The expression is pasted in unchanged inside parentheses, so the whole of it is
			// returned. A malformed one only shows when make compiles the file.
			writer.write("#include \"" + modelName + ".h\"\n\n"
					+ "int " + name + "(struct Store *store)\n"
					+ "{\n"
					+ "\treturn (" + stringCode + ");\n"
					+ "}\n");
		} catch (IOException e) {
			// Logged rather than thrown, so the remaining atoms of a request are still written.
			Log.e("Atom serializer: can't write " + name + ".c (" + e.getMessage() + ")");
		}
	}
}
