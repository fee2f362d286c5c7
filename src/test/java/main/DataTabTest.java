/*
 * These tests run in a fixed order against one program instance, started once against a
 * SerialSensor, and each test builds on the rows and settings earlier ones leave. For example, the
 * "oil spot" comment from the first test is looked for in the CSV of the second, and the table is
 * emptied there before the column tests measure again. Buttons are clicked later on the event
 * thread and results are polled with Gui.until, so modal dialogs never block the test thread.
 * Settings changed through Conf are set back before a test ends, most often before its assertions,
 * so a failure does not leak them. Autosave files that appear during the run are deleted in stop
 * by comparing against the listing taken when the class loads.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import data.Conf;

import fenster.DlgCalibration;
import fenster.FrameSettings;
import fenster.Kurve;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.table.JTableHeader;

import objects.Measure;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.SerialSensor;

/** The data tab, the application settings and the post-calibration, against the serial stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DataTabTest {
	/**
	 * Shared by every test; created in start before the program opens its port and stopped in
	 * stop.
	 */
	static SerialSensor sensor;
	/**
	 * Taken at class initialisation, before any test runs, so every later name not in it counts as
	 * produced by these tests.
	 */
	static final List<String> AUTOSAVED_BEFORE = List.of(new File("data/autosave").list());

	@BeforeAll
	static void start() throws Exception {
		// Gui.serialSensor sets gnu.io.rxtx.SerialPorts to the sensor's link path, so it must run
		// before the program starts and looks for ports.
		sensor = Gui.serialSensor("DATA");
		Gui.startAndWait();
		// Later tests expect the data table and its Save, Clear, Graph and Big Display buttons to
		// be showing.
		Gui.tab("Data Handling");
	}

	@AfterAll
	static void stop() {
		sensor.stop();
		// Only names missing from the start-up snapshot are deleted, so files that existed before
		// the run stay.
		for (File f : new File("data/autosave").listFiles((d, n) -> !AUTOSAVED_BEFORE.contains(n))) f.delete();
	}

	/**
	 * Picks the table by its model rather than by position; get throws if no JTable shows
	 * Main.tblMessungen.
	 */
	static JTable table() {
		return Gui.all(Main.frameMain, JTable.class).stream().filter(t -> t.getModel() == Main.tblMessungen).findFirst().get();
	}

	/**
	 * Sends a synthetic click to the middle of the header cell, which the table treats as a header
	 * click that hides that column.
	 */
	static void clickHeader(String title) {
		JTable t = table();
		JTableHeader h = t.getTableHeader();
		Gui.onEdt(() -> {
			// getColumnIndex throws IllegalArgumentException when the title is not a visible
			// column, so only showing columns can be clicked.
			Rectangle r = h.getHeaderRect(t.getColumnModel().getColumnIndex(title));
			h.dispatchEvent(new MouseEvent(h, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, r.x + r.width / 2, r.y + 4, 1, false));
		});
	}

	@Test
	@Order(1)
	void commentColumnIsEditable() {
		// Two rows make sure that row 0 exists for the edit below.
		Gui.measure();
		Gui.measure();
		JTable t = table();
		int comment = t.getColumnModel().getColumnIndex("Comment");
		assertTrue(t.isCellEditable(0, comment));
		assertFalse(t.isCellEditable(0, t.getColumnModel().getColumnIndex("Time")));
		// Set on the event thread and waited for, so both the model row and the view can be
		// checked right after.
		Gui.onEdt(() -> t.setValueAt("oil spot", 0, comment));
		assertEquals("oil spot", Main.tblMessungen.data.get(0).commentUser);
		assertEquals("oil spot", t.getValueAt(0, comment));
	}

	@Test
	@Order(2)
	void tableIsSavedAsCsvAndCleared() throws Exception {
		// The chosen name has no extension; the program appends ".csv", e.g. "123-table" is
		// written as "123-table.csv".
		File chosen = Gui.temp("table");
		File csv = new File(chosen.getPath() + ".csv");
		// The program creates this file, so it is marked here for deletion at exit.
		csv.deleteOnExit();
		Gui.click("Save");
		Gui.choose(chosen);
		Gui.until("csv written", csv::exists);
		List<String> lines = Files.readAllLines(csv.toPath());
		assertEquals("No.; Channel; Cal-ID; Value; Unit; Mean; Error; Note; Comment; Time", lines.get(0));
		assertEquals(Main.tblMessungen.data.size() + 1, lines.size());
		// Row 1 is the first data row, which carries the comment set in the first test as a field
		// of its own.
		assertTrue(lines.get(1).contains(";oil spot;"), lines.get(1));
		// The header joins titles with "; ", but a data row split on ";" gives exactly the ten
		// column fields.
		assertEquals(10, lines.get(1).split(";").length);

		// With the header turned off, the file has exactly one line per table row.
		Conf.setConfigValue("csv_write_header", 0);
		// Deleted first so that the wait below can only succeed on the new file.
		csv.delete();
		Gui.click("Save");
		// This time the chosen path already ends in ".csv", and the wait shows it is written to
		// that same path.
		Gui.choose(csv);
		Gui.until("csv written", csv::exists);
		assertEquals(Main.tblMessungen.data.size(), Files.readAllLines(csv.toPath()).size());
		Conf.setConfigValue("csv_write_header", 1);

		Gui.click("Clear");
		// Clear asks for confirmation first; waiting for the question makes sure the OK pressed
		// next belongs to it.
		Gui.await(JLabel.class, l -> "Are you sure?".equals(l.getText()));
		Gui.click("OK");
		Gui.until("empty table", () -> Main.tblMessungen.data.isEmpty());
	}

	@Test
	@Order(3)
	void hiddenColumnsGetButtonsAndComeBack() {
		// The table was emptied in the previous test, so this is its only row.
		Gui.measure();
		clickHeader("Value");
		// Value is index 3 in Measure.titles, and colActive keeps one bit per title, so hiding it
		// gives 1023 - 8 = 1015.
		assertFalse(Main.tblMessungen.activeColumns[3]);
		assertEquals(1023 - 8, Conf.getConfigValueInt("colActive"));
		assertEquals(Color.red, Gui.button("Value").getForeground());
		// Comment and Note are hidden too, but their buttons are expected not to be red, unlike
		// Value's.
		clickHeader("Comment");
		assertNotEquals(Color.red, Gui.button("Comment").getForeground());
		clickHeader("Note");
		assertNotEquals(Color.red, Gui.button("Note").getForeground());
		// The next channel index wraps, e.g. index 2 of 3 entries gives 0.
		int rows = Main.tblMessungen.data.size(), other = (Main.cboChannel.getSelectedIndex() + 1) % Main.cboChannel.getItemCount();
		Gui.onEdt(() -> Main.cboChannel.setSelectedIndex(other));
		// Waits until the sensor reports the new channel, so the measurement below runs on it.
		Gui.until("device channel", () -> sensor.selected == other);
		Gui.click(Main.btnMeasure);
		// After a channel change one measurement adds two rows: a separator and the value.
		Gui.until("separator and row", () -> Main.tblMessungen.data.size() == rows + 2);
		// Gives the button colours time to be updated before they are read.
		Gui.sleep(300);
		assertNotEquals(Color.red, Gui.button("Note").getForeground());
		assertNotEquals(Color.red, Gui.button("Comment").getForeground());
		assertEquals(Color.red, Gui.button("Value").getForeground());

		JButton value = Gui.button("Value");
		Gui.onEdt(value::doClick);
		// Value is shown again, while Note (bit 7, 128) and Comment (bit 8, 256) stay hidden: 1023
		// - 128 - 256 = 639.
		assertEquals(1023 - 256 - 128, Conf.getConfigValueInt("colActive"));
		// Always clicking the first visible header hides nine of the ten columns one after
		// another.
		for (int i = 0; i < 9; i++) clickHeader(table().getColumnName(0));
		assertEquals(1, Main.tblMessungen.getColumnCount());
		// A tenth click leaves the column count at one, so the last visible column cannot be
		// hidden.
		clickHeader(table().getColumnName(0));
		assertEquals(1, Main.tblMessungen.getColumnCount());
		// The index of a title in Measure.titles is its index in activeColumns; each hidden column
		// is brought back by its own button.
		for (String title : Measure.titles)
			if (!Main.tblMessungen.activeColumns[List.of(Measure.titles).indexOf(title)]) {
				JButton b = Gui.button(title);
				Gui.onEdt(b::doClick);
			}
		assertEquals(10, Main.tblMessungen.getColumnCount());
		assertEquals(1023, Conf.getConfigValueInt("colActive"));
	}

	@Test
	@Order(4)
	void oldestRowsRotateIntoAutosave() throws Exception {
		// Rotation on, starting at 3 rows, with 2 as the rotate count.
		Conf.setConfigValue("data_rotate_enabled", 1);
		Conf.setConfigValue("data_rotate_at", 3);
		Conf.setConfigValue("data_rotate_cnt", 2);
		File autosave = new File("data/autosave"), away = new File("data/autosave-away");
		// Files already present are excluded, so only the file written by this rotation is counted
		// below.
		List<String> before = List.of(autosave.list());
		while (Main.tblMessungen.data.size() < 3) Gui.measure();
		// Kept to check that the oldest row is the first one written to the rotated file.
		Measure oldest = Main.tblMessungen.data.get(0);
		// Renaming the autosave directory away makes the rotated rows impossible to write.
		assertTrue(autosave.renameTo(away));
		try {
			Gui.measure();
			Gui.sleep(300);
			// The fourth row would trigger rotation, but since nothing could be written, no row is
			// dropped.
			assertEquals(4, Main.tblMessungen.data.size()); // not written, so not dropped
		} finally {
			// Restored in finally, so later steps and stop find the directory even if the
			// assertion fails.
			assertTrue(away.renameTo(autosave));
		}
		Gui.measure();
		// Turned off right after the triggering measurement; the test still expects that
		// measurement to rotate, going from 5 rows to 3.
		Conf.setConfigValue("data_rotate_enabled", 0);
		Gui.until("rotated", () -> Main.tblMessungen.data.size() == 3);
		File[] rotated = autosave.listFiles((d, n) -> n.startsWith("messungen_") && !before.contains(n));
		assertEquals(1, rotated.length);
		// The name is messungen_, eight digits, an underscore, four digits, an underscore, one or
		// more digits, then .csv.
		assertTrue(rotated[0].getName().matches("messungen_\\d{8}_\\d{4}_\\d+\\.csv"));
		List<String> lines = Files.readAllLines(rotated[0].toPath());
		// A header plus the two rotated rows, the first being the oldest row.
		assertEquals(3, lines.size());
		assertEquals(oldest.toCSV(), lines.get(1));
	}

	/**
	 * Paints the panel itself into an offscreen image on the event thread, so the count does not
	 * wait for a screen repaint. The panel must have a nonzero size, or the BufferedImage
	 * constructor throws. It counts pixels whose colour exactly equals the colour's RGB value.
	 */
	static int pixels(JPanel panel, Color color) {
		BufferedImage img = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		Gui.onEdt(() -> panel.paint(img.getGraphics()));
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				if (img.getRGB(x, y) == color.getRGB()) n++;
		return n;
	}

	@Test
	@Order(5)
	void graphPlotsValuesAndLimitsAndClears() {
		Conf.setConfigValue("value_color_messwert", 5);
		// Fixes the four transmissions the sensor returns, so the measured value is known and
		// positive.
		sensor.sample(3000, 1500, 1400, 1900);
		double high = Gui.measure().value;
		// The upper limit is set below the measured value; the graph is then expected to draw more
		// than 100 red pixels.
		Conf.setConfigValue("grenze_messwert_oben", high / 2);
		Gui.click("Graph");
		Gui.until("graph window", () -> Kurve.frameKurve != null && Kurve.frameKurve.isShowing());
		// The plot is the bottom half of the first split pane in the graph window.
		JPanel graph = (JPanel) Gui.all(Kurve.frameKurve, JSplitPane.class).get(0).getBottomComponent();
		// Waits for layout, because pixels cannot render a panel of size zero.
		Gui.until("laid out", () -> graph.getWidth() > 0);
		Gui.until("values plotted", () -> pixels(graph, Color.blue) > 0);
		assertTrue(pixels(graph, Color.red) > 100);
		Gui.press(Kurve.frameKurve, "Clear");
		// Clear leaves no plotted values, so no blue pixels remain.
		Gui.sleep(300);
		assertEquals(0, pixels(graph, Color.blue));
		Gui.measure();
		Gui.until("new value plotted", () -> pixels(graph, Color.blue) > 0);
		Gui.onEdt(Kurve::close);
		// Settings are set back to 10 and 0 for the tests that follow.
		Conf.setConfigValue("grenze_messwert_oben", 10);
		Conf.setConfigValue("value_color_messwert", 0);
	}

	@Test
	@Order(6)
	void bigDisplayShowsValueLimitBorderAndFontSize() throws Exception {
		Gui.click("Big Display");
		// Read by reflection from a private static field of TabData.
		JLabel big = Gui.label(TabData.class, "lblBigDisplayValue");
		Gui.until("big display", big::isShowing);
		// A limit below the next value makes the display draw a red LineBorder.
		Conf.setConfigValue("grenze_messwert_oben", 0.1);
		Measure m = Gui.measure();
		Gui.until("limit border", () -> big.getBorder() instanceof LineBorder);
		// Restored before the assertions, so a failure cannot leave the low limit in place.
		Conf.setConfigValue("grenze_messwert_oben", 10);
		assertEquals(String.format("%.4f", m.value), big.getText());
		assertEquals(Color.red, ((LineBorder) big.getBorder()).getLineColor());
		// With the limit at 10, the next value lies inside it and the border is removed.
		Gui.measure();
		Gui.until("no border inside the limits", () -> big.getBorder() == null);

		Gui.click("+");
		Gui.until("font 72", () -> Conf.getConfigValueInt("big_display_fontsize") == 72);
		assertEquals(72f, big.getFont().getSize2D());
		// Thirty more clicks stop at 256, where the + button is disabled; one click of - then
		// gives 248.
		for (int i = 0; i < 30; i++) Gui.onEdt(() -> Gui.button("+").doClick());
		assertEquals(256, Conf.getConfigValueInt("big_display_fontsize"));
		assertFalse(Gui.button("+").isEnabled());
		Gui.onEdt(() -> Gui.button("-").doClick());
		assertEquals(248, Conf.getConfigValueInt("big_display_fontsize"));

		Gui.click("Default Display");
		// Default Display hides the big label and shows the table again.
		Gui.until("table back", () -> !big.isShowing());
		assertTrue(table().isShowing());
	}

	@Test
	@Order(7)
	void postCalibrationAppliesToTheNextValueAndIsSaved() throws Exception {
		Gui.click("Calibration...");
		// The first showing DlgCalibration is taken.
		DlgCalibration dlg = Gui.await(DlgCalibration.class, d -> true);
		List<JTextField> f = Gui.all(dlg, JTextField.class);
		// Without developer mode, the dialog has six text fields.
		assertEquals(6, f.size());
		Gui.onEdt(() -> {
			f.get(0).setText("2");
			f.get(1).setText("0.0001");
			// Enter in the first field applies and closes the dialog synchronously, since this
			// runs inside onEdt.
			f.get(0).postActionEvent();
		});
		assertFalse(dlg.isShowing());
		Measure m = Gui.measure();
		// Field 0 acts as a factor and field 1 as an offset on the sensor's value for the selected
		// channel: 2 × value + 0.0001.
		assertEquals(2 * sensor.value(sensor.channels.get(sensor.selected)) + 0.0001, m.value, 1e-3);

		File ini = Gui.temp("calibration.ini");
		Gui.click("Calibration...");
		// Excludes the dialog already used, so a newly opened one is returned.
		DlgCalibration again = Gui.await(DlgCalibration.class, d -> d != dlg);
		Gui.press(again, "Save");
		Gui.choose(ini);
		String text = Files.readString(ini.toPath());
		// Each entry is stored as key#value using Java's double text, e.g. 0.0001 becomes 1.0E-4.
		assertTrue(text.contains("calib_oil_b#2.0") && text.contains("calib_oil_a#1.0E-4"), text);
		Conf.setConfigValue("calib_oil_b", 1);
		Conf.setConfigValue("calib_oil_a", 0);

		Conf.setConfigValue("developer_mode", 1);
		Gui.click("Calibration...");
		DlgCalibration dev = Gui.await(DlgCalibration.class, d -> d != dlg && d != again);
		List<JTextField> c = Gui.all(dev, JTextField.class);
		// Developer mode adds fields, 23 in total; field 7 edits Const_Z1.
		assertEquals(23, c.size());
		Gui.onEdt(() -> c.get(7).setText("0.4"));
		Gui.press(dev, "Close");
		Gui.until("closed", () -> !dev.isShowing());
		assertEquals(0.4, Conf.getConfigValue("Const_Z1"));
		// A new Const reads the value stored by Close, so the change reaches code that builds
		// Const afterwards.
		assertEquals(0.4, new data.Const().Z1);
		Conf.setConfigValue("developer_mode", 0);
		Conf.setConfigValue("Const_Z1", 0.5);
	}

	@Test
	@Order(8)
	void applicationSettingsOkApplyAndCancel() {
		Gui.tab("Setup");
		// The button laid out right after the label "Application" opens the settings window.
		Gui.click((JButton) Gui.after("Application"));
		FrameSettings s = Gui.await(FrameSettings.class, d -> true);
		List<JTextField> f = Gui.all(s, JTextField.class);
		List<JComboBox> colours = Gui.all(s, JComboBox.class);
		List<JCheckBox> checks = Gui.all(s, JCheckBox.class);
		Gui.onEdt(() -> {
			f.get(0).setText("");
			// A comma decimal is accepted: "0,0005" is stored as exactly 0.0005, which the ==
			// comparison below needs.
			f.get(3).setText("0,0005");
		});
		Gui.press(s, "Apply");
		Gui.until("applied", () -> Conf.getConfigValue("grenze_messwert_oben") == 0.0005);
		// An emptied field is stored as NaN.
		assertTrue(Double.isNaN(Conf.getConfigValue("grenze_messwert_unten")));
		// Apply stores the values but keeps the window open.
		assertTrue(s.isShowing());

		Gui.onEdt(() -> {
			colours.get(0).setSelectedIndex(3);
			checks.get(0).setSelected(true);
			f.get(6).setText("500");
			checks.get(1).setSelected(false);
			checks.get(2).setSelected(true);
			f.get(8).setText("7");
		});
		Gui.press(s, "OK");
		Gui.until("closed", () -> !s.isShowing());
		// Each control maps to one key: combo 0 to the colour, checks 0 to 2 to rotation, CSV
		// header and auto reference, and fields 6 and 8 to the rotate count and interval.
		assertEquals(3, Conf.getConfigValueInt("value_color_messwert"));
		assertEquals(1, Conf.getConfigValueInt("data_rotate_enabled"));
		assertEquals(500, Conf.getConfigValueInt("data_rotate_at"));
		// The second check box was cleared, which turns the CSV header off.
		assertEquals(0, Conf.getConfigValueInt("csv_write_header"));
		assertEquals(1, Conf.getConfigValueInt("autoref_enabled"));
		assertEquals(7, Conf.getConfigValueInt("autoref_interval_m"));

		Gui.click((JButton) Gui.after("Application"));
		FrameSettings again = Gui.await(FrameSettings.class, d -> d != s);
		Gui.press(again, "Apply");
		// Edited after Apply and never applied, so the stored value must stay 0.0005.
		Gui.onEdt(() -> Gui.all(again, JTextField.class).get(3).setText("99"));
		assertEquals(0.0005, Conf.getConfigValue("grenze_messwert_oben"));
		Gui.press(again, "Cancel");
		Gui.until("closed", () -> !again.isShowing());
		assertEquals(0.0005, Conf.getConfigValue("grenze_messwert_oben"));
	}
}
