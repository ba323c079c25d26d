/*
 * Runs Main in its own JVM with arguments that end it at once, and checks what it prints: the
 * help's option order, the version, and refusals of missing or wrong options, each followed by the
 * usage text.
 */
package emi.xdsml.analysis.server;

import static emi.xdsml.analysis.Processes.runServer;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MainTest {

	@Test
	void helpListsTheOptionsInTheOrderOfItsList() throws Exception {
		String output = runServer("-h");
		int last = output.indexOf("Usage:");
		assertTrue(last >= 0, output);
		// Each option must appear as " -x (" after the previous one's match, starting after
		// "Usage:", so the help lists them in exactly this order.
		for (String option : new String[] { "-h", "-v", "-ls", "-P", "-a", "-p", "-u", "-A", "-e", "-t", "-c", "-m", "-la", "-T", "-d", "-lt" }) {
			int index = output.indexOf(" " + option + " (");
			assertTrue(index > last, option + " out of order:\n" + output);
			last = index;
		}
	}

	@Test
	void versionIsPrinted() throws Exception {
		assertTrue(runServer("-v").contains("Version under development !"));
	}

	@Test
	void missingLanguageNameIsRefusedWithUsage() throws Exception {
		// No -ln is given.
		String output = runServer("-P", "1");
		assertTrue(output.contains("The language name must be set") && output.contains("Usage:"), output);
	}

	@Test
	void atomEvaluationWithoutModelIsRefusedWithUsage() throws Exception {
		String output = runServer("-ln", "logo", "-A");
		// -A is given without -u.
		assertTrue(output.contains("requires the option(s) [-u]") && output.contains("Usage:"), output);
	}

	@Test
	void wrongHomeOrModelIsRefusedWithUsage() throws Exception {
		String output = runServer("-ln", "logo", "-e", "no/such/home");
		assertTrue(output.contains("no/such/home does not exist") && output.contains("Usage:"), output);
		// -T with a model directory that does not exist.
		output = runServer("-ln", "logo", "-T", "-u", "no/such/model");
		assertTrue(output.contains("EMI model: no/such/model does not exist") && output.contains("Usage:"), output);
	}
}
