package emi.xdsml.analysis.protocol;

import emi.xdsml.analysis.model.EMIAtom;
import emi.xdsml.analysis.server.atom.AtomsAndParams;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * (De)Serialization of atoms in the communication protocol between XDsML and
 * EMI
 * 
 */
public final class EMIProtocolAtoms {

	public static final int SIZEOF_ATOMS_NUMBERS = 4;
	public static final int SIZEOF_ATOM_LENGTH = 4;
	public static final int SIZEOF_ATOM_BANK = 4;
	public static final int SIZEOF_ATOM_VALUATION = 4;
	public static final int SIZEOF_PARAMS_NUMBERS = 4;
	public static final int SIZEOF_PARAM_LENGTH = 4;

	/**
	 * Private constructor to enforce the class as static and prevent the class
	 * to be instantiated
	 */
	private EMIProtocolAtoms() {
	}

	/**
	 * Interface that has to be implemented by object using the methods below or
	 * using a class hierarchy that implements this interface
	 */
	public interface AtomBankable {
		int getBank();
	}

	/**
	 * Serialize an array of atoms and an array of atom parameters into a byte[]
	 * result
	 * 
	 * @param atoms
	 *            the array of atoms to serialize
	 * @param params
	 *            the array of atom parameters to serialize
	 * @param size
	 *            the size of the byte[] to store the serialization
	 * @return a byte[] containing the serialized array of atoms and the
	 *         serialized array of atom parameters
	 */
	public static byte[] serialize(EMIAtom[] atoms, List<byte[]> params,
			int size) {

		// The caller must give the exact total; a smaller size throws BufferOverflowException, and
		// a larger one leaves trailing zero bytes.
		ByteBuffer byteBuffer = ByteBuffer.allocate(size);
		// Layout: count, then for each atom: 16-byte id, 1-byte priority, 4-byte length, code
		// bytes; then the parameter count followed by length-prefixed parameters.
		byteBuffer.putInt(atoms.length);
		for (int i = 0; i < atoms.length; i++) {
			serialize(byteBuffer, atoms[i]);
		}

		// Params
		if (params != null) {
			byteBuffer.putInt(params.size());
			for (byte[] param : params) {
				serializeParam(byteBuffer, param);
			}
		} else {
			// A null parameter list is encoded the same way as an empty one.
			byteBuffer.putInt(0);
		}

		return byteBuffer.array();
	}

	/**
	 * Serialization of one atom in a byte buffer
	 * 
	 * @param byteBuffer
	 *            the buffer to serialize the atom into
	 * @param atom
	 *            the atom to be serialized
	 */
	private static void serialize(ByteBuffer byteBuffer, EMIAtom atom) {
		// The id is assumed to be exactly SIZEOF_ATOM_ID bytes; a different length shifts every
		// following field.
		byteBuffer.put(atom.getId());
		byteBuffer.put(atom.getPriority());
		// The length is in chars while the bytes that follow use the default encoding, so
		// non-ASCII codes make the length disagree with the payload.
		byteBuffer.putInt(atom.length());
		byteBuffer.put(atom.getStringCode().getBytes());
	}

	/**
	 * Serialization of one atom parameter in a byte buffer
	 * 
	 * @param byteBuffer
	 *            the buffer to serialize the atom parameter into
	 * @param param
	 *            the atom parameter to be serialized
	 */
	private static void serializeParam(ByteBuffer byteBuffer, byte[] param) {
		byteBuffer.putInt(param.length);
		byteBuffer.put(param);
	}

	/**
	 * Deserialization of a list of atoms followed by a list of atom parameters
	 * 
	 * @param data
	 *            the byte array that represents the serialized data
	 * @return the deserialized atoms and parameters
	 */
	public static AtomsAndParams deserialize(byte[] data) {

		ArrayList<EMIAtom> atoms = new ArrayList<EMIAtom>();
		List<byte[]> params = new ArrayList<byte[]>();
		ByteBuffer byteBuffer = ByteBuffer.wrap(data);

		// Deserialize the list of atoms
		int nbAtoms = byteBuffer.getInt();
		// A negative count skips the loop; a count that is too large runs past the data and throws
		// BufferUnderflowException.
		for (int i = 0; i < nbAtoms; i++) {
			EMIAtom atom = deserializeAtom(byteBuffer);
			atoms.add(atom);
		}

		// Deserialize the list of parameters
		int nbParams = byteBuffer.getInt();
		for (int i = 0; i < nbParams; i++) {
			byte[] param = deserializeParam(byteBuffer);
			params.add(param);
		}

		return new AtomsAndParams(atoms, params);
	}

	/**
	 * Deserialization of one atom
	 * 
	 * @param byteBuffer
	 *            the buffer to deserialize the atom from
	 * @return the deserialized atom
	 */
	private static EMIAtom deserializeAtom(ByteBuffer byteBuffer) {

		// Deserialize id
		byte[] id = new byte[EMIAtom.SIZEOF_ATOM_ID];
		// Must read fields in the same order as serialize: id, priority, length, code.
		byteBuffer.get(id, 0, EMIAtom.SIZEOF_ATOM_ID);

		// Deserialize priority
		byte priority = byteBuffer.get();

		// Deserialize string code
		int length = readLength(byteBuffer);
		byte[] stringCode = new byte[length];
		byteBuffer.get(stringCode, 0, length);

		// Decodes with the default charset and keeps the received id rather than rehashing the
		// code.
		return new EMIAtom(id, new String(stringCode), priority);
	}

	/**
	 * Deserialization of one atom parameter
	 * 
	 * @param byteBuffer
	 *            the buffer to deserialize the atom parameter from
	 * @return the deserialized atom parameter
	 */
	private static byte[] deserializeParam(ByteBuffer byteBuffer) {
		int length = readLength(byteBuffer);
		byte[] param = new byte[length];
		byteBuffer.get(param, 0, length);
		return param;
	}

	/**
	 * Reads a length field and checks that it fits in the remaining bytes
	 * 
	 * @param byteBuffer
	 *            the buffer to read the length from
	 * @return the length read
	 */
	private static int readLength(ByteBuffer byteBuffer) {
		int length = byteBuffer.getInt();
		// Rejects negative or oversized lengths before allocating, so a corrupt length can't cause
		// a huge or negative array allocation.
		if (length < 0 || length > byteBuffer.remaining()) {
			throw new BufferUnderflowException();
		}
		return length;
	}

	/**
	 * Serialize a bank and an atom into a byte[] result
	 * 
	 * @param bank
	 *            the bank to serialize
	 * @param atom
	 *            the atom to serialize
	 * @return a byte[] containing the serialized bank and atom
	 */
	public static byte[] serializeLoad(int bank, EMIAtom atom) {

		// Only the id is sent, not the code; for example, this is 4 + 16 = 20 bytes.
		ByteBuffer byteBuffer = ByteBuffer.allocate(SIZEOF_ATOM_BANK
				+ EMIAtom.SIZEOF_ATOM_ID);
		byteBuffer.putInt(bank);
		byteBuffer.put(atom.getId());

		return byteBuffer.array();
	}

	/**
	 * Serialize a bank and an atom into a byte[] result
	 * 
	 * @param bank
	 *            the bank to serialize
	 * @param binaryCode
	 *            the atom to serialize (in a byte[] format)
	 * @return a byte[] containing the serialized bank and atom
	 */
	public static byte[] serializeLoad(int bank, byte[] binaryCode) {
		ByteBuffer byteBuffer = ByteBuffer.allocate(SIZEOF_ATOM_BANK
				+ binaryCode.length);
		byteBuffer.putInt(bank);
		byteBuffer.put(binaryCode);
		return byteBuffer.array();
	}

	/**
	 * Serialize an array of atoms (only their respective banks) and an array
	 * of atom parameters into a byte[] result
	 * 
	 * @param atoms
	 *            the array of atoms to serialize (banks only)
	 * @param params
	 *            the array of atom parameters to serialize
	 * @return a byte[] containing the serialized array of atoms and the
	 *         serialized array of atom parameters
	 */
	public static byte[] serializeAtomsToEvaluate(
			ArrayList<? extends AtomBankable> atoms, List<byte[]> params) {

		// Size of the list of atoms
		int sizeAtoms = SIZEOF_ATOMS_NUMBERS + atoms.size() * SIZEOF_ATOM_BANK;

		// Size of the list of parameters
		int sizeParams = computeParametersSerializedSize(params);

		// Serialize all atoms and parameters
		ByteBuffer byteBuffer = ByteBuffer.allocate(sizeAtoms + sizeParams);
		byteBuffer.putInt(atoms.size());
		for (AtomBankable atom : atoms) {
			byteBuffer.putInt(atom.getBank());
		}

		// Params
		if (params != null) {
			byteBuffer.putInt(params.size());
			for (byte[] param : params) {
				serializeParam(byteBuffer, param);
			}
		} else {
			byteBuffer.putInt(0);
		}

		return byteBuffer.array();
	}

	/**
	 * Deserialization of the valuation of a list of atoms
	 * 
	 * @param data
	 *            the byte array that represents the serialized data
	 * @return the deserialized list of atom valuation
	 * @throws IOException
	 */
	public static int[] deserializeEvaluationResults(byte[] data)
			throws IOException {

		ByteBuffer byteBuffer = ByteBuffer.wrap(data);
		// Any trailing bytes that don't fill a whole int are ignored; for example, 10 bytes give 2
		// values.
		int nb = data.length / EMIProtocolAtoms.SIZEOF_ATOM_VALUATION;
		int[] atomEvaluations = new int[nb];

		for (int i = 0; i < nb; i++) {
			atomEvaluations[i] = byteBuffer.getInt();
		}

		return atomEvaluations;
	}

	/**
	 * Returns the size of a list of parameters in the serialized form
	 * 
	 * @param params
	 *            a list of parameters
	 * 
	 * @return the size of a list of parameters in the serialized form
	 */
	public static int computeParametersSerializedSize(List<byte[]> params) {
		// Always counts the parameter count field, so a null or empty list gives 4.
		int size = SIZEOF_PARAMS_NUMBERS;
		if (params != null) {
			for (byte[] param : params) {
				size += SIZEOF_PARAM_LENGTH + param.length;
			}
		}
		return size;
	}
}
