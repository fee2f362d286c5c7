package main;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import stubs.ModbusSensor;

/** A Modbus peer with the wrong test pattern is not taken for the sensor. */
class ModbusPatternTest {

	@Test
	void wrongTestPatternLeavesTheSensorUnconnected() throws Exception {
		ModbusSensor sensor = new ModbusSensor();
		sensor.pattern(new int[] { 0x8000, 0xFC18, 0xAB12, 0xFEDC, 0xBA98, 0x89AB, 0xCDEF, 0x3E20, 0xFF01 });
		Gui.start("-mc");
		Gui.await(JLabel.class, l -> "No connection to the sensor".equals(l.getText()));
		Gui.click("Ignore Error");
		Gui.waitForMainWindow();
		assertTrue(Main.frameMain.getTitle().endsWith(" - offline"));
		sensor.stop();
	}
}
