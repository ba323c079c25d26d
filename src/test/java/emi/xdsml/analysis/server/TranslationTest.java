/*
 * Starts the server processes with translation flags before each test, connects a synchronous
 * client on the loopback address, and checks the translations it returns against the expected
 * values from SampleProgram. Configurations are compared through their leaves, while fireable
 * transitions are compared directly.
 */
package emi.xdsml.analysis.server;

import static emi.xdsml.analysis.SampleProgram.leaves;
import static emi.xdsml.analysis.SampleProgram.transition;
import static emi.xdsml.analysis.SampleProgram.translation;
import static org.junit.jupiter.api.Assertions.assertEquals;

import emi.xdsml.analysis.Processes;
import emi.xdsml.analysis.SampleProgram;
import emi.xdsml.analysis.client.EMISynchronousClient;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Translation through the server started with -T against the stand-in interpreter.
 */
class TranslationTest {

	private Processes.Servers servers;
	private EMISynchronousClient client;

	@BeforeEach
	void start() throws Exception {
		servers = Processes.startServers("-T", "-u", Processes.MODEL, "-d", "dwarfdump");
		client = new EMISynchronousClient("127.0.0.1", servers.port);
	}

	@AfterEach
	void stop() throws Exception {
		// The client is closed before the server processes stop, so the connection ends while its
		// peer is still running.
		client.close();
		servers.stop();
	}

	@Test
	void configurationTranslation() throws Exception {
		assertEquals(translation(0), leaves(client.getTranslation(client.reset())));
		// Always firing the first fireable transition walks one fixed path, LENGTH steps long, so
		// the final configuration can be matched against translation(LENGTH).
		for (int k = 0; k < SampleProgram.LENGTH; k++) client.fireTransition(client.getFireableTransitions().get(0));
		assertEquals(translation(SampleProgram.LENGTH), leaves(client.getTranslation(client.getConfiguration())));
	}

	@Test
	void transitionTranslation() throws Exception {
		client.reset();
		client.fireTransition(client.getFireableTransitions().get(0));
		assertEquals(transition(1), client.getTranslation(client.getFireableTransitions().get(0)));
	}
}
