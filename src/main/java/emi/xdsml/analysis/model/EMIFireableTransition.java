package emi.xdsml.analysis.model;

import java.util.Arrays;

/**
 * A fireable transition is a transition provided by the call-back 'get
 * fireable transition' of EMI. As it is a byte array, it does not need an EMI
 * model to be created in an analysis module. It is just a byte array with
 * additional methods.
 * 
 */
public class EMIFireableTransition {

	private int instructionId;
	private int counter;
	private byte[] data;

	/**
	 * Constructor
	 * 
	 * @param instructionId
	 *            the transition's instruction evaluation's id in the current
	 *            configuration
	 * @param counter
	 *            the transition's counter in the current configuration
	 * @param data
	 *            transition's data
	 */
	public EMIFireableTransition(int instructionId, int counter, byte[] data) {
		this.instructionId = instructionId;
		this.counter = counter;
		// Kept by reference; only createCopy duplicates the array.
		this.data = data;
	}

	public int getInstructionId() {
		return instructionId;
	}

	public int getCounter() {
		return counter;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * Allows to create a copy of the transition
	 * 
	 * @return a copy of the current transition
	 */
	public EMIFireableTransition createCopy() {
		return new EMIFireableTransition(getInstructionId(), counter,
				Arrays.copyOf(getData(), getData().length));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof EMIFireableTransition) {
			// Equality and hashing use only the raw data bytes, not instructionId or counter.
			return Arrays.equals(this.data,
					((EMIFireableTransition) obj).getData());
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(data);
	}

	@Override
	public String toString() {
		return "instruction: " + getInstructionId() + " counter: "
				+ getCounter();
	}
}
