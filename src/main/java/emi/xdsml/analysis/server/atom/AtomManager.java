/*
 * Runs atom evaluations against an interpreter, compiling any atom the first time it is seen. The
 * constructor checks or creates the atoms/, atoms/gen/ and atoms/log/ directories under the model,
 * then initialises the bank and serializer; evaluate may only be called after this succeeds. For
 * each requested atom, the bank is asked first; an atom it has never seen is serialized, built by
 * an external make run whose output goes to a per-atom log, and then registered and loaded. The
 * bank then sends one evaluation request, and I/O failures are rethrown as
 * AtomManagementException.
 */
package emi.xdsml.analysis.server.atom;

import emi.xdsml.analysis.com.IConnection;
import emi.xdsml.analysis.model.EMIAtom;
import emi.xdsml.analysis.model.EMIModel;
import emi.xdsml.serializer.atom.AtomSerializer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public final class AtomManager {
	public final static String	DEFAULT_MAKE_TOOL			= "make";

	private static final String	DEFAULT_COMPILER			= "";
	private static final String	COMPILATION_LOG_DIR			= "atoms/log/";

	private boolean				log;

	private AtomBank			atomBank;
	private AtomSerializer		atomSerializer;

	private String				atomsSerializationDir;
	private String				atomsCompilationLogDir;

	// Compilation properties
	private String				emiHome;
	private String				languageName;
	private String				target;
	private String				compiler;
	
	public boolean hasLog() {
		return log;
	}

	private String				makeTool = DEFAULT_MAKE_TOOL;

	public AtomManager(IConnection interpreterConnection, String emiHome, String languageName, String emiModel, String target, String compiler, String makeTool, boolean log) throws IOException {
		this.emiHome		= emiHome;
		// The uppercased name builds a make variable, e.g. "lang" gives "LANG_EMI_HOME=<emiHome>".
		this.languageName	= languageName.toUpperCase();
		this.log			= log;

		atomBank = new AtomBank(interpreterConnection, log);
		atomSerializer = new AtomSerializer();

		init(emiModel, target, compiler, makeTool);
	}

	private void init(String emiModel, String target, String compiler, String makeTool) throws IOException {
		// A null target becomes "host", for which the bank sends atoms directly instead of reading
		// compiled binaries.
		this.target				= target != null ? target : "host";
		this.compiler			= compiler != null ? compiler : DEFAULT_COMPILER;
		this.makeTool			= makeTool != null ? makeTool : DEFAULT_MAKE_TOOL;
		// The trailing slash lets "gen/" and the make --directory argument be appended without a
		// separator.
		this.atomsSerializationDir		= emiModel + "/" + "atoms/";

		// Check that atoms directories is present or can be created
		checkAtomsSerializationDir(emiModel);

		// Check that compilation log directories is present or can be created
		this.atomsCompilationLogDir	= emiModel + "/" + COMPILATION_LOG_DIR;

		// This must follow the atoms/ check, because mkdir creates only the last level and log/
		// lives inside atoms/.
		checkAtomsCompilationLogDir(emiModel);

		// Get properties about atoms bank
		atomBank.init(emiModel, this.target, atomsSerializationDir);

		// The serializer's I/O error is rethrown with an "Atom Manager:" prefix, keeping only its
		// message.
		try {
			atomSerializer.init(emiModel, EMIModel.deduceModelName(emiModel), this.target);
		}
		catch (IOException e) {
			throw new IOException("Atom Manager: " + e.getMessage());
		}
	}

	private void checkAtomsSerializationDir(String emiModel) throws IOException {
		File atomsSerializationDirectoryFile = new File(atomsSerializationDir);

		if(! atomsSerializationDirectoryFile.exists() || ! atomsSerializationDirectoryFile.isDirectory())
			throw new IOException("Atom manager: " + emiModel + " is not a valid EMI model (" + atomsSerializationDir + " does not exist)");

		File serializedAtomsGenFile = new File(atomsSerializationDir + "gen/");

		// An existing gen directory is accepted; otherwise one level is created, relying on atoms/
		// existing as checked above.
		if((! serializedAtomsGenFile.exists() || ! serializedAtomsGenFile.isDirectory()) && ! serializedAtomsGenFile.mkdir())
			throw new IOException("Atom manager: " + emiModel + " is not a valid EMI model (" + serializedAtomsGenFile.getAbsolutePath() + " directory can not be created)");
	}

	private void checkAtomsCompilationLogDir(String emiModel) throws IOException {
		File atomsCompilationLogDirFile = new File(atomsCompilationLogDir);

		if((! atomsCompilationLogDirFile.exists() || ! atomsCompilationLogDirFile.isDirectory()) && ! atomsCompilationLogDirFile.mkdir())
			throw new IOException("Atom manager: " + emiModel + " is not a valid EMI model (" + atomsCompilationLogDir + " directory can not be created)");
	}

	/**
	 * The limit matters because finding a free bank loops forever when every bank holds an atom of
	 * this evaluation; a repeated atom counts twice toward it.
	 */
	public void evaluate(ArrayList<EMIAtom> atoms, List<byte[]> params) throws AtomManagementException {
		// Check if there are too much atoms to evaluate
		if(atoms.size() > atomBank.getInterpreterAtomsBankMax())
			throw new AtomManagementException("too many atoms to evaluate (limit: " + atomBank.getInterpreterAtomsBankMax() + ")");

		try {
			atomBank.prepareEvaluation();

			for(EMIAtom atom: atoms) {
				// The bank returns false only for atoms never encountered, so serialization and
				// compilation happen once per atom id.
				if(! atomBank.registerEvaluation(atom)) {
					serialize(atom);
					compile(atom);
					atomBank.registerFirstEvaluation(atom);
				}
			}

			atomBank.evaluate(params);
		}
		catch(IOException e) {
			throw new AtomManagementException("evaluation exception (" + e.getMessage() + ")");
		}
	}

	private void serialize(EMIAtom atom) {
		atomSerializer.serialize(atom.getStringCode(), atom.getIdHexa());
	}

	private void compile(EMIAtom atom) throws AtomManagementException {
		// For id "1a" on the default settings this runs "make --directory=<model>/atoms/ all ...
		// ATOM=atom_1a TARGET=host COMPILER=".
		String args[] = {
				makeTool,
				"--directory=" + atomsSerializationDir,
				"all",
				languageName + "_EMI_HOME=" + emiHome,
				"ATOM=" + "atom_" + atom.getIdHexa(),
				"TARGET=" + target,
				"COMPILER=" + compiler
		};

		try {
			Process p;
			ProcessBuilder processBuilder = new ProcessBuilder(args);

			// Create/empty compilation log to be replaced by process redirection
			File log = new File(atomsCompilationLogDir + "atom_" + atom.getIdHexa());

			if (log.exists()) {
				try (RandomAccessFile logFile = new RandomAccessFile(log, "rw")) {
					logFile.setLength(0);
				}
			}

			// Merging stderr into stdout leaves one stream to drain, so the process cannot stall
			// on an unread error pipe.
			processBuilder.redirectErrorStream(true);

			// Start process, drain its output into the log, then wait for its completion
			p = processBuilder.start();

			InputStream stdout = p.getInputStream();
			// The copy reads until the process closes its output, which happens before waitFor, so
			// the log is complete when the exit code is checked.
			Files.copy(stdout, log.toPath(), StandardCopyOption.REPLACE_EXISTING);

			int ret = p.waitFor();

			if (ret != 0) {
				// This exception is not caught by the handler below and reaches the caller
				// unchanged, pointing at the log file.
				throw new AtomManagementException("compilation error on atom " + atom.getIdHexa() + " (see: " + atomsCompilationLogDir + "atom_" + atom.getIdHexa() + ")");
			}
		}
		catch(IOException | InterruptedException e) {
			throw new AtomManagementException(e.getMessage());
		}
	}

	public int getAtomsBankMax() {
		return atomBank.getInterpreterAtomsBankMax();
	}

	public int getAtomsSizeMax() {
		return atomBank.getInterpreterAtomsSizeMax();
	}
}
