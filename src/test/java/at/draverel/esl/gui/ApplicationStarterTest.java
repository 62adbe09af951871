package at.draverel.esl.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The starter started from the command line: a known name starts that program with the rest of the
 * arguments, an unknown name ends with exit code 1.
 */
class ApplicationStarterTest {

	private static Process start(String... args) throws Exception {
		String[] command = new String[args.length + 4];
		command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = ApplicationStarter.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	@Test
	void startsNamedProgramWithItsArgumentsAndRefusesUnknownNames() throws Exception {
		Process help = start("AccessPointController", "--help");
		String output = new String(help.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, help.waitFor());
		assertTrue(output.contains("--nogui"), output);

		Process unknown = start("NoSuchProgram");
		unknown.getInputStream().readAllBytes();
		assertEquals(1, unknown.waitFor());
	}
}
