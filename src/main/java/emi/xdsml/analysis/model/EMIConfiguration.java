package emi.xdsml.analysis.model;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A configuration represents a valuation. There is no information on its size
 * or content to enforce the use of an EMI model in an analysis module. A
 * configuration is basically a byte array with additional methods.
 * 
 */
public class EMIConfiguration {

	/**
	 * Null after the empty constructor; every method except equals throws on null data.
	 */
	private ByteBuffer data;

	/**
	 * Empty constructor
	 */
	public EMIConfiguration() {
		this.data = null;
	}

	/**
	 * Constructor taking a ByteBuffer as data to directly reuse it without
	 * allocating a new one
	 * 
	 * @param data
	 *            a byte buffer used to store the configuration's data
	 */
	public EMIConfiguration(ByteBuffer data) {
		this.data = data;
	}

	/**
	 * Constructor taking a byte array as data and wrapping them into a
	 * ByteBuffer so that it is easier to use it (both internally and when
	 * serializing / deserializing the configuration)
	 * 
	 * @param data
	 *            a byte array used to store the configuration's data
	 */
	public EMIConfiguration(byte[] data) {
		this.data = ByteBuffer.wrap(data);
	}

	public ByteBuffer getData() {
		return data;
	}

	/**
	 * Returns the size of the configuration. This size stores the number of
	 * bytes that has been allocated for the configuration to work.
	 * 
	 * @return the number of bytes that has been allocated for the configuration
	 *         to work.
	 */
	public int getSize() {
		// Capacity, not limit or remaining, so position and limit don't affect the size.
		return data.capacity();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof EMIConfiguration) {
			// ByteBuffer equality compares only the remaining bytes from the current position, so
			// moving a position changes equality and the hash code.
			return ((EMIConfiguration) obj).getData().equals(this.data);
		} else {
			return false;
		}
	}

	/**
	 * Create a deep copy of the current configuration
	 * 
	 * @return a copy of the current configuration
	 */
	public EMIConfiguration createCopy() {
		// Needs a buffer backed by an accessible array; the copy gets a fresh position of 0.
		return new EMIConfiguration(this.data.array().clone());
	}

	@Override
	public int hashCode() {
		return data.hashCode();
	}

	@Override
	public String toString() {
		return Arrays.toString(data.array());
	}

	/**
	 * Count the number of different bytes between two configurations
	 * 
	 * @param configuration
	 *            a configuration with the same byte array size as the current
	 * @return the number of different bytes between the two configurations
	 */
	public int countDiffBytes(EMIConfiguration configuration) {
		int count = 0;
		// The argument must be at least as large as this configuration, or absolute get throws
		// IndexOutOfBoundsException.
		for (int i = 0; i < this.getSize(); i++) {
			if (this.getData().get(i) != configuration.getData().get(i)) {
				count++;
			}
		}
		return count;
	}
}
