/*
 * Starts the server with atom evaluation (-A) on the sample model and EMI home, then has a
 * synchronous client evaluate C expressions over the interpreter's store, checking the values
 * against the sample stores after 0, 1 or 2 fired instructions. The atoms' C sources are written
 * under the model's atoms/gen/ directory; one test deletes them to show that evaluating the same
 * atoms again needs no new build, and another reads the compile log under atoms/log/. stop closes
 * the client before the processes.
 */
package emi.xdsml.analysis.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emi.xdsml.analysis.Processes;
import emi.xdsml.analysis.client.EMISynchronousClient;
import emi.xdsml.analysis.exception.EMIException;
import emi.xdsml.analysis.model.EMIAtom;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Atom evaluation through the server started with -A against the stand-in interpreter.
 */
class AtomEvaluationTest {

	private Processes.Servers servers;
	private EMISynchronousClient client;

	@BeforeEach
	void start() throws Exception {
		// -u names the model directory that atom sources and logs are written into, and -e the EMI
		// home.
		servers = Processes.startServers("-A", "-u", Processes.MODEL, "-e", Processes.EMI_HOME);
		client = new EMISynchronousClient("127.0.0.1", servers.port);
	}

	@AfterEach
	void stop() throws Exception {
		client.close();
		servers.stop();
	}

	private static EMIAtom[] atoms(String... codes) throws EMIException {
		EMIAtom[] atoms = new EMIAtom[codes.length];
		for (int i = 0; i < codes.length; i++) atoms[i] = new EMIAtom(codes[i]);
		return atoms;
	}

	@Test
	void atomsAreCompiledLoadedAndEvaluated() throws Exception {
		EMIAtom[] atoms = atoms("store->turtle.x >= 10", "store->counter");
		client.reset();
		// Store 0 has x = 0, so x >= 10 gives 0, and the counter is 0.
		assertArrayEquals(new int[] { 0, 0 }, client.evaluateAtoms(atoms, null));
		client.fireTransition(client.getFireableTransitions().get(0));
		// The same atoms again are not compiled again: their sources are gone, and make would fail.
		for (EMIAtom atom : atoms) {
			Files.delete(new File(Processes.MODEL + "/atoms/gen/atom_" + atom.getIdHexa() + ".c").toPath());
		}
		// After one fire x = 10 and the counter is 1; this only succeeds if the atoms built
		// earlier are used again, since their sources are gone.
		assertArrayEquals(new int[] { 1, 1 }, client.evaluateAtoms(atoms, null));
	}

	@Test
	void olderAtomsAreEvictedAndLoadedAgain() throws Exception {
		client.reset();
		client.fireTransition(client.getFireableTransitions().get(0));
		client.fireTransition(client.getFireableTransitions().get(0));
		// After two fires x is 10 and the counter is 2.
		assertArrayEquals(new int[] { 10, 2 }, client.evaluateAtoms(atoms("store->turtle.x", "store->counter"), null));
		// Heading 90, pen 1, store[0] = 2 for the third instruction, y 0.
		assertArrayEquals(new int[] { 90, 1, 2, 0 },
				client.evaluateAtoms(atoms("store->turtle.heading", "store->turtle.pen", "store->instruction", "store->turtle.y"), null));
		// The first two atoms again, in the other order, after four others have been loaded: still
		// 2 and 10.
		assertArrayEquals(new int[] { 2, 10 }, client.evaluateAtoms(atoms("store->counter", "store->turtle.x"), null));
	}

	@Test
	void errorsAnswerKindOne() throws Exception {
		// Five atoms in one request are refused with an error reply, while four pass in the other
		// test.
		EMIException tooMany = assertThrows(EMIException.class, () -> client.evaluateAtoms(atoms("1", "2", "3", "4", "5"), null));
		assertTrue(tooMany.getMessage().contains("error message received"));

		EMIAtom wrong = new EMIAtom("store->no_such_member");
		// An unknown member does not compile, and the compiler's output, naming the member, is
		// kept in atoms/log/atom_ followed by the atom's hexadecimal id.
		assertThrows(EMIException.class, () -> client.evaluateAtoms(new EMIAtom[] { wrong }, null));
		String log = new String(Files.readAllBytes(new File(Processes.MODEL + "/atoms/log/atom_" + wrong.getIdHexa()).toPath()));
		assertTrue(log.contains("no_such_member"), log);

		// A constant atom still evaluates after both errors.
		assertEquals(3, client.evaluateAtoms(atoms("3"), null)[0], "the session goes on");
	}
}
