package emi.xdsml.analysis.model;

import emi.xdsml.analysis.annotation.SuppressFBWarnings;
import emi.xdsml.analysis.exception.EMIException;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.bind.DatatypeConverter;

/**
 * Atoms are the smallest unit of information exchanged between the analysis and
 * the debugged target. They contain a computed identifier (id), a priority
 * level (priority) and an evaluation code (stringCode). The priority level is
 * not used into EMI and is there for compatibility between string atoms and
 * integer atoms.
 * 
 */
public class EMIAtom {

	/**
	 * MD5 produces 16 bytes, which matches SIZEOF_ATOM_ID so hashed ids have the same length as
	 * the wire format expects.
	 */
	public static final String DIGEST_ALGORITHM = "MD5";

	public static final int SIZEOF_ATOM_ID = 16;
	private byte[] id;
	private String idHexa;

	/**
	 * Priority is a single byte on the wire, written right after the id.
	 */
	public static final int SIZEOF_ATOM_PRIORITY = 1;
	private byte priority;

	private String stringCode;

	/**
	 * Constructor that creates the atom without specifying its priority level.
	 * In this case, the priority level is set to 0.
	 * 
	 * @param stringCode
	 *            The string containing the evaluation code, which will be
	 *            hashed to compute the atom's identifier (id)
	 * @throws EMIException
	 *             if the atom creation failed
	 */
	public EMIAtom(String stringCode) throws EMIException {
		this(stringCode, (byte) 0);
	}

	/**
	 * Constructor that creates the atom and specifies its priority level.
	 * 
	 * @param stringCode
	 *            The string containing the evaluation code, which will be
	 *            hashed to compute the atom's identifier (id)
	 * @param priority
	 *            The priority level of the atom
	 * @throws EMIException
	 *             if the atom creation failed
	 */
	public EMIAtom(String stringCode, byte priority) throws EMIException {
		try {
			// Uses the platform default charset, so the same code can hash to different ids on
			// hosts with different encodings.
			this.id = MessageDigest.getInstance(DIGEST_ALGORITHM).digest(
					stringCode.getBytes());
		} catch (NoSuchAlgorithmException e) {
			throw new EMIException(
					"EMI Atom exception: cannot generate atom id ("
							+ e.getMessage() + ")");
		}
		// Upper-case hex, 32 characters for a 16-byte id.
		this.idHexa = DatatypeConverter.printHexBinary(this.id);
		this.stringCode = stringCode;
		this.priority = priority;
	}

	/**
	 * Constructor that creates the atom without specifying its priority level.
	 * In this case, the priority level is set to 0.
	 * 
	 * @param id
	 *            The integer containing the evaluation code, which will simply
	 *            be used as computed identifier, since it is already numeric
	 * @param stringCode
	 *            A default string for the stringCode attribute
	 */
	public EMIAtom(int id, String stringCode) {
		this(id, stringCode, (byte) 0);
	}

	/**
	 * Constructor that creates the atom and specifies its priority level.
	 * 
	 * @param id
	 *            The integer containing the evaluation code, which will simply
	 *            be used as computed identifier, since it is already numeric
	 * @param stringCode
	 *            A default string for the stringCode attribute
	 * @param priority
	 *            The priority level of the atom
	 */
	public EMIAtom(int id, String stringCode, byte priority) {
		// The int goes big-endian into the first 4 bytes and the other 12 stay zero; for example,
		// id 1 gives hex 00000001 followed by 24 zeros.
		this.id = ByteBuffer.allocate(SIZEOF_ATOM_ID).putInt(id).array();
		this.idHexa = DatatypeConverter.printHexBinary(this.id);
		this.stringCode = stringCode;
		this.priority = priority;
	}

	/**
	 * Constructor that reuses an already computed id without hashing the
	 * evaluation code again.
	 * 
	 * @param id
	 *            The id of the atom
	 * @param stringCode
	 *            The string containing the evaluation code
	 * @param priority
	 *            The priority level of the atom
	 */
	@SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "avoid unnecessary id clone")
	public EMIAtom(byte[] id, String stringCode, byte priority) {
		// The array is kept by reference, so later changes by the caller also change this atom's
		// id; idHexa is computed only once here.
		this.id = id;
		this.idHexa = DatatypeConverter.printHexBinary(this.id);
		this.stringCode = stringCode;
		this.priority = priority;
	}

	@SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "avoid unnecessary id clone")
	public byte[] getId() {
		return id;
	}

	public String getIdHexa() {
		return idHexa;
	}

	public byte getPriority() {
		return priority;
	}

	public String getStringCode() {
		return stringCode;
	}

	/**
	 * Counts UTF-16 chars, not encoded bytes, so it equals the byte count written by the
	 * serializer only for single-byte text.
	 */
	public int length() {
		return getStringCode().length();
	}

	@Override
	public String toString() {
		return "[" + idHexa + ", " + priority + ", " + stringCode + "]";
	}
}
