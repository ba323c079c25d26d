/*
 * Before each test, runs the interpreter process on a free port, and stops it afterwards. Each
 * test then drives a standalone client against that process. One test checks atom values before
 * and after three transitions, and the other checks configuration and transition translations
 * against SampleProgram.
 */
package emi.xdsml.analysis.standalone.client;

import static emi.xdsml.analysis.SampleProgram.leaves;
import static emi.xdsml.analysis.SampleProgram.transition;
import static emi.xdsml.analysis.SampleProgram.translation;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import emi.xdsml.analysis.Processes;
import emi.xdsml.analysis.model.EMIAtom;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The standalone client, straight to the stand-in interpreter, with its own atom manager and
 * translator.
 */
class StandaloneClientTest {

	private Processes.Run interpreter;
	private int port;

	@BeforeEach
	void start() throws Exception {
		port = Processes.freePort();
		interpreter = Processes.startInterpreter(port);
	}

	@AfterEach
	void stop() {
		interpreter.stop();
	}

	@Test
	void evaluatesAtoms() throws Exception {
		EMISynchronousStandaloneClient client = new EMISynchronousStandaloneClient("127.0.0.1", port, Processes.MODEL,
				Processes.EMI_HOME, "logo", "host", null, "make");
		// Atoms are C expressions over store, and the results come back in the order of the array,
		// one int per atom.
		EMIAtom[] atoms = { new EMIAtom("store->turtle.pen"), new EMIAtom("store->trail[0].x + store->counter") };
		client.reset();
		assertArrayEquals(new int[] { 1, 0 }, client.evaluateAtoms(atoms, null));
		client.fireTransition(client.getFireableTransitions().get(0));
		client.fireTransition(client.getFireableTransitions().get(0));
		client.fireTransition(client.getFireableTransitions().get(0));
		// Each of the three steps takes the first fireable transition, so the path and the values
		// it reaches are fixed.
		assertArrayEquals(new int[] { 0, 13 }, client.evaluateAtoms(atoms, null));
		client.close();
	}

	@Test
	void translates() throws Exception {
		EMISynchronousStandaloneClient client = new EMISynchronousStandaloneClient("127.0.0.1", port, Processes.MODEL,
				Processes.EMI_HOME, "logo", "host", "objdump");
		assertEquals(translation(0), leaves(client.getTranslation(client.reset())));
		client.fireTransition(client.getFireableTransitions().get(0));
		assertEquals(translation(1), leaves(client.getTranslation(client.getConfiguration())));
		// After one step, translating the next fireable transition must give transition(1), as it
		// does through the server.
		assertEquals(transition(1), client.getTranslation(client.getFireableTransitions().get(0)));
		client.close();
	}
}
