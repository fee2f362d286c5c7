/*
 * These ordered tests start the program with -mc against a ModbusSensor and check connection data,
 * status bar fields, measurements, reference runs, uploading custom calibrations and emulsion
 * values. data/device.cal is deleted before and after, so the upload test can tell that the
 * program created it. Status fields are read by their position in the status bar, and calibration
 * settings are restored before assertions.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import data.Conf;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;

import komm.Komm_Modbus;

import objects.Measure;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.ModbusSensor;

/** The program started with -mc against the Modbus/TCP sensor stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ModbusSensorTest {
	static final File DEVICE_CAL = new File("data/device.cal");
	static ModbusSensor sensor;

	@BeforeAll
	static void startAgainstTheStandIn() throws Exception {
		DEVICE_CAL.delete();
		sensor = new ModbusSensor();
		Gui.startAndWait("-mc");
		Gui.tab("Data Handling");
	}

	@AfterAll
	static void stop() {
		sensor.stop();
		DEVICE_CAL.delete();
	}

	@Test
	@Order(1)
	void startReadsSerialVersionFirmwareAndTheTestChannel() {
		assertFalse(Main.frameMain.getTitle().contains("offline"));
		// Position 0 holds the connection and position 11 the serial number.
		assertEquals("Connected to: /127.0.0.1", Gui.status(0));
		assertEquals("Serial: 4123", Gui.status(11));
		assertEquals(ModbusSensor.FIRMWARE, Komm_Modbus.version_firmware);
		assertEquals(2.05, Komm_Modbus.interface_version, 1e-6);
		// Before any upload, the device offers a single channel, named Test.
		assertEquals(1, Main.cboChannel.getItemCount());
		assertEquals("Test", Main.cboChannel.getItemAt(0));
	}

	@Test
	@Order(2)
	void statusBarComesFromRegistersAndInputs() {
		// the brightness field is the last one a status request fills
		Gui.until("status from the device", () -> Gui.status(9).startsWith("Brt: "));
		assertEquals("Filters:A1", Gui.status(10));
		assertEquals("Lamp:118", Gui.status(3));
		assertEquals("Board:50", Gui.status(4));
		assertEquals("Temp:35", Gui.status(5));
		assertEquals("Ref:Invalid", Gui.status(6));
		assertEquals("Error:0", Gui.status(8));
		// The brightness of 3800 is shown with two decimals.
		assertEquals("Brt: " + String.format("%.02f", 3800f), Gui.status(9));
	}

	@Test
	@Order(3)
	void singleMeasurementAppliesChannelAndPostCalibration() throws Exception {
		sensor.sample(2400, 1500, 1400, 1900);
		Conf.setConfigValue("calib_oil_b", 2);
		Conf.setConfigValue("calib_oil_a", 0.5);
		Measure m = Gui.measure();
		Conf.setConfigValue("calib_oil_b", 1);
		Conf.setConfigValue("calib_oil_a", 0);
		assertEquals("Test", m.channel);
		// Post-calibration is 2 × xy + 0.5, where xy is the sensor's value for the sample.
		assertEquals(2 * sensor.xy() + 0.5, m.value, 1e-6);
		JLabel label = Gui.label(TabData.class, "lblBigDisplayValue");
		Gui.until("big display", () -> String.format("%.4f", m.value).equals(label.getText()));
	}

	@Test
	@Order(4)
	void automaticMeasurementsRunUntilStopped() {
		// At 120 per minute a row is due every 500 ms; after stopping, the helper waits 60000/120
		// + 1500 = 2000 ms and then expects no new row within 1500 ms.
		Gui.automaticRowsUntilStopped(120);
	}

	@Test
	@Order(5)
	void referenceRunsThroughTheCoils() {
		Gui.click("Reference");
		Gui.until("progress window", Gui::progressShowing);
		Gui.until("reference done", () -> sensor.referenceValid.isSet() && !Gui.progressShowing());
	}

	@Test
	@Order(6)
	void invalidReferenceStartsOnePeriodically() {
		// With the reference marked invalid and both auto reference settings on, the program
		// starts a reference by itself.
		sensor.referenceValid.set(false);
		Conf.setConfigValue("autoref_enabled", 1);
		Conf.setConfigValue("autoref_on_ref_invalid", 1);
		Gui.until("reference on invalid", () -> sensor.referenceValid.isSet());
		Conf.setConfigValue("autoref_enabled", 0);
	}

	@Test
	@Order(7)
	void uploadedSelectionIsStoredAndMeasuredWith() throws Exception {
		File custom = Gui.temp("custom.txt");
		// Each line is one channel; Heavy carries 0.5, 2 and 0.25 in its third to fifth fields.
		Files.writeString(custom.toPath(), "ID7;Light;0;1.5;0;0.1;0;0.02;15;0.05;1;-;0;thin oil\n"
				+ "ID8;Heavy;0.5;2;0.25;0.1;0;0.02;15;0.05;1;-;0;thick oil\n");
		Gui.tab("Channel Handling");
		Gui.click("Load Custom Calibrations");
		Gui.choose(custom);
		JList<?> available = Gui.await(JList.class, l -> l.getModel().getSize() == 2);
		// Selects each entry in turn; both are then expected among the uploaded channels.
		Gui.onEdt(() -> {
			available.setSelectedIndex(0);
			available.setSelectedIndex(1);
		});
		javax.swing.JFrame before = Main.frameMain;
		Gui.click("Upload Selection");
		// The upload replaces the main window, so the wait is for a different frame instance that
		// is showing.
		Gui.until("refreshed", () -> Main.frameMain != before && Main.frameMain != null && Main.frameMain.isShowing());
		assertEquals(List.of("Light", "Heavy"), List.of(Main.cboChannel.getItemAt(0), Main.cboChannel.getItemAt(1)));
		assertEquals(true, DEVICE_CAL.exists());

		Gui.onEdt(() -> Main.cboChannel.setSelectedIndex(1));
		double xy = sensor.xy();
		Measure m = Gui.measure();
		assertEquals("Heavy", m.channel);
		// Heavy's value is 0.5 + 2·xy + 0.25·xy², matching the coefficients in its line.
		assertEquals(0.5 + 2 * xy + 0.25 * xy * xy, m.value, 1e-6);
	}

	@Test
	@Order(8)
	void emulsionTabShowsModbusMeasurements() {
		Gui.tab("Emulsion");
		Gui.until("emulsion mode", () -> Main.EmulsionMode);
		sensor.sample(1800, 1000, 900, 1700);
		int before = TabEmulsion.tblEmulsionMessungen.emulsionData.size();
		Gui.click(TabEmulsion.btnEmulsionMeasure);
		Gui.until("a new emulsion row", () -> TabEmulsion.tblEmulsionMessungen.emulsionData.size() > before);
		Measure m = TabEmulsion.tblEmulsionMessungen.emulsionData.lastElement();
		// Water is ln(T3/T1) and oil part ln(T3/T0), with no calibration applied.
		assertEquals(Math.log(1700 / 1000.0), m.water, 1e-6);
		assertEquals(Math.log(1700 / 1800.0), m.eoil, 1e-6);
	}
}
