package emi.xdsml.analysis.server.atom;

import emi.xdsml.analysis.com.IConnection;
import emi.xdsml.analysis.model.EMIAtom;
import emi.xdsml.analysis.protocol.EMIProtocol;
import emi.xdsml.analysis.protocol.EMIProtocolAtoms;
import emi.xdsml.analysis.server.log.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tracks which compiled atoms occupy the interpreter's fixed number of banks and sends load and
 * evaluate commands over the connection.
 */
public final class AtomBank {
	private static final String	ATOMS_BUILD				= "build/";
	private static final String	BANK_FILE				= "interpreter.bank";

	private boolean				log;
	private IConnection			interpreterConnection;

	private String				target;
	private String				serializedAtomsBuild;

	private int					interpreterAtomsBankMax;
	private int					interpreterAtomsSizeMax;

	private HashMap<String, EncounteredAtom>	encounteredAtoms;
	private EncounteredAtom[]	loadedAtoms;

	private int					currentIndex;
	private ArrayList<EncounteredAtom>			atomsToEvaluate;

	public int getInterpreterAtomsBankMax() {
		return interpreterAtomsBankMax;
	}

	public int getInterpreterAtomsSizeMax() {
		return interpreterAtomsSizeMax;
	}

	/**
	 * Static inner class that holds data and state regarding an atom processed first time by the tool.
	 * An instance of this class is created after compilation of an atom if the compilation succeeds.
	 * Once compiled, the atom is associated to a bank and loaded in the interpreter (or embedded
	 * interpreter). In this state, the atom can be evaluated.
	 * If another atom is loaded into its bank, the atom is unloaded and bank is set to -1.
	 */
	private final static class EncounteredAtom implements EMIProtocolAtoms.AtomBankable {
		private static final String	COMPILATION_CODE_SUFFIX = ".bin";

		private EMIAtom				atom;
		private int					bank;
		private byte[]				binaryCode;

		/**
		 * Off the "host" target the compiled binary is read at once, so a missing or short build
		 * file fails here before the atom is registered or loaded.
		 */
		private EncounteredAtom(AtomBank atomBank, EMIAtom atom) throws IOException {
			this.atom		= atom;
			this.bank		= -1;

			if (! "host".equals(atomBank.target)) {
				readBinaryCode(atomBank.serializedAtomsBuild + "/" + "atom_" + atom.getIdHexa() + COMPILATION_CODE_SUFFIX);
			}
		}

		private boolean isLoaded() {
			return bank >= 0;
		}

		private void setUnload() {
			bank = -1;
		}

		private void readBinaryCode(String filename) throws IOException {
			File file = new File(filename);
			// The length is cast to int, so the buffer and the later load header assume the binary
			// fits in an int.
			int fileLength = (int) file.length();
			binaryCode = new byte[fileLength];
			BufferedInputStream stream = null;

			try {
				stream = new BufferedInputStream(new FileInputStream(file));
				// A single read must return the whole file, otherwise an IOException is thrown
				// rather than sending a partial binary.
				int binaryCodeReadLength = stream.read(binaryCode);

				if(binaryCodeReadLength != fileLength)
					throw new IOException("Atom manager: read binary code size " + binaryCodeReadLength + " (expected: " + fileLength + ")");
			}
			finally {
				if(stream != null)
					stream.close();
			}
		}

		@Override
		public int getBank() {
			return bank;
		}
	}

	private void currentIndexInc() {
		// Round-robin cursor over banks 0 to interpreterAtomsBankMax-1, e.g. with a max of 4 the
		// sequence is 0,1,2,3,0.
		currentIndex = currentIndex == this.interpreterAtomsBankMax - 1 ? 0 : currentIndex + 1;
	}

	public AtomBank(IConnection interpreterConnection, boolean log) {
		this.log 					= log;
		this.interpreterConnection	= interpreterConnection;
		this.encounteredAtoms		= new HashMap<String, EncounteredAtom>();

		currentIndex = 0;
	}

	public void init(String emiModel, String target, String serializedAtomsDir) throws IOException {
		this.target					= target;
		// serializedAtomsDir is expected to end with a separator, because ATOMS_BUILD is appended
		// directly to it.
		this.serializedAtomsBuild	= serializedAtomsDir + ATOMS_BUILD + target;

		// Get atom bank data from file
		File bankFile		= new File(emiModel + "/" + ATOMS_BUILD + target + "/" + BANK_FILE);

		if(! bankFile.exists() || ! bankFile.isFile())
			throw new IOException("Atom manager: " + bankFile + " is not a valid file");

		DataInputStream		stream;
		byte[]				buffer;

		stream	= new DataInputStream(new BufferedInputStream(new FileInputStream(bankFile)));
		buffer	= new byte[(int) bankFile.length()];

		try {
			stream.readFully(buffer);

		}
		catch (IOException e) {
			throw new IOException("Atom manager: " + e.getMessage());
		}
		finally {
			stream.close();
		}

		String		bankString = new String(buffer);
		Pattern		bankPattern;
		Matcher		bankMatcher;

		// Read out bank data
		if(bankString.length() == 0)
			throw new IOException("Atom manager: " + bankFile + " is an empty file");

		// Look for numeric data at the end of the file
		bankPattern = Pattern.compile("([\\p{Digit}]+) ([\\p{Digit}]+)$");
		bankMatcher = bankPattern.matcher(bankString);

		if(bankMatcher.find()) {
			this.interpreterAtomsBankMax	= Integer.parseInt(bankMatcher.group(1));
			this.interpreterAtomsSizeMax	= Integer.parseInt(bankMatcher.group(2));
			// One slot per bank; a bank count of 0 would leave getFirstAvailableBank with no slot
			// to index.
			this.loadedAtoms				= new EncounteredAtom[interpreterAtomsBankMax];
		}
		else
			throw new IOException("Atom manager: " + bankFile + " does not provide valid bank data");
	}

	public void prepareEvaluation() {
		// Must be called before each round of registerEvaluation calls, since it resets the set of
		// atoms protected from eviction.
		atomsToEvaluate = new ArrayList<EncounteredAtom>();
	}

	public boolean registerEvaluation(EMIAtom atom) throws IOException {
		// Atoms are keyed by their hexadecimal id, so two atoms with the same id share one
		// compiled entry.
		EncounteredAtom eAtom = encounteredAtoms.get(atom.getIdHexa());

		if(eAtom != null) {
			// The atom is added before any load so that loading other atoms in this round cannot
			// evict it.
			atomsToEvaluate.add(eAtom);

			if(! eAtom.isLoaded()) {
				load(eAtom, getFirstAvailableBank());
			}

			return true;
		}

		return false;
	}

	public void registerFirstEvaluation(EMIAtom atom) throws IOException {
		EncounteredAtom eAtom = new EncounteredAtom(this, atom);

		encounteredAtoms.put(atom.getIdHexa(), eAtom);
		// Adding before load also protects this atom while the next bank is chosen.
		atomsToEvaluate.add(eAtom);
		load(eAtom, getFirstAvailableBank());
	}

	private void load(EncounteredAtom eAtom, int bank) throws IOException {
		// If bank is occupied, unload atom in this bank
		if(loadedAtoms[bank] != null) {
			loadedAtoms[bank].setUnload();
		}

		loadedAtoms[bank]	= eAtom;
		eAtom.bank			= bank;

		if ("host".equals(target)) {
			loadHost(eAtom, bank);
		}
		else {
			loadEmbedded(eAtom, bank);
		}
	}

	private void loadHost(EncounteredAtom eAtom, int bank) throws IOException {
		EMIProtocol.writeHeader(interpreterConnection, new EMIProtocol.Header(EMIProtocol.REQ_LOAD_ATOM, 20));

		// Send load command
		interpreterConnection.write(EMIProtocolAtoms.serializeLoad(bank, eAtom.atom));
	}

	private void loadEmbedded(EncounteredAtom eAtom, int bank) throws IOException {
		// Payload size is 4 bytes for the bank plus the binary code length.
		EMIProtocol.writeHeader(interpreterConnection, new EMIProtocol.Header(EMIProtocol.REQ_LOAD_ATOM, EMIProtocolAtoms.SIZEOF_ATOM_BANK + eAtom.binaryCode.length));

		// Send load command, length and binary code
		interpreterConnection.write(EMIProtocolAtoms.serializeLoad(bank, eAtom.binaryCode));
	}

	/**
	 * The First Available Bank mechanism tries to find the first bank available (i.e. an empty bank or
	 * a bank that contains a loaded atom not to be evaluated). It loops forever if all loaded atoms are
	 * to be evaluated.
	 * @return index of the first available bank
	 */
	private int getFirstAvailableBank() {
		int index;

		if(loadedAtoms[currentIndex] == null) {
			index =	currentIndex;
		}
		else {
			while(atomsToEvaluate.contains(loadedAtoms[currentIndex])) {
				currentIndexInc();
			}

			index = currentIndex;
		}

		// The cursor always moves past the chosen bank, so the next search starts after it.
		currentIndexInc();

		return index;
	}

	public void evaluate(List<byte[]> params) throws IOException {
		if(log) logLoadedAtoms();

		// Payload size: a 4-byte count, 4 bytes per atom bank index, then the serialized
		// parameters.
		int size			= EMIProtocolAtoms.SIZEOF_ATOMS_NUMBERS + atomsToEvaluate.size() * EMIProtocolAtoms.SIZEOF_ATOM_BANK + EMIProtocolAtoms.computeParametersSerializedSize(params);
		EMIProtocol.Header header		= new EMIProtocol.Header(EMIProtocol.REQ_EVALUATE_ATOMS, size);

		EMIProtocol.writeHeader(interpreterConnection, header);

		// Send atoms to be evaluated
		interpreterConnection.write(EMIProtocolAtoms.serializeAtomsToEvaluate(atomsToEvaluate, params));
	}

	private void logLoadedAtoms() {
		for(int i = 0; i < interpreterAtomsBankMax; i++) {
			if(loadedAtoms[i] == null)
				Log.d("Loaded atom [" + i + "]: null");
			else
				Log.d("Loaded atom [" + i + "]: " + (atomsToEvaluate.contains(loadedAtoms[i]) ? "*" : " ") + loadedAtoms[i].atom.toString());
		}
	}
}
