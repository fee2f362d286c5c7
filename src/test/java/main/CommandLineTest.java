/*
 * Runs main.Main in a separate JVM for the options that end the process, and checks the printed
 * usage and version block.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Options that exit: run in a child JVM. */
class CommandLineTest {

	/** Runs the program with these arguments in a child JVM and returns its output. */
	static String run(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "main.Main"));
		cmd.addAll(List.of(args));
		// stderr is merged into the captured output, which also serves as the failure message when
		// the exit code is not 0.
		Process p = new ProcessBuilder(cmd).directory(new File(".")).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	@Test
	void helpPrintsTheUsage() throws Exception {
		String out = run("-h");
		assertTrue(out.contains("Commandline options are:"), out);
		assertTrue(out.contains("-mc|--modbus_connect"), out);
	}

	@Test
	void versionPrintsTitleVersionAndRevision() throws Exception {
		String out = run("--version");
		assertTrue(out.contains("Version:    2021-10-06"), out);
		assertTrue(out.contains("Revision:   0001"), out);
	}
}
