/*
 * Drives the whole program through its Swing windows with no sensor attached: the start-up probe
 * finds no port, the error dialog is dismissed, and the offline main window stays open. The
 * ordered tests all share that one running program and the Conf values it holds, so their order
 * matters. Test 3 puts the separator back to dot for the tests after it. Test 4 leaves measurand 8
 * stored. Test 6 writes the ini file that test 7 loads to get back from German to English. Test 6
 * and both parts of test 7 rebuild Main.frameMain, so they wait for a new, showing frame before
 * reading it.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import data.Conf;

import fenster.DlgSettingsWago;
import fenster.FrmAbout;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import objects.Measure;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Start with no sensor attached, then the setup tab's jobs. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OfflineStartTest {
	/**
	 * Taken when the class loads, before the program starts; test 2 accepts a log file modified no
	 * earlier than two seconds before this instant.
	 */
	static long started = System.currentTimeMillis();
	/**
	 * Written by test 6 while the language is still 0, and read again by test 7, which counts on
	 * that language.
	 */
	static File saved = Gui.temp("saved.ini");

	@BeforeAll
	static void startWithoutSensor() {
		// RXTX only probes the ports named in this property, and this path does not exist, so no
		// sensor answers and the start-up error dialog appears.
		System.setProperty("gnu.io.rxtx.SerialPorts", "/dev/no-sensor-here");
		// Test 2 expects the logger at Level.FINER after this flag.
		Gui.start("-vv");
		// Dismissing the error rather than quitting is what leaves the offline main window that
		// test 1 checks.
		Gui.click("Ignore Error");
		Gui.waitForMainWindow();
	}

	/**
	 * Reads Main.frameMain again on each call, so after a rebuild it returns the titles of the new
	 * frame's first tabbed pane, in tab order.
	 */
	static List<String> tabTitles() {
		JTabbedPane tabs = Gui.all(Main.frameMain, JTabbedPane.class).get(0);
		String[] t = new String[tabs.getTabCount()];
		for (int i = 0; i < t.length; i++) t[i] = tabs.getTitleAt(i);
		return List.of(t);
	}

	@Test
	@Order(1)
	void ignoringTheErrorGivesTheOfflineWindow() {
		assertTrue(Main.frameMain.getTitle().endsWith(" - offline"), Main.frameMain.getTitle());
		// Offline, only these two tabs are built.
		assertEquals(List.of("Setup", "Channel Handling"), tabTitles());
		assertEquals("No Connection", Gui.all(Main.mainStatusBar, JLabel.class).get(0).getText());
	}

	@Test
	@Order(2)
	void logFileIsWrittenAtTheCommandLineLevel() throws Exception {
		assertEquals(Level.FINER, Main.log.getLevel());
		// Keeps only frontend-*.log files in the working directory's log folder; of these, the
		// newest by modification time must belong to this run, going by the start time check
		// below.
		File[] logs = new File("log").listFiles((d, n) -> n.startsWith("frontend-") && n.endsWith(".log"));
		File newest = null;
		for (File f : logs) if (newest == null || f.lastModified() > newest.lastModified()) newest = f;
		assertTrue(newest.lastModified() >= started - 2000);
		assertTrue(Files.readString(newest.toPath()).contains("Logging starts"));
	}

	@Test
	@Order(3)
	void commaSeparatorIsUsedForShownValues() {
		// Finds the separator box by its two items with "Comma" second; index 1 is comma, and Conf
		// stores that index under "separator".
		JComboBox<?> sep = Gui.await(JComboBox.class, c -> c.getItemCount() == 2 && "Comma".equals(c.getItemAt(1)));
		Gui.onEdt(() -> sep.setSelectedIndex(1));
		Measure m = new Measure();
		m.value = 1.5;
		// get(3, 3) renders 1.5 with three decimals, "1,500", so Measure formatting follows the
		// separator as well.
		assertEquals("1,500", m.get(3, 3));
		assertEquals("2,25", Main.applyDecimalSeparator(2.25));
		assertEquals(1, Conf.getConfigValueInt("separator"));
		// Back to dot, so that number text in later tests is not affected.
		Gui.onEdt(() -> sep.setSelectedIndex(0));
		assertEquals("2.25", Main.applyDecimalSeparator(2.25));
	}

	@Test
	@Order(4)
	void wagoSettingsOkStoresAndCancelDrops() {
		// The button placed after that label text opens DlgSettingsWago.
		Gui.click((javax.swing.JButton) Gui.after("Wago I/O"));
		DlgSettingsWago dlg = Gui.await(DlgSettingsWago.class, d -> true);
		List<JComboBox> combos = Gui.all(dlg, JComboBox.class);
		List<JTextField> fields = Gui.all(dlg, JTextField.class);
		// fields: IP0..3, port, then register, bottom, top per output
		Gui.onEdt(() -> {
			// Fields 0 to 4 are the address and port, then three per output, so the register field
			// of output 1 is 5 + 3 * 1 + 0 = 8; combo 1 and this field end up in
			// wago_mA_measurand_1 and wago_mA_channel_1.
			combos.get(1).setSelectedIndex(8);
			fields.get(5 + 3).setText("600");
		});
		Gui.press(dlg, "OK");
		Gui.until("dialog closed", () -> !dlg.isShowing());
		assertEquals(8, Conf.getConfigValueInt("wago_mA_measurand_1"));
		assertEquals(600, Conf.getConfigValueInt("wago_mA_channel_1"));

		Gui.click((javax.swing.JButton) Gui.after("Wago I/O"));
		// Waits for a new dialog instance, so the closed one from above is not picked up again.
		DlgSettingsWago again = Gui.await(DlgSettingsWago.class, d -> d != dlg);
		Gui.onEdt(() -> Gui.all(again, JComboBox.class).get(1).setSelectedIndex(2));
		Gui.press(again, "Cancel");
		Gui.until("dialog closed", () -> !again.isShowing());
		// Still 8, so Cancel did not store the index 2 chosen just before it.
		assertEquals(8, Conf.getConfigValueInt("wago_mA_measurand_1"));
	}

	@Test
	@Order(5)
	void aboutAppliesAndStoresTheLogLevel() {
		Gui.click("About...");
		FrmAbout about = Gui.await(FrmAbout.class, d -> true);
		JComboBox<?> levels = Gui.all(about, JComboBox.class).get(0);
		// Selecting the level applies it to the logger and stores it straight away, before OK;
		// Conf keeps 3 for FINEST.
		Gui.onEdt(() -> levels.setSelectedItem(Level.FINEST));
		assertEquals(Level.FINEST, Main.log.getLevel());
		assertEquals(3, Conf.getConfigValueInt("loglevel"));
		Gui.click("OK");
		Gui.until("about closed", () -> !about.isShowing());
	}

	@Test
	@Order(6)
	void configurationIsSavedAndLoadedBack() {
		// 777 goes into the file; the 555 set afterwards must be replaced on load, so the later
		// assert shows the value was read from the file.
		Conf.setConfigValue("graph_width", 777);
		Gui.click("Save");
		Gui.choose(saved);
		Gui.until("ini written", saved::exists);
		Conf.setConfigValue("graph_width", 555);
		javax.swing.JFrame before = Main.frameMain;
		Gui.click("Load");
		Gui.choose(saved);
		// Loading rebuilds the main window, so wait until Main.frameMain is a different frame that
		// is showing.
		Gui.until("refreshed", () -> Main.frameMain != null && Main.frameMain != before && Main.frameMain.isShowing());
		assertEquals(777, Conf.getConfigValueInt("graph_width"));
	}

	@Test
	@Order(7)
	void secondLanguageRebuildsTheTabs() {
		javax.swing.JFrame before = Main.frameMain;
		// The language box is the one whose second item is "Deutsch"; index 1 switches the tabs,
		// Conf "language" and Measure.titles to German.
		JComboBox<?> lang = Gui.await(JComboBox.class, c -> "Deutsch".equals(c.getItemAt(1)));
		Gui.onEdt(() -> lang.setSelectedIndex(1));
		Gui.until("refreshed", () -> Main.frameMain != null && Main.frameMain != before && Main.frameMain.isShowing());
		assertEquals(List.of("Einstellungen", "Kanalverwaltung"), tabTitles());
		assertEquals(1, Conf.getConfigValueInt("language"));
		assertEquals("Nr.", Measure.titles[0]);

		javax.swing.JFrame german = Main.frameMain;
		Gui.click("Laden");
		// Loading the file from test 6 sets language 0 again, so the rebuilt window and
		// Measure.titles are English.
		Gui.choose(saved); // an .ini with language 0
		Gui.until("refreshed", () -> Main.frameMain != null && Main.frameMain != german && Main.frameMain.isShowing());
		assertEquals(List.of("Setup", "Channel Handling"), tabTitles());
		assertEquals("No.", Measure.titles[0]);
	}
}
