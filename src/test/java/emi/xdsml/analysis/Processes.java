package emi.xdsml.analysis;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the programs of the jobs as a user does: the server's Main in its own JVM, and the built
 * stand-in interpreter of stubs/.
 */
public final class Processes {

	/**
	 * These paths are relative to the working directory, so the tests must run from the project
	 * root.
	 */
	public static final String MODEL = "stubs/sample.emi";
	public static final String EMI_HOME = "stubs/emi-home";
	public static final String INTERPRETER = MODEL + "/build/host/interpreter";

	private Processes() {
	}

	/** A process with its merged output in a file. */
	public static final class Run {
		public final Process process;
		private final File output;

		Run(Process process, File output) {
			this.process = process;
			this.output = output;
		}

		public String output() throws IOException {
			return new String(Files.readAllBytes(output.toPath()));
		}

		/** Waits until the output holds the text, and fails when the process ends first. */
		public void await(String text) throws Exception {
			// The 20 s deadline and 20 ms polling each reread the whole output file.
			long end = System.currentTimeMillis() + 20000;
			while (!output().contains(text)) {
				// Checked only after the text is missing, so text printed just before the process
				// ended still counts.
				if (!process.isAlive() || System.currentTimeMillis() > end) {
					throw new AssertionError("\"" + text + "\" not printed:\n" + output());
				}
				Thread.sleep(20);
			}
		}

		public void stop() {
			// destroy does not wait for the process to exit.
			process.destroy();
		}
	}

	/** The stand-in interpreter, and the server started against it with -ln logo and more options */
	public static final class Servers {
		public final Run interpreter;
		public final Run server;
		public final int port;

		Servers(Run interpreter, Run server, int port) {
			this.interpreter = interpreter;
			this.server = server;
			this.port = port;
		}

		public void stop() {
			server.stop();
			interpreter.stop();
		}
	}

	/** Starts both on free ports, and waits until the server listens */
	public static Servers startServers(String... options) throws Exception {
		int interpreterPort = freePort();
		int port = freePort();
		Run interpreter = startInterpreter(interpreterPort);
		List<String> args = new ArrayList<>(Arrays.asList("-ln", "logo", "-p", Integer.toString(interpreterPort), "-P", Integer.toString(port)));
		args.addAll(Arrays.asList(options));
		Run server = startServer(args.toArray(new String[0]));
		// Waiting for this line means clients can connect as soon as the method returns.
		server.await("EMI Server @any:" + port);
		return new Servers(interpreter, server, port);
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			// Port 0 lets the system pick a port. The socket is closed on return, so the child
			// process can bind it.
			return socket.getLocalPort();
		}
	}

	public static Run start(List<String> command) throws IOException {
		File output = File.createTempFile("emi", ".log");
		output.deleteOnExit();
		// stderr goes into the same file, so await and output see both streams.
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output);
		// Removed so a value set where the tests run can't reach the child. Only the options
		// passed here apply.
		builder.environment().remove("LOGO_EMI_HOME");
		return new Run(builder.start(), output);
	}

	/** Starts Main with the test's class path. */
	public static Run startServer(String... args) throws IOException {
		// The test's own java binary and class path are reused, so Main resolves the same classes
		// as the tests.
		List<String> command = new ArrayList<>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"emi.xdsml.analysis.server.Main"));
		command.addAll(Arrays.asList(args));
		return start(command);
	}

	/** Runs Main to its end and returns what it printed. */
	public static String runServer(String... args) throws Exception {
		Run run = startServer(args);
		// After 30 s the process is killed and the test fails with what it printed.
		if (!run.process.waitFor(30, TimeUnit.SECONDS)) {
			run.stop();
			throw new AssertionError("the server did not end:\n" + run.output());
		}
		return run.output();
	}

	/** Starts the built stand-in interpreter; fails when it has not been built. */
	public static Run startInterpreter(int port) throws Exception {
		// Fails early with the build command rather than with a process that can't start.
		if (!new File(INTERPRETER).canExecute()) {
			throw new AssertionError(INTERPRETER + " is missing: build it with make -C " + MODEL);
		}
		// The interpreter takes its port first, then the model directory.
		Run run = start(Arrays.asList(INTERPRETER, Integer.toString(port), MODEL));
		run.await("listening");
		return run;
	}
}
