/*
 * Sets the SerialSensor's interface version to 2.00 before the program starts, then selects the
 * Emulsion tab and expects a refusal message. After OK, the first tab must be selected, emulsion
 * mode must stay off and no "O" may have reached the sensor.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

import stubs.SerialSensor;

/** Emulsion mode needs interface version 2.01. */
class EmulsionOldFirmwareTest {

	@Test
	void olderInterfaceIsRefusedAndTheFirstTabSelected() throws Exception {
		SerialSensor sensor = Gui.serialSensor("OLD");
		sensor.version = 2.00;
		Gui.startAndWait();
		JTabbedPane tabs = Gui.all(Main.frameMain, JTabbedPane.class).get(0);
		// invokeLater rather than onEdt, because this tab change opens a modal dialog that would
		// block invokeAndWait.
		javax.swing.SwingUtilities.invokeLater(() -> tabs.setSelectedIndex(tabs.indexOfTab("Emulsion")));
		Gui.await(JLabel.class, l -> "For using the Emulsion-Feature, a newer firmware version is needed".equals(l.getText()));
		Gui.click("OK");
		Gui.until("first tab", () -> tabs.getSelectedIndex() == 0);
		assertFalse(Main.EmulsionMode);
		assertFalse(sensor.emulsionOutput);
		assertEquals(-1, sensor.received.indexOf("O"));
		sensor.stop();
	}
}
