/*
 * Drives AtomBank and AtomManager over a recording connection and checks the exact bytes they
 * send. Each test writes a bank file under build/<target> of a temporary model folder and runs
 * evaluation rounds. It then splits the recorded stream into messages and compares them with load
 * and evaluate messages built by hand. Reads on the connection always throw, so any read during a
 * test would end it with an IOException.
 */
package emi.xdsml.analysis.server.atom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import emi.xdsml.analysis.com.IConnection;
import emi.xdsml.analysis.model.EMIAtom;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Bank choice and load commands, through a connection that records what is sent to the
 * interpreter.
 */
class AtomBankTest {

	@TempDir
	Path model;

	/** Records the messages written, as (kind, body) */
	private static final class Recorder implements IConnection {
		private final ByteArrayOutputStream written = new ByteArrayOutputStream();

		@Override
		public void write(byte[] data) {
			written.write(data, 0, data.length);
		}

		@Override
		public byte[] read(int size) throws IOException {
			throw new IOException("nothing to read");
		}

		@Override
		public void close() {
		}

		/** The messages written since the last call: kind, then body */
		List<byte[]> messages() {
			List<byte[]> messages = new ArrayList<>();
			ByteBuffer buffer = ByteBuffer.wrap(written.toByteArray());
			while (buffer.hasRemaining()) {
				byte kind = buffer.get();
				// Each recorded message is a kind byte, then a four-byte big-endian length, then
				// that many body bytes; the length field is dropped, so a body of n bytes comes
				// back as 1 + n bytes.
				byte[] message = new byte[1 + buffer.getInt()];
				message[0] = kind;
				buffer.get(message, 1, message.length - 1);
				messages.add(message);
			}
			written.reset();
			return messages;
		}
	}

	private AtomBank bank(Recorder recorder, String target, int banks) throws IOException {
		Files.createDirectories(model.resolve("build/" + target));
		// The first number in the bank file is the count of banks; with 2, a third atom in one
		// evaluation is refused, as the manager test shows.
		Files.write(model.resolve("build/" + target + "/interpreter.bank"), (banks + " 100\n").getBytes());
		AtomBank bank = new AtomBank(recorder, false);
		bank.init(model.toString(), target, model + "/atoms/");
		return bank;
	}

	private static byte[] load(int bank, EMIAtom atom) {
		// Kind 14, the bank number as a four-byte int, then the atom id in the remaining 16 of the
		// 21 bytes.
		return ByteBuffer.allocate(21).put((byte) 14).putInt(bank).put(atom.getId()).array();
	}

	private static byte[] evaluate(int... banks) {
		// Size is 1 kind byte, 4 for the count, 4 per bank and 4 for the trailing zero:
		// evaluate(0, 1) gives 17 bytes holding 15, 2, 0, 1, 0.
		ByteBuffer buffer = ByteBuffer.allocate(9 + 4 * banks.length).put((byte) 15).putInt(banks.length);
		for (int bank : banks) buffer.putInt(bank);
		return buffer.putInt(0).array();
	}

	private static void assertMessages(List<byte[]> messages, byte[]... expected) {
		assertEquals(expected.length, messages.size());
		for (int i = 0; i < expected.length; i++) assertArrayEquals(expected[i], messages.get(i), "message " + i);
	}

	private static void round(AtomBank bank, EMIAtom... atoms) throws IOException {
		bank.prepareEvaluation();
		for (EMIAtom atom : atoms) {
			// An atom that registerEvaluation rejects goes through registerFirstEvaluation
			// instead; evaluate(null) then sends the evaluate message after any loads.
			if (!bank.registerEvaluation(atom)) bank.registerFirstEvaluation(atom);
		}
		bank.evaluate(null);
	}

	@Test
	void banksAreChosenRoundRobinSparingTheAtomsOfTheEvaluation() throws Exception {
		Recorder recorder = new Recorder();
		AtomBank bank = bank(recorder, "host", 2);
		EMIAtom a = new EMIAtom(1, "a"), b = new EMIAtom(2, "b"), c = new EMIAtom(3, "c");

		round(bank, a, b);
		assertMessages(recorder.messages(), load(0, a), load(1, b), evaluate(0, 1));
		// a is in this evaluation, so c takes b's bank rather than a's
		round(bank, a, c);
		assertMessages(recorder.messages(), load(1, c), evaluate(0, 1));
		// b was evicted: it is loaded again
		round(bank, b);
		// After c took bank 1 the turn comes back to bank 0, so a makes way for b.
		assertMessages(recorder.messages(), load(0, b), evaluate(0));
	}

	@Test
	void otherTargetsLoadTheCompiledBinary() throws Exception {
		Recorder recorder = new Recorder();
		AtomBank bank = bank(recorder, "avr", 2);
		EMIAtom atom = new EMIAtom(7, "a");
		Files.createDirectories(model.resolve("atoms/build/avr"));
		Files.write(model.resolve("atoms/build/avr/atom_" + atom.getIdHexa() + ".bin"), new byte[] { 9, 8, 7 });

		round(bank, atom);
		// For a target other than host, the load body is the bank number followed by the bytes of
		// atoms/build/<target>/atom_<hex id>.bin instead of the atom id.
		assertMessages(recorder.messages(), new byte[] { 14, 0, 0, 0, 0, 9, 8, 7 }, evaluate(0));
	}

	@Test
	void managerRefusesMoreAtomsThanBanks() throws Exception {
		Recorder recorder = new Recorder();
		bank(recorder, "host", 2);
		Files.createDirectories(model.resolve("atoms"));
		new File(model.toFile(), "home").mkdir();
		AtomManager manager = new AtomManager(recorder, model + "/home", "logo", model.toString(), "host", null, "make", false);

		EMIAtom[] atoms = { new EMIAtom(1, "a"), new EMIAtom(2, "b"), new EMIAtom(3, "c") };
		AtomManagementException e = assertThrows(AtomManagementException.class, () -> manager.evaluate(new ArrayList<>(Arrays.asList(atoms)), null));
		assertEquals("too many atoms to evaluate (limit: 2)", e.getMessage());
		// Nothing was written, so the limit is checked before any atom is loaded.
		assertEquals(0, recorder.messages().size());
	}
}
