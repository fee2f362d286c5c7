/*
 * Drives the calibration assistant tab of the running program against a SerialSensor opened under
 * the name CALI. The three tests run in their given order and share the tab's state. The first
 * leaves the point list empty and calibration mode off, the second builds the fit that Finish
 * writes, and the third starts from an empty list. points, measurements and function are looked up
 * once in start; measure feeds the sensor a sample and waits for the measurement list to grow.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.SerialSensor;

/** The calibration assistant tab, against the serial stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CalibrationAssistantTest {
	static SerialSensor sensor;
	static JList<?> points, measurements;
	static JLabel function;

	@BeforeAll
	static void start() throws Exception {
		sensor = Gui.serialSensor("CALI");
		Gui.startAndWait();
		Gui.tab("Calibration Assistant");
		points = TabCalibrationAssitant.lstPoints;
		// The measurement list is found as the JList that is not the point list.
		measurements = Gui.await(JList.class, l -> l != points);
		// The fit text is the first component of the panel that holds the Knick Point button.
		function = (JLabel) Gui.await(JButton.class, b -> b.getText().startsWith("Knick Point")).getParent().getComponent(0);
	}

	@AfterAll
	static void stop() {
		sensor.stop();
	}

	/**
	 * Collects the visible Clear buttons in component order; the tests use index 0 to remove a
	 * point and index 1 to remove a measurement.
	 */
	static JButton clear(int which) {
		List<JButton> clears = new ArrayList<>();
		for (JButton b : Gui.all(Main.frameMain, JButton.class))
			if (b.isShowing() && b.getText().equals("Clear")) clears.add(b);
		return clears.get(which);
	}

	static void point(String target) {
		Gui.click("New Point");
		Gui.answer(target);
	}

	/** One measurement of this sample into the selected point; returns the xy the stand-in sends. */
	static double measure(double t0) {
		sensor.sample(t0, 1500, 1400, 1900);
		// Rounded to four decimal places with a '.' separator, then parsed back, so the caller
		// gets the rounded value.
		double xy = Double.parseDouble(String.format(java.util.Locale.ROOT, "%.4f", sensor.xy()));
		int before = measurements.getModel().getSize();
		Gui.click("Measure");
		Gui.until("measurement recorded", () -> measurements.getModel().getSize() > before);
		return xy;
	}

	static double sd(String entry) {
		// The greedy pattern keeps the text after the last 'SD = ', e.g. 'x = 0.5; y = 3.0; SD =
		// 0.0' gives 0.0.
		return Double.parseDouble(entry.replaceAll(".*SD = ", ""));
	}

	@Test
	@Order(1)
	void pointsCollectMeasurementsAndAreEdited() {
		assertTrue(sensor.calibrationMode);
		// The comma in 2,5 is taken as a decimal separator; the list shows y = 2.5.
		point("2,5");
		assertEquals(List.of("y = 2.5"), Gui.entries(points));
		measure(2400);
		Gui.until("measured point", () -> Gui.entries(points).get(0).matches("x = [0-9.]+; y = 2.5; SD = 0.0"));

		// With no point selected, Measure still reaches the sensor but adds nothing. After the
		// sensor has received 'e' and 700 ms have passed, point 0 still has one measurement.
		Gui.onEdt(points::clearSelection);
		int sent = sensor.received.length();
		Gui.click("Measure");
		Gui.until("measured", () -> sensor.received.indexOf("e", sent) >= 0);
		Gui.sleep(700);
		Gui.onEdt(() -> points.setSelectedIndex(0));
		assertEquals(1, measurements.getModel().getSize());

		Gui.click("De-/Activate");
		Gui.until("inactive", () -> Gui.entries(points).get(0).startsWith("("));
		Gui.click("De-/Activate");
		Gui.click("Correct");
		Gui.answer("3");
		Gui.until("corrected", () -> Gui.entries(points).get(0).endsWith("y = 3.0; SD = 0.0"));
		measure(2600);
		double sd = sd(Gui.entries(points).get(0));
		JComboBox<?> unit = Gui.await(JComboBox.class, c -> "mg/m2".equals(c.getItemAt(1)));
		Gui.onEdt(() -> unit.setSelectedIndex(1));
		// Switching to mg/m2 multiplies the shown values by 1000: y = 3 becomes 3000.0.
		Gui.until("mg/m2", () -> Gui.entries(points).get(0).contains("y = 3000.0"));
		assertEquals(sd * 1000, sd(Gui.entries(points).get(0)), 1e-9); // SD in the shown unit, like x and y
		Gui.onEdt(() -> unit.setSelectedIndex(0));
		Gui.onEdt(() -> measurements.setSelectedIndex(1));
		Gui.click(clear(1));
		Gui.until("measurement removed", () -> measurements.getModel().getSize() == 1);
		point("4");
		Gui.click(clear(0));
		Gui.until("point removed", () -> points.getModel().getSize() == 1);
		point("5");
		Gui.onEdt(() -> points.setSelectedIndex(0));
		Gui.click(clear(0)); // the selected point, not the last
		Gui.until("first point removed", () -> Gui.entries(points).equals(List.of("y = 5.0")));
		assertEquals(-1, points.getSelectedIndex());

		Gui.click("Clear All");
		Gui.click("OK");
		Gui.until("all cleared", () -> points.getModel().getSize() == 0);
		Gui.tab("Data Handling");
		// Leaving the tab ends calibration mode on the sensor; the test returns to the tab so the
		// next test starts there.
		Gui.until("calibration mode off", () -> !sensor.calibrationMode);
		Gui.tab("Calibration Assistant");
	}

	@Test
	@Order(2)
	void fitsUnitsAndRecordFields() throws Exception {
		point("1");
		double x1 = measure(2200);
		point("2");
		double x2 = measure(2600);
		Gui.until("linear fit", () -> function.getText().matches("y=-?[0-9.]+[+-][0-9.]+\\*x; SD=[0-9.E-]+; R=1\\.0"));
		// This is the line through (x1, 1) and (x2, 2): with x1 = 0.4 and x2 = 0.6, b = 1 / 0.2 =
		// 5 and a = 1 − 5 · 0.4 = −1.
		double b = 1 / (x2 - x1), a = 1 - b * x1;

		JComboBox<?> algo = Gui.await(JComboBox.class, c -> "Quadratic".equals(c.getItemAt(1)));
		Gui.onEdt(() -> algo.setSelectedIndex(1));
		point("3");
		measure(3200);
		Gui.until("quadratic fit", () -> function.getText().contains("*x\u00b2"));
		Gui.onEdt(() -> algo.setSelectedIndex(0));

		JComboBox<?> unit = Gui.await(JComboBox.class, c -> "mg/m2".equals(c.getItemAt(1)));
		Gui.onEdt(() -> unit.setSelectedIndex(1));
		Gui.until("targets in mg/m2", () -> Gui.entries(points).get(1).contains("y = 2000.0"));
		Gui.onEdt(() -> unit.setSelectedIndex(0));
		Gui.onEdt(() -> points.setSelectedIndex(2));
		// The third point from the quadratic fit is removed, so Finish works on the two-point
		// linear fit whose a and b were computed above.
		Gui.click(clear(0));
		Gui.until("two points", () -> points.getModel().getSize() == 2);

		Gui.click(Gui.await(JButton.class, x -> x.getText().startsWith("Knick Point")));
		// The Knick Point button keeps the typed text '0,2', while the record stores 0.2 in field
		// 5.
		Gui.answer("0,2");
		Gui.click(Gui.await(JButton.class, x -> x.getText().startsWith("Error Offset")));
		Gui.answer("0.3");
		Gui.click(Gui.await(JButton.class, x -> x.getText().startsWith("Upper Limit")));
		Gui.answer("5");
		Gui.click(Gui.await(JButton.class, x -> x.getText().startsWith("Partner ID")));
		Gui.answer("ID0101");
		Gui.await(JButton.class, x -> x.getText().equals("Knick Point: 0,2"));
		Gui.await(JButton.class, x -> x.getText().equals("Upper Limit: 5.0"));

		Gui.onEdt(() -> {
			Gui.await(JTextField.class, t -> t.getText().equals("ID")).setText("ID0555");
			Gui.await(JTextField.class, t -> t.getText().equals("Name")).setText("MyOil");
			Gui.await(JTextField.class, t -> t.getText().equals("Description")).setText("made here");
		});
		// The record file already holds a line, so Finish must append its record after that line.
		File record = Gui.temp("records.txt");
		Files.writeString(record.toPath(), "earlier record");
		File raw = Gui.temp("raw.csv");
		Gui.click("Finish");
		Gui.choose(record);
		Gui.choose(raw);
		List<String> lines = Files.readAllLines(record.toPath());
		assertEquals("earlier record", lines.get(0));
		String[] f = lines.get(1).split(";");
		// Fields checked: 0 ID, 1 name, 2 a, 3 b, 4 expected 0.0, 5 knick point, 8 upper limit, 9
		// error offset, 11 partner ID, 13 description.
		assertEquals(14, f.length);
		assertEquals(List.of("ID0555", "MyOil", "0.2", "5.0", "0.3", "ID0101", "made here"),
				List.of(f[0], f[1], f[5], f[8], f[9], f[11], f[13]));
		assertEquals(a, Double.parseDouble(f[2]), 1e-4);
		assertEquals(b, Double.parseDouble(f[3]), 1e-4);
		assertEquals(0.0, Double.parseDouble(f[4]));
		List<String> rawLines = Files.readAllLines(raw.toPath());
		// The raw file has four lines: the first starts with target 1.0, the third is an SD line,
		// and the last repeats the record line.
		assertEquals(4, rawLines.size());
		assertTrue(rawLines.get(0).startsWith("1.0;*;"), rawLines.get(0));
		assertTrue(rawLines.get(2).startsWith("SD = "));
		assertEquals(lines.get(1), rawLines.get(3));
	}

	@Test
	@Order(3)
	void finishWithoutFitSaysTooFewPoints() {
		Gui.click("Clear All");
		Gui.click("OK");
		Gui.until("all cleared", () -> points.getModel().getSize() == 0);
		Gui.click("Finish");
		Gui.await(JLabel.class, l -> "Too few points".equals(l.getText()));
		Gui.click("OK");
	}
}
