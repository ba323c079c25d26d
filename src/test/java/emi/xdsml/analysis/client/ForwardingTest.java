/*
 * Each test starts the server as its own JVM against the built test interpreter and drives it
 * through a synchronous or asynchronous client, comparing every returned store with
 * SampleProgram's expected store after k fired instructions. The asynchronous client's callbacks
 * feed Answers, whose queue lets the test thread take the replies in arrival order. One test skips
 * the server and answers the client from a thread on a local ServerSocket, writing protocol
 * headers and bodies itself. The processes from start are stopped in stop after every test, so
 * each test meets a fresh interpreter whose store is at k = 0.
 */
package emi.xdsml.analysis.client;

import static emi.xdsml.analysis.SampleProgram.assertStore;
import static emi.xdsml.analysis.SampleProgram.configuration;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emi.xdsml.analysis.Processes;
import emi.xdsml.analysis.com.TCPConnection;
import emi.xdsml.analysis.exception.EMIException;
import emi.xdsml.analysis.model.EMIAtom;
import emi.xdsml.analysis.model.EMIConfiguration;
import emi.xdsml.analysis.model.EMIFireableTransition;
import emi.xdsml.analysis.protocol.EMIProtocol;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The server started as Main runs it, against the stand-in interpreter, forwards the requests of
 * both clients and the answers.
 */
class ForwardingTest {

	/**
	 * Set by start before each test and destroyed by stop after it, which lets tests read store 0
	 * without resetting first.
	 */
	private Processes.Servers servers;

	@BeforeEach
	void start() throws Exception {
		servers = Processes.startServers();
	}

	@AfterEach
	void stop() throws Exception {
		servers.stop();
	}

	/**
	 * In the sample, the only fireable transition after k fired instructions has instruction id k
	 * and counter k, e.g. turn after one fire has both equal to 1.
	 */
	private static EMIFireableTransition only(List<EMIFireableTransition> transitions, int k) {
		assertEquals(1, transitions.size());
		assertEquals(k, transitions.get(0).getInstructionId());
		assertEquals(k, transitions.get(0).getCounter());
		return transitions.get(0);
	}

	@Test
	void synchronousClient() throws Exception {
		// No request is sent here.
		EMISynchronousClient client = new EMISynchronousClient("127.0.0.1", servers.port);
		assertStore(0, client.reset());
		assertStore(0, client.getConfiguration());
		// With no configuration argument, the transitions and the fire apply to the interpreter's
		// own store, which moves from store 0 to store 1.
		client.fireTransition(only(client.getFireableTransitions(), 0));
		assertStore(1, client.getConfiguration());
		// These overloads work on the configuration they are sent: firing turn from
		// configuration(1) returns store 2.
		EMIFireableTransition turn = only(client.getFireableTransitions(configuration(1)), 1);
		assertStore(2, client.fireTransition(turn, configuration(1)));
		client.setConfiguration(configuration(6));
		assertStore(6, client.getConfiguration());

		// Entering diff mode answers with the current store, 6 set just before; the requests that
		// follow must still give whole stores.
		assertStore(6, client.startDiffMode());
		assertTrue(client.isDiffMode());
		client.fireTransition(only(client.getFireableTransitions(), 6));
		assertStore(7, client.getConfiguration());
		// After 7 fires store[0] is -1, so no instruction is left to fire.
		assertTrue(client.getFireableTransitions(configuration(7)).isEmpty());
		EMIFireableTransition start = only(client.getFireableTransitions(configuration(0)), 0);
		assertStore(1, client.fireTransition(start, configuration(0)));
		// The same EMIConfiguration object is sent a second time after its bytes are overwritten
		// in place with those of configuration(4); the server must then hold store 4, not 3.
		EMIConfiguration sent = configuration(3);
		client.setConfiguration(sent);
		System.arraycopy(configuration(4).getData().array(), 0, sent.getData().array(), 0, sent.getSize());
		client.setConfiguration(sent);
		assertStore(4, client.getConfiguration());
		// Reset still answers with store 0 while diff mode is on.
		assertStore(0, client.reset());
		client.close();
	}

	@Test
	void featuresThatAreOffAnswerKindOne() throws Exception {
		EMISynchronousClient client = new EMISynchronousClient("127.0.0.1", servers.port);
		EMIFireableTransition start = only(client.getFireableTransitions(), 0);
		EMIAtom[] atoms = { new EMIAtom("store->counter") };
		assertEquals("EMI synchronous client evaluate atoms exception: error message received",
				assertThrows(EMIException.class, () -> client.evaluateAtoms(atoms, null)).getMessage());
		assertEquals("EMI synchronous client get translation: error message received",
				assertThrows(EMIException.class, () -> client.getTranslation(configuration(0))).getMessage());
		// Translating a transition is refused as well; only the exception type is checked.
		assertThrows(EMIException.class, () -> client.getTranslation(start));
		assertStore(0, client.getConfiguration());
		client.close();
	}

	@Test
	void errorReplyWithAMessage() throws Exception {
		// Port 0 lets the system pick a free port, which both clients then connect to.
		try (ServerSocket peer = new ServerSocket(0)) {
			// Answers a client's first request with an error carrying a message, its second with a configuration
			Thread answering = new Thread(() -> {
				// Two connections: the synchronous client's first, then the asynchronous client's,
				// each getting the same two replies in turn.
				for (int c = 0; c < 2; c++) {
					try (Socket socket = peer.accept()) {
						TCPConnection connection = new TCPConnection(socket);
						// Each request header is read, then answered: the 8-byte text "no store"
						// goes with kind 1, the error reply, and the 120-byte store with kind 3,
						// which the client reads as a configuration.
						for (byte[] body : new byte[][] { "no store".getBytes(), configuration(0).getData().array() }) {
							EMIProtocol.readHeader(connection);
							EMIProtocol.writeHeader(connection, new EMIProtocol.Header((byte) (body.length == 8 ? 1 : 3), body.length));
							connection.write(body);
						}
					} catch (IOException e) {
						// Ends the thread when a client goes away or the socket is closed.
						return;
					}
				}
			});
			answering.start();
			EMISynchronousClient client = new EMISynchronousClient("127.0.0.1", peer.getLocalPort());
			// The peer's message text is appended after the client's own error message.
			assertEquals("EMI synchronous client get configuration exception: error message received: no store",
					assertThrows(EMIException.class, client::getConfiguration).getMessage());
			// The second request on the same connection succeeds, so an error reply leaves the
			// connection usable.
			assertStore(0, client.getConfiguration());
			client.close();
			Answers answers = new Answers();
			EMIAsynchronousClient asynchronous = new EMIAsynchronousClient("127.0.0.1", peer.getLocalPort(), answers);
			asynchronous.getConfiguration();
			// The asynchronous client reports the same error through onError, then the next reply
			// through onReceiveConfiguration.
			assertEquals("error: error message received: no store", answers.next());
			asynchronous.getConfiguration();
			assertStore(0, (EMIConfiguration) answers.next());
			asynchronous.close();
			// Bounded so a thread stuck in accept cannot hang the test; closing the peer socket
			// afterwards ends it.
			answering.join(10000);
		}
	}

	/** Records what the callbacks receive */
	private static final class Answers implements EMIAsynchronousClient.ICallBack {
		/**
		 * Callbacks may arrive on another thread than the test's; the queue hands them over in
		 * order.
		 */
		private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();

		Object next() throws InterruptedException {
			// Waits at most 10 seconds for each answer; a null from poll means none came.
			Object answer = answers.poll(10, TimeUnit.SECONDS);
			if (answer == null) throw new AssertionError("no answer");
			return answer;
		}

		@Override
		public void onStartDiffMode(Boolean activateDiffMode, EMIConfiguration configuration) {
			// A configuration is queued only when diff mode was activated, otherwise a marker
			// string, so assertStore fails on a refusal.
			answers.add(activateDiffMode ? configuration : "no diff mode");
		}

		@Override
		public void onReceiveConfiguration(EMIConfiguration configuration) {
			answers.add(configuration);
		}

		@Override
		public void onReceiveFirableTransitions(ArrayList<EMIFireableTransition> fireableTransitions) {
			answers.add(fireableTransitions);
		}

		@Override
		public void onReceiveEvaluateAtoms(int[] atomEvaluations) {
			answers.add(atomEvaluations);
		}

		@Override
		public void onReceiveTranslationOfConfiguration(String translatedConfiguration) {
			answers.add(translatedConfiguration);
		}

		@Override
		public void onReceiveTranslationOfFireableTransition(String translatedFireableTransition) {
			answers.add(translatedFireableTransition);
		}

		@Override
		public void onError(String msg) {
			// The prefixes tell errors and disconnections apart in the one queue.
			answers.add("error: " + msg);
		}

		@Override
		public void onDisconnected(String msg) {
			answers.add("disconnected: " + msg);
		}
	}

	/**
	 * The queue holds Object, so the list taken from it is cast here before the checks of the
	 * other overload.
	 */
	@SuppressWarnings("unchecked")
	private static EMIFireableTransition only(Object transitions, int k) {
		return only((List<EMIFireableTransition>) transitions, k);
	}

	@Test
	void asynchronousClient() throws Exception {
		Answers answers = new Answers();
		EMIAsynchronousClient client = new EMIAsynchronousClient("127.0.0.1", servers.port, answers);
		client.reset();
		assertStore(0, (EMIConfiguration) answers.next());
		client.getFireableTransitions();
		// fireTransition without a configuration must queue no answer, since the next answer taken
		// has to be the store after one fire.
		client.fireTransition(only(answers.next(), 0));
		client.getConfiguration();
		assertStore(1, (EMIConfiguration) answers.next());
		client.getFireableTransitions(configuration(1));
		// With a configuration, firing does answer, here with store 2.
		client.fireTransition(only(answers.next(), 1), configuration(1));
		assertStore(2, (EMIConfiguration) answers.next());
		// No answer is queued for this either: the next one is startDiffMode's store 5.
		client.setConfiguration(configuration(5));

		client.startDiffMode();
		assertStore(5, (EMIConfiguration) answers.next());
		client.getFireableTransitions(configuration(5));
		client.fireTransition(only(answers.next(), 5), configuration(5));
		assertStore(6, (EMIConfiguration) answers.next());
		client.getConfiguration();
		assertStore(6, (EMIConfiguration) answers.next());
		client.reset();
		assertStore(0, (EMIConfiguration) answers.next());
		client.close();
	}

	@Test
	void interpreterLossReachesTheClientAndStopsTheServer() throws Exception {
		Answers answers = new Answers();
		EMIAsynchronousClient client = new EMIAsynchronousClient("127.0.0.1", servers.port, answers);
		// Waiting for this log line makes sure the server has taken the client before the
		// interpreter is killed.
		servers.server.await("EMI Server accept the client");
		servers.interpreter.stop();
		// The client first gets an error for the lost interpreter, then a disconnection, and the
		// server process must end within 10 seconds.
		assertEquals("error: error message received", answers.next());
		assertTrue(answers.next().toString().startsWith("disconnected: "));
		assertTrue(servers.server.process.waitFor(10, TimeUnit.SECONDS), servers.server.output());
		client.close();
	}
}
