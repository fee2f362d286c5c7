/*
 * Starts the program once against a SerialSensor on a pty and checks, in order, the start-up
 * reads, measurements, channel choice, the ring readout, references, the autoref timer, the
 * periodic status line and a close from a child program. All tests share that sensor and that
 * program. Later tests depend on earlier ones: the ring holds the records of earlier measurements,
 * and references set referenceValid.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import data.Conf;

import java.util.List;

import javax.swing.JLabel;

import objects.Measure;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.SerialSensor;

/** The program started against the serial sensor stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SerialSensorTest {
	static SerialSensor sensor;

	@BeforeAll
	static void startAgainstTheStandIn() throws Exception {
		sensor = Gui.serialSensor("SENSOR");
		Gui.startAndWait();
		Gui.tab("Data Handling");
	}

	@AfterAll
	static void stop() {
		sensor.stop();
	}

	/**
	 * Rows in the measurement table, which measurements and ring reads append to.
	 */
	static int rows() {
		return Main.tblMessungen.data.size();
	}

	@Test
	@Order(1)
	void startReadsSerialFirmwareAndChannels() {
		assertFalse(Main.frameMain.getTitle().contains("offline"));
		assertEquals(List.of("Mineral", "Synthetic", "Ester"),
				List.of(Main.cboChannel.getItemAt(0), Main.cboChannel.getItemAt(1), Main.cboChannel.getItemAt(2)));
		assertTrue(Gui.status(0).startsWith("Connected to: ") && Gui.status(0).contains("ttySENSOR"), Gui.status(0));
		// 3456 and 2.05 are the SerialSensor defaults, and 1.7.3 is what its 'V' reply carries.
		assertEquals("Serial: 3456", Gui.status(11));
		assertEquals(2.05, komm.Komm_Serial.interface_version, 1e-9);
		assertEquals("1.7.3", komm.Komm_Serial.version_firmware);
	}

	@Test
	@Order(2)
	void singleMeasurementAddsTheComputedValue() throws Exception {
		// xy = ln(2400 * 1900 / (1500 * 1400)) = ln(2.1714) ≈ 0.7754. That lies above Mineral's
		// knick of 0.1, so the quadratic applies: 2 * 0.7754 + 0.5 * 0.6012 ≈ 1.8514, which the
		// big display shows with four decimals.
		sensor.sample(2400, 1500, 1400, 1900);
		Measure m = Gui.measure();
		assertEquals("Mineral", m.channel);
		assertEquals(sensor.value(sensor.channels.get(0)), m.value, 1e-4);
		JLabel label = Gui.label(TabData.class, "lblBigDisplayValue");
		Gui.until("big display", () -> String.format("%.4f", m.value).equals(label.getText()));
	}

	@Test
	@Order(3)
	void automaticMeasurementsRunUntilStopped() {
		Gui.automaticRowsUntilStopped(60);
	}

	@Test
	@Order(4)
	void choosingAChannelSelectsItOnTheDevice() {
		Gui.onEdt(() -> Main.cboChannel.setSelectedIndex(2));
		// The selection has to reach the device before measuring, or the row could still come from
		// the previous channel.
		Gui.until("device channel", () -> sensor.selected == 2);
		Measure m = Gui.measure();
		assertEquals("Ester", m.channel);
		assertEquals(sensor.value(sensor.channels.get(2)), m.value, 1e-4);
	}

	@Test
	@Order(5)
	void readRingBringsTheStoredMeasurements() {
		int before = rows();
		Gui.click("Read Ring");
		// The sensor replies with each stored record, at most ten, so at least five new rows are
		// expected.
		Gui.until("ring rows", () -> rows() >= before + 5);
	}

	@Test
	@Order(6)
	void referenceShowsProgressAndHoldsMeasurementsBack() {
		// Three seconds keeps the progress window up long enough to see it and to press Measure
		// while it is open.
		sensor.referenceMillis = 3000;
		Gui.click("Reference");
		Gui.until("progress window", Gui::progressShowing);
		int before = rows();
		Gui.click(Main.btnMeasure);
		Gui.until("reference done", () -> !Gui.progressShowing());
		// Gives a late row time to appear before counting, so the assert shows that the press
		// during the reference added none.
		Gui.sleep(500);
		assertEquals(before, rows());
		assertTrue(sensor.referenceValid);
	}

	@Test
	@Order(7)
	void autorefTimerStartsAReference() {
		// Cleared so that only the reference the timer starts can set it again.
		sensor.referenceValid = false;
		Conf.setConfigValue("autoref_enabled", 1);
		javax.swing.Timer periodicals = Main.TimerPeriodicals;
		Gui.onEdt(Main::refresh);
		// refresh must stop the old periodic timer and start a new one, rather than leave two
		// running.
		assertFalse(periodicals.isRunning()); // replaced, not doubled
		assertTrue(Main.TimerPeriodicals.isRunning());
		// Calls the autoref timer's listener directly instead of waiting out its period.
		Gui.onEdt(() -> Main.TimerAutoref.getActionListeners()[0].actionPerformed(null));
		Gui.until("reference by timer", () -> sensor.referenceValid);
	}

	@Test
	@Order(8)
	void statusBarIsFilledPeriodically() {
		// the operating hours field is the last one a status line fills
		Gui.until("status from the device", () -> Gui.status(1).startsWith("H:"));
		// These fields come from the sensor's status reply; "Ref:1" holds because the earlier
		// references left it valid.
		assertEquals("Lamp:11.8", Gui.status(3));
		assertEquals("Board:5.02", Gui.status(4));
		assertEquals("Temp:34.5", Gui.status(5));
		assertEquals("Ref:1", Gui.status(6));
	}

	@Test
	@Order(9)
	void closingTheWindowDisconnectsAndEnds() throws Exception {
		// Counts only the bytes the second sensor receives after this point; the (?s) regex then
		// needs g, o and q among them in that order, even across line breaks.
		SerialSensor other = Gui.serialSensor("CLOSE");
		ChildProgram child = new ChildProgram(java.util.Map.of());
		int sent = other.received.length();
		child.command("close");
		assertEquals(0, child.process.waitFor());
		assertTrue(other.received.substring(sent).matches("(?s).*g.*o.*q"), other.received.substring(sent));
		other.stop();
	}
}
