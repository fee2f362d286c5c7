/*
 * Checks the analogue output module next to a Modbus sensor, with both opened before the tests.
 * First, a child program that is configured with the module enabled writes each measurement to the
 * module's registers. Then the program with a GUI sets an output in DlgSettingsWago and measures.
 * It also sends a value by hand, fails a test on a wrong port, and passes a test again, after
 * which writes resume. The expected register values come from scaled and the sensor's xy.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import data.Conf;

import fenster.DlgSettingsWago;

import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.ModbusSensor;
import stubs.WagoModule;

/** The Wago output module beside the Modbus sensor stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WagoModuleTest {
	static ModbusSensor sensor;
	static WagoModule wago;

	@BeforeAll
	static void standIns() throws Exception {
		new java.io.File("data/device.cal").delete();
		sensor = new ModbusSensor();
		wago = new WagoModule();
	}

	@AfterAll
	static void stop() {
		sensor.stop();
		wago.stop();
	}

	/**
	 * Maps value linearly from bottom..top onto 0..0x7fff, clamps it to that range and rounds via
	 * float. For example, 2.5 on 0..5 gives 16383.5, which rounds to 16384.
	 */
	static int scaled(double value, double bottom, double top) {
		return Math.round((float) Math.min(0x7fff, Math.max(0, 0x7fff * (value - bottom) / (top - bottom))));
	}

	@Test
	@Order(1)
	void enabledAtStartEveryMeasurementIsWrittenScaled() throws Exception {
		// Preset so the assert below shows that register 513 is left untouched under this
		// configuration.
		wago.set(513, 4242);
		ChildProgram child = new ChildProgram(Map.of("wago_enabled", "1", "wago_mA_measurand_0", "1", "wago_mA_measurand_1", "0",
				"wago_V_measurand_0", "8", "wago_V_top_0", "10"), "-mc");
		sensor.sample(2400, 1500, 1400, 1900);
		child.command("measure");
		// The sample gives xy ≈ 0.7754, and on 0..10 that is 32767 * 0.07754 ≈ 2541.
		assertEquals(scaled(sensor.xy(), 0, 10), wago.get(512));
		assertEquals(4242, wago.get(513));
		assertEquals(0x7fff, wago.get(516));
		child.process.destroy();
	}

	@Test
	@Order(2)
	void dialogTestsSendsAndStores() {
		Gui.startAndWait("-mc");
		DlgSettingsWago dlg = open();
		List<JComboBox> combos = Gui.all(dlg, JComboBox.class);
		List<JTextField> fields = Gui.all(dlg, JTextField.class);
		Gui.onEdt(() -> {
			// Output 2's register, bottom and top are fields 5 + 3 * 2 + 0, 1 and 2; the checkbox
			// stores wago_enabled.
			Gui.all(dlg, JCheckBox.class).get(0).setSelected(true);
			combos.get(2).setSelectedIndex(1); // mA 2: oil value into register 600, 0..5
			fields.get(5 + 6).setText("600");
			fields.get(5 + 7).setText("0");
			fields.get(5 + 8).setText("5");
		});
		press(dlg, "OK");
		assertEquals(1, Conf.getConfigValueInt("wago_enabled"));
		assertEquals(600, Conf.getConfigValueInt("wago_mA_channel_2"));

		sensor.sample(2000, 1500, 1400, 1800);
		// The table may not exist before the data tab has been opened, so 0 is counted then.
		int before = Main.tblMessungen == null ? 0 : Main.tblMessungen.data.size();
		Gui.tab("Data Handling");
		Gui.click(Main.btnMeasure);
		Gui.until("a new row", () -> Main.tblMessungen.data.size() > before);
		// xy = ln(2000 * 1800 / (1500 * 1400)) ≈ 0.5390, and on 0..5 that is 32767 * 0.1078 ≈
		// 3532.
		Gui.until("output written", () -> wago.get(600) == scaled(sensor.xy(), 0, 5));

		DlgSettingsWago again = open();
		press(again, "Test");
		Gui.await(JLabel.class, l -> "Wago I/O answered".equals(l.getText()));
		Gui.click("OK");
		List<JTextField> f = Gui.all(again, JTextField.class);
		Gui.onEdt(() -> {
			// The last two fields are the register and value that Send writes.
			f.get(f.size() - 2).setText("700");
			f.get(f.size() - 1).setText("1234");
		});
		press(again, "Send");
		Gui.await(JLabel.class, l -> "Wago I/O answered".equals(l.getText()));
		Gui.click("OK");
		assertEquals(1234, wago.get(700));
		String port = f.get(4).getText();
		// Port 1 makes the test fail; the real port is kept in order to put it back afterwards.
		Gui.onEdt(() -> f.get(4).setText("1"));
		press(again, "Test");
		Gui.await(JLabel.class, l -> "Wago I/O did not answer".equals(l.getText()));
		Gui.click("OK");
		Gui.onEdt(() -> f.get(4).setText(port));
		press(again, "Test"); // a passed test takes the module back into use
		Gui.await(JLabel.class, l -> "Wago I/O answered".equals(l.getText()));
		Gui.click("OK");
		sensor.sample(2400, 1500, 1400, 1800);
		Gui.click(Main.btnMeasure);
		Gui.until("output written", () -> wago.get(600) == scaled(sensor.xy(), 0, 5));
	}

	/**
	 * Each call opens a fresh dialog from the Setup tab and returns it once it shows.
	 */
	static DlgSettingsWago open() {
		Gui.tab("Setup");
		Gui.click((JButton) Gui.after("Wago I/O"));
		return Gui.await(DlgSettingsWago.class, d -> true);
	}

	static void press(DlgSettingsWago dlg, String text) {
		Gui.press(dlg, text);
		// Only OK closes the dialog; waiting until it is hidden means the Conf checks that follow
		// run after the values are stored.
		if (text.equals("OK")) Gui.until("dialog closed", () -> !dlg.isShowing());
	}
}
