/*
 * Starts the program with four serial ports listed in order, and only the last of them is a
 * working sensor. The first is a pty that socat feeds to cat, so it only echoes. The second is a
 * pty pair with nothing on its far end, and the third is a SerialSensor with serial number 34. The
 * probe reports the missing reply, and once that is dismissed the status bar names the last port
 * as connected.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import stubs.SerialSensor;

/** Port probing: a port that only echoes, one where nothing answers, one with a short serial number, then the sensor. */
class SerialProbeTest {

	/**
	 * Starts socat between the two addresses and waits until the link path of the first address
	 * exists; the regex drops everything up to "link=".
	 */
	static Process socat(String... addresses) throws Exception {
		Process p = new ProcessBuilder(new String[] { "socat", addresses[0], addresses[1] }).start();
		Gui.until("pty", () -> new File(addresses[0].replaceAll(".*link=", "")).exists());
		return p;
	}

	@Test
	void missingReplyIsReportedAndSilentPortsAreSkipped() throws Exception {
		// The process id in the path keeps paths from parallel runs apart.
		String base = "/tmp/ttyPROBE" + ProcessHandle.current().pid();
		Process echo = socat("pty,raw,echo=0,link=" + base + "echo", "EXEC:cat");
		Process dead = socat("pty,raw,echo=0,link=" + base + "dead", "pty,raw,echo=0,link=" + base + "dead-other");
		SerialSensor shortSerial = new SerialSensor(base + "short");
		shortSerial.serial = 34;
		SerialSensor sensor = new SerialSensor(base + "sensor");
		System.setProperty("gnu.io.rxtx.SerialPorts", base + "echo:" + base + "dead:" + base + "short:" + base + "sensor");
		Gui.start();
		Gui.await(JLabel.class, l -> "No response from the sensor".equals(l.getText()));
		Gui.click("Ignore Error");
		Gui.waitForMainWindow();
		assertEquals("Connected to: " + base + "sensor", Gui.all(Main.mainStatusBar, JLabel.class).get(0).getText());
		echo.destroy();
		dead.destroy();
		shortSerial.stop();
		sensor.stop();
	}
}
