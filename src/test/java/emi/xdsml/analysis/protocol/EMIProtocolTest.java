/*
 * Checks the protocol's byte encodings without any server: configuration diffs, lists of fireable
 * transitions, and atoms with their parameters, each against hand-built bytes or a round trip.
 */
package emi.xdsml.analysis.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import emi.xdsml.analysis.model.EMIAtom;
import emi.xdsml.analysis.model.EMIConfiguration;
import emi.xdsml.analysis.model.EMIFireableTransition;
import emi.xdsml.analysis.server.atom.AtomsAndParams;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class EMIProtocolTest {

	@Test
	void configurationDiffRoundTrip() {
		byte[] before = { 0, 1, 2, 3, 4, 5, 6, 7 };
		byte[] after = { 0, 9, 2, 3, 4, 5, -1, 7 };
		EMIConfiguration reference = new EMIConfiguration(before.clone());
		byte[] diff = EMIProtocolConfigurationDiff.createConfigurationDiff(new EMIConfiguration(after), reference);
		// Each changed byte is written as its 4-byte offset and then its new value: offset 1 gives
		// 9, offset 6 gives -1; the unchanged bytes add nothing.
		assertArrayEquals(new byte[] { 0, 0, 0, 1, 9, 0, 0, 0, 6, -1 }, diff);
		assertArrayEquals(after, EMIProtocolConfigurationDiff.createConfiguration(diff, reference).getData().array());
		// Building a configuration from a diff leaves the reference's bytes untouched.
		assertArrayEquals(before, reference.getData().array(), "the reference stays as it was");
	}

	@Test
	void fireableTransitionListOfSeveralTransitions() {
		// A count of 3, then (instruction id, counter) pairs (5,7), (6,8) and (-1,9): 4 + 3 × 8 =
		// 28 bytes, all of which deserialize must report as read.
		byte[] data = ByteBuffer.allocate(28).putInt(3).putInt(5).putInt(7).putInt(6).putInt(8).putInt(-1).putInt(9).array();
		byte[] original = data.clone();
		ArrayList<EMIFireableTransition> transitions = new ArrayList<>();
		assertEquals(28, EMIProtocolFireableTransition.deserialize(transitions, data));
		assertArrayEquals(original, data, "the caller's bytes stay as they were");
		assertEquals(3, transitions.size());
		int[][] expected = { { 5, 7 }, { 6, 8 }, { -1, 9 } };
		for (int i = 0; i < 3; i++) {
			assertEquals(expected[i][0], transitions.get(i).getInstructionId());
			assertEquals(expected[i][1], transitions.get(i).getCounter());
			// Each deserialized transition keeps exactly the bytes its own serialization gives.
			assertArrayEquals(EMIProtocolFireableTransition.serialize(transitions.get(i)), transitions.get(i).getData());
		}
	}

	@Test
	void atomsAndParametersRoundTrip() throws Exception {
		EMIAtom[] atoms = { new EMIAtom("store->counter"), new EMIAtom("store->turtle.x > 3", (byte) 2) };
		List<byte[]> params = Arrays.asList(new byte[] { 1, 2 }, new byte[0]);
		// The byte count handed to serialize: 4, then 21 plus the code length for each atom, then
		// the parameters' size.
		int size = 4 + 21 + atoms[0].length() + 21 + atoms[1].length() + EMIProtocolAtoms.computeParametersSerializedSize(params);
		AtomsAndParams read = EMIProtocolAtoms.deserialize(EMIProtocolAtoms.serialize(atoms, params, size));
		assertEquals(2, read.getAtoms().size());
		for (int i = 0; i < 2; i++) {
			assertArrayEquals(atoms[i].getId(), read.getAtoms().get(i).getId());
			assertEquals(atoms[i].getPriority(), read.getAtoms().get(i).getPriority());
			assertEquals(atoms[i].getStringCode(), read.getAtoms().get(i).getStringCode());
			assertArrayEquals(params.get(i), read.getParams().get(i));
		}
		// Serialized with null parameters and 8 fewer bytes, the atoms read back with no
		// parameters at all.
		assertEquals(0, EMIProtocolAtoms.deserialize(EMIProtocolAtoms.serialize(atoms, null, size - 8)).getParams().size());
	}
}
