package emi.xdsml.analysis.protocol;

import emi.xdsml.analysis.com.IConnection;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Class containing all the enumerated types for requests and responses as well
 * as the data structure for the communication protocol between XDsML and EMI,
 * ie. request kind and response kind.
 * 
 */
public final class EMIProtocol {

	/**
	 * Enumerated requests supported by EMI and XDsML
	 */
	public static final byte REQ_RESET = 1;
	public static final byte REQ_RESET_DIFF = 2;
	public static final byte REQ_ASK_DIFF_AVAILABLE = 3;
	public static final byte REQ_GET_CONFIGURATION = 4;
	public static final byte REQ_GET_CONFIGURATION_DIFF = 5;
	public static final byte REQ_SET_CONFIGURATION = 6;
	public static final byte REQ_SET_CONFIGURATION_DIFF = 7;
	public static final byte REQ_GET_FIREABLE_TRANSITIONS = 8;
	public static final byte REQ_FIRE_TRANSITION = 9;
	public static final byte REQ_SET_C_GET_FT = 10;
	public static final byte REQ_SET_C_GET_FT_DIFF = 11;
	public static final byte REQ_SET_C_FIRE_T_GET_C = 12;
	public static final byte REQ_SET_C_FIRE_T_GET_C_DIFF = 13;
	public static final byte REQ_LOAD_ATOM = 14;
	public static final byte REQ_EVALUATE_ATOMS = 15;
	/**
	 * Translation requests use 101 and up, and their matching response codes use the same values.
	 */
	public static final byte REQ_TRANSLATE_CONFIGURATION = 101;
	public static final byte REQ_TRANSLATE_FIREABLE_TRANSITION = 102;

	/**
	 * Enumerated responses supported by EMI and XDsML
	 */
	public static final byte RSP_ERROR = 1;
	public static final byte RSP_DIFF_AVAILABLE = 2;
	public static final byte RSP_CONFIGURATION = 3;
	public static final byte RSP_CONFIGURATION_DIFF = 4;
	public static final byte RSP_FIREABLE_TRANSITIONS = 5;
	public static final byte RSP_ATOMS_EVALUATION = 6;
	public static final byte RSP_TRANSLATE_CONFIGURATION = 101;
	public static final byte RSP_TRANSLATE_FIREABLE_TRANSITION = 102;

	/**
	 * Private constructor to enforce the class as static (only use of static
	 * fields) and prevent the class to be instantiated
	 */
	private EMIProtocol() {
	}

	/**
	 * Data structure for the header of the protocol
	 */
	public static class Header {
		/**
		 * Kind and size together occupy 5 bytes on the wire, with the size as a big-endian int.
		 */
		public byte kind;
		public static final int SIZEOF_KIND = 1;
		public int size;
		public static final int SIZEOF_SIZE = 4;

		public static final int SIZEOF_HEADER = SIZEOF_KIND + SIZEOF_SIZE;

		/**
		 * Constructor
		 */
		public Header() {
			this((byte) 0, 0);
		}

		/**
		 * Constructor
		 * 
		 * @param kind
		 *            The message kind (request kind or response kind depending
		 *            on the reception or send of the message)
		 */
		public Header(byte kind) {
			this(kind, 0);
		}

		/**
		 * Constructor
		 * 
		 * @param kind
		 *            The message kind (request kind or response kind depending
		 *            on the reception or send of the message)
		 * @param size
		 *            The size of the whole message without the header,
		 *            therefore the size of the message's data
		 */
		public Header(byte kind, int size) {
			this.kind = kind;
			this.size = size;
		}
	}

	/**
	 * Read the message kind from the communication means
	 * 
	 * @param connection
	 *            the connection to read the message kind from
	 * @return the message kind read
	 * @throws IOException
	 *             if the message kind could not be read
	 */
	private static byte readKind(IConnection connection) throws IOException {
		// Relies on read returning exactly the requested number of bytes.
		return connection.read(Header.SIZEOF_KIND)[0];
	}

	/**
	 * Read the message size from the communication means
	 * 
	 * @param connection
	 *            the connection to read the message size from
	 * @return the message size read
	 * @throws IOException
	 *             if the message size could not be read
	 */
	private static int readSize(IConnection connection) throws IOException {
		// The size is read as a big-endian int, which is ByteBuffer's default byte order.
		return ByteBuffer.wrap(connection.read(Header.SIZEOF_SIZE)).getInt();
	}

	/**
	 * Read the message header from the communication means
	 * 
	 * @param connection
	 *            the connection to read the message header from
	 * @return the message header read
	 * @throws IOException
	 *             if the message header could not be read
	 */
	public static Header readHeader(IConnection connection) throws IOException {
		Header header = new Header();
		// Kind must be read before size to match the order used by writeHeader.
		header.kind = readKind(connection);
		header.size = readSize(connection);
		return header;
	}

	/**
	 * Write the message header on the communication means
	 * 
	 * @param connection
	 *            the connection to write the message header in
	 * @param header
	 *            the message header to write
	 * @throws IOException
	 *             if the message header could not be written
	 */
	public static void writeHeader(IConnection connection, Header header)
			throws IOException {
		// For example, kind 4 with size 10 is written as the bytes 04 00 00 00 0A.
		connection.write(ByteBuffer.allocate(Header.SIZEOF_HEADER)
				.put(header.kind).putInt(header.size).array());
	}
}
