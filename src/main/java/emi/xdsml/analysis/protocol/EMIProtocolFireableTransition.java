package emi.xdsml.analysis.protocol;

import emi.xdsml.analysis.model.EMIFireableTransition;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * (De)Serialization of fireable transitions in the communication protocol
 * between XDsML and EMI. An fireable transitions is made up of the instruction
 * of the transition and the value of the instruction counter of the transition.
 * 
 */
public final class EMIProtocolFireableTransition {

	public static final int SIZEOF_INSTRUCTION_ID = 4;
	public static final int SIZEOF_COUNTER = 4;

	/**
	 * Every transition takes a fixed 8 bytes: instruction id, then counter.
	 */
	public static final int SIZEOF_FIREABLE_TRANSITION_HEADER = SIZEOF_INSTRUCTION_ID
			+ SIZEOF_COUNTER;

	/**
	 * Private constructor to enforce the class as static and prevent the class
	 * to be instantiated
	 */
	private EMIProtocolFireableTransition() {
	}

	/**
	 * 
	 * Deserialize an array of serialized fireable transitions
	 * 
	 * @param fireableTransitions
	 *            the array of deserialized fireable transition to fill
	 * 
	 * @param data
	 *            an array containing the serialized fireable transitions
	 * 
	 * @return The new offset (index of byte where we should start reading at)
	 */
	public static int deserialize(
			ArrayList<EMIFireableTransition> fireableTransitions, byte[] data) {

		ByteBuffer byteBuffer = ByteBuffer.wrap(data);

		int nb = byteBuffer.getInt();

		for (int i = 0; i < nb; i++) {
			ArrayList<EMIFireableTransition> transition = new ArrayList<EMIFireableTransition>();
			// Each transition is decoded from a copy of the bytes that start at the current
			// position, so the caller's array stays as it was.
			int bytesRead = deserializeOne(transition, Arrays.copyOfRange(data,
					byteBuffer.position(), data.length));
			// bytesRead (always 8) is the size of the transition just decoded, so this position
			// skips it.
			byteBuffer.position(byteBuffer.position() + bytesRead);
			fireableTransitions.addAll(transition);
		}

		// The resulting position is an offset into the original data, just past the last
		// transition.
		return byteBuffer.position();

	}

	/**
	 * Deserialize only one serialized fireable transition
	 * 
	 * @param fireableTransitions
	 *            the fireable transition to fill
	 * @param data
	 *            an array containing the serialized fireable transitions
	 * @return the number of bytes read from the array
	 */
	public static int deserializeOne(
			ArrayList<EMIFireableTransition> fireableTransitions, byte[] data) {
		ByteBuffer byteBuffer = ByteBuffer.wrap(data);
		int instructionId = byteBuffer.getInt();
		int counter = byteBuffer.getInt();
		// Rewinds so the data field holds the raw 8 header bytes, which are what equality and
		// hashing compare.
		byteBuffer.position(0);
		byte[] transitionData = new byte[SIZEOF_FIREABLE_TRANSITION_HEADER];
		byteBuffer.get(transitionData);
		fireableTransitions.add(new EMIFireableTransition(instructionId,
				counter, transitionData));
		return byteBuffer.position();
	}

	/**
	 * Serialize a fireable transition
	 * 
	 * @param transition
	 *            the fireable transition to serialize
	 * @return a byte array containing the serialized fireable transition
	 */
	public static byte[] serialize(EMIFireableTransition transition) {
		ByteBuffer byteBuffer = ByteBuffer.allocate(getSize(transition));
		byteBuffer.putInt(transition.getInstructionId());
		byteBuffer.putInt(transition.getCounter());
		return byteBuffer.array();
	}

	/**
	 * Returns the size of a fireable transition in the serialized form
	 * 
	 * @param fireable
	 *            a fireable transition
	 * 
	 * @return the size of a fireable transition in the serialized form
	 */
	public static int getSize(EMIFireableTransition fireable) {
		// The size is fixed, independent of the argument.
		return SIZEOF_FIREABLE_TRANSITION_HEADER;
	}
}
