package emi.xdsml.analysis.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import emi.xdsml.analysis.model.EMIConfiguration;
import emi.xdsml.analysis.model.EMIFireableTransition;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class EMIProtocolTest {

	@Test
	void configurationDiffRoundTrip() {
		byte[] before = { 0, 1, 2, 3, 4, 5, 6, 7 };
		byte[] after = { 0, 9, 2, 3, 4, 5, -1, 7 };
		EMIConfiguration reference = new EMIConfiguration(before.clone());
		byte[] diff = EMIProtocolConfigurationDiff.createConfigurationDiff(new EMIConfiguration(after), reference);
		assertArrayEquals(new byte[] { 0, 0, 0, 1, 9, 0, 0, 0, 6, -1 }, diff);
		assertArrayEquals(after, EMIProtocolConfigurationDiff.createConfiguration(diff, reference).getData().array());
		assertArrayEquals(before, reference.getData().array(), "the reference stays as it was");
	}

	@Test
	void fireableTransitionListOfSeveralTransitions() {
		byte[] data = ByteBuffer.allocate(28).putInt(3).putInt(5).putInt(7).putInt(6).putInt(8).putInt(-1).putInt(9).array();
		ArrayList<EMIFireableTransition> transitions = new ArrayList<>();
		EMIProtocolFireableTransition.deserialize(transitions, data);
		assertEquals(3, transitions.size());
		int[][] expected = { { 5, 7 }, { 6, 8 }, { -1, 9 } };
		for (int i = 0; i < 3; i++) {
			assertEquals(expected[i][0], transitions.get(i).getInstructionId());
			assertEquals(expected[i][1], transitions.get(i).getCounter());
			assertArrayEquals(EMIProtocolFireableTransition.serialize(transitions.get(i)), transitions.get(i).getData());
		}
	}
}
