package emi.xdsml.analysis.protocol;

import emi.xdsml.analysis.model.EMIConfiguration;

import java.nio.ByteBuffer;

/**
 * (De)Serialization of configurations in the communication protocol between
 * XDsML and EMI
 * 
 */
public final class EMIProtocolConfiguration {

	public static final int SIZEOF_CONFIGURATION_LENGTH = 4;

	/**
	 * Private constructor to enforce the class as static and prevent the class
	 * to be instantiated
	 */
	private EMIProtocolConfiguration() {
	}

	/**
	 * Serializes the size of a configuration in the serialized form
	 * 
	 * @param length
	 *            size of an EMI configuration
	 * @return the serialized size of an EMI configuration
	 */
	public static byte[] serializeLength(int length) {
		ByteBuffer buffer = ByteBuffer.allocate(SIZEOF_CONFIGURATION_LENGTH);
		buffer.putInt(length);
		return buffer.array();
	}

	/**
	 * 
	 * Serialization of an EMI configuration in the byte array format
	 * 
	 * @param configuration
	 *            an EMI configuration to serialize
	 * @return a byte array representing the serialized EMI configuration
	 */
	public static byte[] serialize(EMIConfiguration configuration) {
		// Returns the backing array itself, not a copy, and includes the whole capacity whatever
		// the position.
		return configuration.getData().array();
	}

	/**
	 * Deserialization of the response to a "Get configuration" request
	 * 
	 * @param data
	 *            the byte array that represents the serialized data
	 * @return an EMI configuration read from the byte array
	 */
	public static EMIConfiguration deserialize(byte[] data) {
		// Wraps the array without copying it.
		return new EMIConfiguration(data);
	}
}
