package emi.xdsml.analysis.protocol;

import emi.xdsml.analysis.model.EMIConfiguration;

import java.nio.ByteBuffer;

/**
 * (De)Serialization of configuration deltas / differences in the communication
 * protocol between XDsML and EMI. A configuration delta / difference is seen as
 * a sequence of valuation.
 * 
 */
public final class EMIProtocolConfigurationDiff {

	/**
	 * Each modified byte of the valuation is represented as a byte and an
	 * index, which is used to know where to write the modification
	 */
	public static final int SIZEOF_CONFIGURATION_DIFF = 5;

	/**
	 * Private constructor to enforce the class as static and prevent the class
	 * to be instantiated
	 */
	private EMIProtocolConfigurationDiff() {
	}

	/**
	 * Creates an EMIConfiguration from a serialized configuration difference
	 * applied to a reference configuration
	 * 
	 * @param data
	 *            the byte array containing the serialized configuration
	 *            difference
	 * @param referenceConfiguration
	 *            an EMI configuration to start from and modify with the
	 *            difference in data
	 * @return an EMI configuration from the byte array and the reference
	 *         configuration
	 */
	public static EMIConfiguration createConfiguration(byte[] data,
			EMIConfiguration referenceConfiguration) {

		// Make a copy of the configuration to avoid any modification to it
		EMIConfiguration configuration = referenceConfiguration.createCopy();

		// Change the values different from the starting configuration
		ByteBuffer byteBuffer = ByteBuffer.wrap(data);
		// Each 5-byte entry holds an int index and a byte value; a trailing partial entry throws
		// IndexOutOfBoundsException. For example, 00 00 00 03 7F sets byte 3 to 0x7F.
		for (int i = 0; i < byteBuffer.capacity(); i += SIZEOF_CONFIGURATION_DIFF) {
			// Absolute get and put don't move positions; an index outside the configuration
			// throws.
			configuration.getData().put(byteBuffer.getInt(i),
					byteBuffer.get(i + 4));
		}

		// Return the new configuration
		return configuration;
	}

	/**
	 * Creates a configuration delta or difference from two EMIConfiguration.
	 * The configuration is written out as an array of byte.
	 * 
	 * @param configuration
	 *            an EMI configuration
	 * @param referenceConfiguration
	 *            an EMI configuration that is different from configuration
	 * @return a configuration delta or difference
	 */
	public static byte[] createConfigurationDiff(
			EMIConfiguration configuration,
			EMIConfiguration referenceConfiguration) {

		// Init buffer and size
		int countDiff = configuration.countDiffBytes(referenceConfiguration);
		// Counted first so the buffer size fits exactly; the loop below must use the same
		// comparison.
		ByteBuffer byteBuffer = ByteBuffer
				.allocate(countDiff * SIZEOF_CONFIGURATION_DIFF);

		// Write the index of different byte and the byte itself
		for (int i = 0; i < configuration.getSize(); i++) {
			// Both configurations must be the same size; a shorter reference throws.
			if (referenceConfiguration.getData().get(i) != configuration
					.getData().get(i)) {
				byteBuffer.putInt(i);
				byteBuffer
						.put(configuration.getData().get(i));
			}
		}

		return byteBuffer.array();
	}
}
