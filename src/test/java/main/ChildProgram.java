package main;

import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * The program in a child JVM, for the jobs that end the process or need their own run directory.
 * It starts Main, prints "ready", then takes commands from stdin: "measure" presses the single
 * measurement button, "close" closes the main window.
 */
public class ChildProgram {
	public static void main(String[] args) throws Exception {
		Main.main(args);
		System.out.println("ready");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			if (line.equals("measure")) SwingUtilities.invokeAndWait(Main.btnMeasure::doClick);
			if (line.equals("close"))
				SwingUtilities.invokeAndWait(() -> Main.frameMain.dispatchEvent(new WindowEvent(Main.frameMain, WindowEvent.WINDOW_CLOSING)));
			System.out.println("done " + line);
		}
	}

	final Process process;
	private final BufferedReader out;

	/** Starts the child in a copy of the run directory whose .ini has these keys changed. */
	ChildProgram(Map<String, String> ini, String... args) throws Exception {
		Path dir = Files.createTempDirectory("run");
		Files.createDirectories(dir.resolve("data/autosave"));
		Files.createDirectories(dir.resolve("log"));
		Files.createDirectories(dir.resolve("bin/res"));
		for (File f : new File("bin/res").listFiles())
			Files.copy(f.toPath(), dir.resolve("bin/res/" + f.getName()), StandardCopyOption.REPLACE_EXISTING);
		List<String> lines = new ArrayList<>();
		for (String l : Files.readAllLines(Path.of("data/default.ini"))) {
			String key = l.split("#")[0];
			lines.add(ini.containsKey(key) ? key + "#" + ini.get(key) : l);
		}
		Files.write(dir.resolve("data/default.ini"), lines);
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Dgnu.io.rxtx.SerialPorts=" + System.getProperty("gnu.io.rxtx.SerialPorts", ""), "-cp",
				System.getProperty("java.class.path"), "main.ChildProgram"));
		cmd.addAll(List.of(args));
		process = new ProcessBuilder(cmd).directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		expect("ready");
	}

	/** Sends a command and waits until it is done. */
	void command(String c) throws Exception {
		process.getOutputStream().write((c + "\n").getBytes());
		process.getOutputStream().flush();
		if (!c.equals("close")) expect("done " + c);
	}

	private void expect(String line) throws Exception {
		for (String l; (l = out.readLine()) != null;)
			if (l.equals(line)) return;
		throw new IllegalStateException("child ended before " + line);
	}
}
