/*
 * These ordered tests share one program and one SerialSensor. The first test leaves the Emulsion
 * tab selected, and later tests rely on it. The measure helper clicks the emulsion measure button
 * and waits for the emulsion table to grow, and the texts helper records what the graph draws.
 * Calibration and limit settings are set back before assertions. The last test starts a second
 * program in a child process against a second sensor.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import data.Conf;

import fenster.EmulsionKurve;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DebugGraphics;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

import objects.Measure;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.SerialSensor;

/** The emulsion tab, against the serial stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EmulsionTabTest {
	static SerialSensor sensor;

	@BeforeAll
	static void start() throws Exception {
		// Must exist before the program starts, since creating it sets the serial port property
		// the program reads.
		sensor = Gui.serialSensor("EMUL");
		Gui.startAndWait();
	}

	@AfterAll
	static void stop() {
		sensor.stop();
	}

	/**
	 * Compares row counts rather than contents, so it returns the last element once at least one
	 * row has been added.
	 */
	static Measure measure() {
		int before = TabEmulsion.tblEmulsionMessungen.emulsionData.size();
		Gui.click(TabEmulsion.btnEmulsionMeasure);
		Gui.until("a new emulsion row", () -> TabEmulsion.tblEmulsionMessungen.emulsionData.size() > before);
		return TabEmulsion.tblEmulsionMessungen.emulsionData.lastElement();
	}

	/**
	 * Rounds half up to four decimals, e.g. ln(1.7) = 0.530628… gives 0.5306.
	 */
	static double round4(double d) {
		return Math.round(d * 10000) / 10000.0;
	}

	static JLabel label(String name) {
		return Gui.label(TabEmulsion.class, name);
	}

	@Test
	@Order(1)
	void tabEntersAndLeavesEmulsionMode() {
		// Selecting the tab turns emulsion output on at the sensor and sets EmulsionMode; leaving
		// the tab undoes both.
		Gui.tab("Emulsion");
		Gui.until("emulsion output on", () -> sensor.emulsionOutput && Main.EmulsionMode);
		Gui.tab("Data Handling");
		Gui.until("emulsion output off", () -> !sensor.emulsionOutput && !Main.EmulsionMode);
		// Ends on the Emulsion tab, which the following tests need.
		Gui.tab("Emulsion");
		Gui.until("emulsion output on", () -> sensor.emulsionOutput);
	}

	@Test
	@Order(2)
	void transmissionsGiveWaterOilPartAndBrightness() throws Exception {
		// Worked through: water is round4(2 × ln(1700/1000)) = 1.0613, oil part is
		// round4(ln(1700/1800) + 0.1) = 0.0428 and brightness is 5400.
		double t0 = 1800, t1 = 1000, t2 = 900, t3 = 1700; // water-zero ln(1.7) lies in zone 1
		sensor.sample(t0, t1, t2, t3);
		Conf.setConfigValue("calib_water_b", 2);
		Conf.setConfigValue("calib_eoil_a", 0.1);
		Conf.setConfigValue("grenze_water_oben", 0.5);
		Measure m = measure();
		// the brightness is the last thing the big display shows of a measurement
		Gui.until("big display", () -> label("lblBigDisplayBrightness").getText().equals("Brightness: " + String.format("%01.03f", m.brightness)));
		// Restored before the assertions, so a failure cannot leak these settings.
		Conf.setConfigValue("calib_water_b", 1);
		Conf.setConfigValue("calib_eoil_a", 0);
		Conf.setConfigValue("grenze_water_oben", 10);
		// Rounding comes after the calibration factor, i.e. round4(2·ln) rather than 2·round4(ln).
		assertEquals(round4(2 * Math.log(t3 / t1)), m.water);
		assertEquals(round4(Math.log(t3 / t0) + 0.1), m.eoil);
		assertEquals(t0 + t1 + t2 + t3, m.brightness);
		assertEquals("g/m\u00b2", m.unit);
		assertEquals(String.format("%01.03f", m.water), label("lblBigDisplayWater").getText());
		// Water at 1.0613 is above the 0.5 limit set above, so its label gets a red border; the
		// oil part gets none.
		assertEquals(Color.red, ((LineBorder) label("lblBigDisplayWater").getBorder()).getLineColor());
		assertNull(label("lblBigDisplayEOil").getBorder());
		// Column 1 of the table shows water with three decimals, e.g. "1.061".
		assertEquals(String.format("%.3f", m.water), TabEmulsion.tblEmulsionMessungen.getValueAt(
				TabEmulsion.tblEmulsionMessungen.getRowCount() - 1, 1));

		sensor.unit = "mg/m2";
		// The unit factor is applied after rounding: 0.5306 × 1000 = 530.6.
		assertEquals(round4(Math.log(t3 / t1)) * 1000, measure().water, 1e-9);
		sensor.unit = "mg/sqft";
		Measure sqft = measure();
		sensor.unit = "g/m2";
		assertEquals(round4(Math.log(t3 / t1)) * 92.90304, sqft.water, 1e-9);
		// For mg/sqft both water and oil part are the rounded values times 92.90304.
		assertEquals(round4(Math.log(t3 / t0)) * 92.90304, sqft.eoil, 1e-9);

		// T1 and T3 at 5 give NaN water, a note ending in "too much water" and "NaN" in the table.
		sensor.sample(t0, 5, t2, 5); // below Ts1 and Ts3: too much water
		Measure wet = measure();
		assertTrue(Double.isNaN(wet.water));
		assertTrue(wet.commentUnit.endsWith("too much water"), wet.commentUnit);
		assertEquals("NaN", TabEmulsion.tblEmulsionMessungen.getValueAt(TabEmulsion.tblEmulsionMessungen.getRowCount() - 1, 1));
		// The normal sample is restored for the graph test.
		sensor.sample(t0, t1, t2, t3);
	}

	static int pixels(JPanel panel, Color color) {
		return DataTabTest.pixels(panel, color);
	}

	/** The texts the graph draws when it paints. */
	static Set<String> texts(JPanel graph) throws Exception {
		// The DebugGraphics subclass records each string passed to drawString(String, int, int)
		// instead of drawing it.
		Set<String> drawn = new HashSet<>();
		Graphics g = new DebugGraphics(new BufferedImage(graph.getWidth(), graph.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics()) {
			@Override
			public void drawString(String s, int x, int y) {
				drawn.add(s);
			}
		};
		// paintComponent is protected, so it is found on the panel's own class and made
		// accessible.
		Method paint = graph.getClass().getDeclaredMethod("paintComponent", Graphics.class);
		paint.setAccessible(true);
		Gui.onEdt(() -> {
			try {
				paint.invoke(graph, g);
			} catch (ReflectiveOperationException e) {
				// Reflection failures are rethrown unchecked because the lambda cannot throw
				// checked exceptions.
				throw new IllegalStateException(e);
			}
		});
		return drawn;
	}

	@Test
	@Order(3)
	void graphPlotsTheCheckedSeriesAndClears() throws Exception {
		Gui.click("Graph");
		Gui.until("graph", () -> TabEmulsion.frameEKurve != null && TabEmulsion.frameEKurve.isShowing());
		EmulsionKurve k = TabEmulsion.frameEKurve;
		// The plot panel is found by its class's simple name, Graph.
		JPanel graph = Gui.all(k.getContentPane(), JPanel.class).stream().filter(p -> p.getClass().getSimpleName().equals("Graph")).findFirst().get();
		Gui.until("laid out", () -> graph.getWidth() > 0);
		Color water = new Color(0x0000ff), oilPart = new Color(0x008000);
		// Blue is the water series and the green 0x008000 is the oil part.
		Gui.until("series plotted", () -> pixels(graph, water) > 0 && pixels(graph, oilPart) > 0);
		JCheckBox chkWater = Gui.all(k.getContentPane(), JCheckBox.class).stream().filter(c -> c.getText().equals("Water")).findFirst().get();
		// Unchecking Water removes the blue series; since pixels paints the panel directly, the
		// counts can be taken at once.
		Gui.onEdt(chkWater::doClick);
		assertEquals(0, pixels(graph, water));
		assertTrue(pixels(graph, oilPart) > 0);
		Gui.press(k.getContentPane(), "Clear");
		Gui.sleep(300);
		assertEquals(0, pixels(graph, oilPart));
		measure();
		Gui.until("new value plotted", () -> pixels(graph, oilPart) > 0);

		Conf.setConfigValue("grenze_eoil_oben", 10000); // the scale reaches past 10000
		Set<String> labels = texts(graph);
		Conf.setConfigValue("grenze_eoil_oben", 10);
		// Scale labels switch format by size: two decimals below 10, one at 10, none from 100 up.
		assertTrue(labels.containsAll(List.of("0.05", "1.00", "10.0", "100", "1000", "10000")));
		assertTrue(labels.stream().noneMatch(l -> l.endsWith(".")));
		Gui.onEdt(k::close);
	}

	@Test
	@Order(4)
	void emulsionRowsAreSavedClearedAndReferenced() throws Exception {
		File csv = Gui.temp("emulsion.csv");
		// Big Display narrows the table to two columns, but the saved file must still hold every
		// field.
		Gui.click("Big Display"); // shows two columns; the file keeps all of them
		Gui.until("two columns", () -> TabEmulsion.tblEmulsionMessungen.getColumnCount() == 2);
		Gui.click(TabEmulsion.btnEmulsionDataSave);
		Gui.choose(csv);
		Gui.click("Default Display");
		List<String> lines = Files.readAllLines(csv.toPath());
		assertEquals("Brightness; Water; Oil-Part; Unit; Water-0; T0; T1; T2; T3; Time; Note", lines.get(0));
		assertEquals(TabEmulsion.tblEmulsionMessungen.emulsionData.size() + 1, lines.size());
		// The last line equals the CSV form of the last row, so rows are written in table order.
		assertEquals(TabEmulsion.tblEmulsionMessungen.emulsionData.lastElement().toEmulsionCSV(), lines.get(lines.size() - 1));

		Gui.click("Clear");
		Gui.click("OK");
		Gui.until("empty", () -> TabEmulsion.tblEmulsionMessungen.emulsionData.isEmpty());

		// An invalid reference makes the Reference button run a full reference, shown by the
		// progress window.
		sensor.referenceValid = false;
		Gui.click(TabEmulsion.btnEmulsionReference);
		Gui.until("progress window", Gui::progressShowing);
		Gui.until("reference done", () -> sensor.referenceValid && !Gui.progressShowing());
	}

	@Test
	@Order(5)
	void autostartOpensTheTabAndAutofireMeasures() throws Exception {
		// Creating it moves the serial port property to this new sensor, which the child program
		// then opens.
		SerialSensor other = Gui.serialSensor("AUTO");
		ChildProgram child = new ChildProgram(Map.of("emulsion_autostart", "1", "emulsion_autofire", "1"));
		// The assertion right after construction expects emulsion output to be on already through
		// autostart.
		assertTrue(other.emulsionOutput);
		int sent = other.received.length();
		// Only characters received after this point count; three 'e's show automatic measurements
		// running.
		Gui.until("automatic measurements", () -> other.received.substring(sent).chars().filter(c -> c == 'e').count() >= 3);
		child.process.destroy();
		other.stop();
	}
}
