/*
 * Opens the connection dialog on its own thread. It checks that an octet above 255 is refused
 * while the dialog stays open, that valid input is written to the chosen .ini file, and that
 * Cancel leaves Conf unchanged.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenster.FrmConnectionConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** The dialog that -c opens (Main hands -c to FrmConnectionConfig.main and then exits). */
class ConnectionDialogTest {

	/**
	 * Holds the dialog found by the previous test, so await picks the newly opened one.
	 */
	static FrmConnectionConfig last;

	static Thread open() {
		// A daemon thread cannot keep the JVM alive if a dialog is left open; the tests join it to
		// see the dialog end.
		Thread t = new Thread(() -> FrmConnectionConfig.main(new String[] { "start" }));
		t.setDaemon(true);
		t.start();
		return t;
	}

	@Test
	void badOctetIsRefusedAndValidInputIsSaved() throws Exception {
		Thread dialog = open();
		FrmConnectionConfig dlg = last = Gui.await(FrmConnectionConfig.class, d -> d != last);
		List<JTextField> f = Gui.all(dlg, JTextField.class);
		Gui.onEdt(() -> Gui.all(dlg, JRadioButton.class).get(1).doClick());
		Gui.onEdt(() -> f.get(1).setText("256"));
		Gui.click("Save");
		Gui.await(javax.swing.JLabel.class, l -> "Invalid IP-Adress: 256".equals(l.getText()));
		Gui.click("OK");
		assertTrue(dlg.isShowing());

		File ini = Gui.temp("conn.ini");
		Gui.onEdt(() -> {
			f.get(0).setText("10");
			f.get(1).setText("1");
			f.get(2).setText("2");
			f.get(3).setText("3");
			f.get(4).setText("1502");
		});
		Gui.click("Save");
		Gui.choose(ini);
		dialog.join(Gui.TIMEOUT);
		String text = Files.readString(ini.toPath());
		// Values are written as doubles, e.g. port 1502 as 1502.0, and sensor_modbus 1.0 follows
		// the second radio button clicked above.
		for (String line : new String[] { "sensor_modbus#1.0", "sensor_IP0#10.0", "sensor_IP1#1.0", "sensor_IP2#2.0",
				"sensor_IP3#3.0", "sensor_Port#1502.0" })
			assertTrue(text.contains(line), line);
	}

	@Test
	void cancelChangesNothing() throws Exception {
		Thread dialog = open();
		FrmConnectionConfig dlg = last = Gui.await(FrmConnectionConfig.class, d -> d != last);
		Gui.onEdt(() -> Gui.all(dlg, JTextField.class).get(4).setText("9999"));
		Gui.click("Cancel");
		dialog.join(Gui.TIMEOUT);
		assertFalse(dialog.isAlive());
		assertTrue(data.Conf.getConfigValueInt("sensor_Port") != 9999);
	}
}
