/*
 * Drives the channel handling tab against a SerialSensor opened under the name CHAN. The eight
 * tests run in order and share the available and selected lists and their contents, so later tests
 * count on the custom entries and packages loaded earlier. Custom calibration lines come from
 * line. Factory packages come from pack, which writes the encoded format that
 * objects.Channel$Stream reads by reaching its conversion table and key length through reflection.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;

import objects.Channel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.SerialSensor;

/** The channel handling tab, against the serial stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChannelHandlingTest {
	static SerialSensor sensor;
	static JList<?> available, selected;

	@BeforeAll
	static void start() throws Exception {
		sensor = Gui.serialSensor("CHAN");
		Gui.startAndWait();
		Gui.tab("Channel Handling");
		// The two lists are told apart by the simple class name of their models.
		available = Gui.await(JList.class, l -> l.getModel().getClass().getSimpleName().equals("ListModelOption"));
		selected = Gui.await(JList.class, l -> l.getModel().getClass().getSimpleName().equals("ListModelSelection"));
	}

	@AfterAll
	static void stop() {
		sensor.stop();
	}

	static File file(String name, String content) throws Exception {
		File f = Gui.temp(name);
		Files.writeString(f.toPath(), content);
		return f;
	}

	static String line(String id, String name, double b, String descr) {
		// Fourteen ';'-separated fields. Only the ID, name, fourth field b and description vary;
		// the last test replaces the 100 in field 11 with a partner ID.
		return id + ";" + name + ";0;" + b + ";0.5;0.1;0;0.02;15;0.05;1;100;0;" + descr;
	}

	/** Writes a package in the format Channel.Stream reads, with the inverse of its conversion table. */
	static File pack(String units, String calis) throws Exception {
		Class<?> stream = Class.forName("objects.Channel$Stream");
		Method convert = stream.getDeclaredMethod("convert", boolean.class);
		convert.setAccessible(true);
		int[] forward = (int[]) convert.invoke(null, true);
		Field key = stream.getDeclaredField("KEY");
		key.setAccessible(true);
		// The length of KEY sets the cycle k runs through for the data bytes.
		int period = ((String) key.get(null)).length();
		byte[][] data = { units.getBytes(StandardCharsets.ISO_8859_1), calis.getBytes(StandardCharsets.ISO_8859_1) };
		String[] names = { "unitIDs.txt", "calis.txt" };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// In the header, each file's name, '#', byte length and a closing marker character are
		// encoded with k = 1 for the first file and k = 2 for the second. The '*' that ends the
		// header gets k = 3.
		int k = 1;
		for (int i = 0; i < names.length; i++, k++)
			for (char c : (names[i] + "#" + data[i].length + "\247").toCharArray()) out.write(encode(forward, c, k));
		out.write(encode(forward, '*', k));
		int[] pos = new int[data.length];
		// Data bytes of the two files are interleaved, one of each per step while they last, and k
		// runs 1, 2, …, period, 1, …; with a period of 4, the fifth step uses k = 1 again.
		for (k = 1; pos[0] < data[0].length || pos[1] < data[1].length; k = k % period + 1)
			for (int i = 0; i < data.length; i++)
				if (pos[i] < data[i].length) out.write(encode(forward, data[i][pos[i]++] & 0xff, k));
		File f = Gui.temp("package.ios");
		Files.write(f.toPath(), out.toByteArray());
		return f;
	}

	static int encode(int[] forward, int c, int k) {
		// Applies the table k times; k = 0 returns c unchanged.
		for (; k > 0; k--) c = forward[c];
		return c;
	}

	/**
	 * Stops the status poll first. It clears the serial reply queue on the event thread and may drop
	 * the serial number that the upload asks for before uploadCalibrationPrepare stops the poll.
	 */
	static void upload() {
		Gui.onEdt(Main.TimerPeriodicals::stop);
		Gui.click("Upload Selection");
	}

	static void select(JList<?> list, int... indices) {
		Gui.onEdt(() -> {
			// Each index is a separate setSelectedIndex call, and the tab adds each newly selected
			// entry to the selection list, as the third test relies on.
			for (int i : indices) list.setSelectedIndex(i);
		});
	}

	@Test
	@Order(1)
	void customCalibrationsAreListedAndBadLinesReported() throws Exception {
		// The second line has only four fields, so loading reports it; after Ignore Error the two
		// valid lines are listed with an X before their IDs.
		File custom = file("custom.txt", line("ID7", "Light", 1.5, "thin") + "\nID9;Broken;1;2\n" + line("ID8", "Heavy", 2, "thick") + "\n");
		Gui.click("Load Custom Calibrations");
		Gui.choose(custom);
		Gui.await(JLabel.class, l -> "Calibration data contains invalid values at line 2".equals(l.getText()));
		Gui.click("Ignore Error");
		Gui.until("two entries", () -> available.getModel().getSize() == 2);
		assertEquals(List.of("XID7\tLight\tthin", "XID8\tHeavy\tthick"), Gui.entries(available));
	}

	@Test
	@Order(2)
	void customCalibrationIsEditedRemovedAndSaved() throws Exception {
		select(available, 0);
		Gui.click("Edit");
		JFrame edit = Gui.await(JFrame.class, f -> "Edit XID7".equals(f.getTitle()));
		Gui.onEdt(() -> Gui.all(edit, JTextField.class).get(1).setText("Lighter"));
		Gui.press(edit, "OK");
		Gui.until("edited", () -> Gui.entries(available).get(0).equals("XID7\tLighter\tthin"));

		select(available, 1);
		Gui.click("Remove");
		Gui.until("removed", () -> available.getModel().getSize() == 1);

		File saved = Gui.temp("saved-custom.txt");
		Gui.click("Save Custom List");
		Gui.choose(saved);
		// The saved line keeps the ID without the X and carries the edited name.
		assertEquals(List.of(line("ID7", "Lighter", 1.5, "thin")), Files.readAllLines(saved.toPath()));
	}

	@Test
	@Order(3)
	void selectionIsLimitedOrderedRenamedSavedAndLoaded() throws Exception {
		StringBuilder many = new StringBuilder();
		// With XID7 still listed, the 33 new entries take indices 1 to 33; selecting every one of
		// them stops at 32 in the selection.
		for (int i = 1; i <= 33; i++) many.append(line("C" + i, "Oil" + i, 1, "d")).append('\n');
		Gui.click("Load Custom Calibrations");
		Gui.choose(file("many.txt", many.toString()));
		Gui.until("34 entries", () -> available.getModel().getSize() == 34);
		for (int i = 1; i <= 33; i++) select(available, i);
		assertEquals(32, selected.getModel().getSize());
		Gui.onEdt(available::clearSelection);
		select(available, 1, 2, 3);
		assertEquals(List.of("00\tXC1\tOil1", "01\tXC2\tOil2", "02\tXC3\tOil3"), Gui.entries(selected));

		select(selected, 2);
		Gui.click("Up");
		// Up on index 2 turns C1, C2, C3 into C1, C3, C2; Down on index 0 then gives C3, C1, C2.
		Gui.until("moved up", () -> Gui.entries(selected).get(1).endsWith("XC3\tOil3"));
		select(selected, 0);
		Gui.click("Down");
		Gui.until("moved down", () -> Gui.entries(selected).get(1).endsWith("XC1\tOil1"));
		select(selected, 0);
		Gui.click("Rename");
		Gui.await(JTextField.class, t -> "Oil3".equals(t.getText()));
		Gui.answer("Renamed");
		Gui.until("renamed", () -> Gui.entries(selected).get(0).equals("00\tXC3\tRenamed"));

		File saved = Gui.temp("selection");
		Gui.click("Save");
		Gui.choose(saved);
		// Save adds .txt to the chosen name.
		File txt = new File(saved.getPath() + ".txt");
		txt.deleteOnExit();
		List<String> lines = new ArrayList<>(Files.readAllLines(txt.toPath()));
		assertEquals(List.of("XC3\tRenamed", "XC1\tOil1", "XC2\tOil2"), lines);
		// An ID that is not available is inserted; loading names it and keeps the other three in
		// file order, with the renamed name.
		lines.add(1, "XNOPE\tGhost");
		Files.write(txt.toPath(), lines);
		Gui.onEdt(available::clearSelection);
		Gui.click("Load");
		Gui.choose(txt);
		Gui.await(JLabel.class, l -> "was/were not found".equals(l.getText()));
		Gui.await(JLabel.class, l -> "XNOPE".equals(l.getText()));
		Gui.click("OK");
		assertEquals(List.of("00\tXC3\tRenamed", "01\tXC1\tOil1", "02\tXC2\tOil2"), Gui.entries(selected));
	}

	@Test
	@Order(4)
	void uploadWithoutPackageIsRefused() {
		Gui.click("Upload Selection");
		Gui.await(JLabel.class, l -> "No package loaded!".equals(l.getText()));
		Gui.click("OK");
	}

	@Test
	@Order(5)
	void factoryPackageIsListedAndACorruptOneReported() throws Exception {
		// The calibration file starts with a '*' line and has a blank line between entries, yet
		// only the two calibration lines are expected in the list.
		File pkg = pack("4999\r\n", "* factory calibrations\r\n" + line("ID0201", "FactoryA", 2, "factory one") + "\r\n\r\n"
				+ line("ID0202", "FactoryB", 3, "factory two") + "\r\n");
		byte[] bytes = Files.readAllBytes(pkg.toPath());
		File corrupt = Gui.temp("corrupt.ios");
		// Dropping the last 20 bytes leaves less data than the header's lengths announce.
		Files.write(corrupt.toPath(), java.util.Arrays.copyOf(bytes, bytes.length - 20));
		Gui.click("Load Factory Package");
		Gui.choose(corrupt);
		Gui.await(JLabel.class, l -> "chosen data file is corrupt".equals(l.getText()));
		Gui.click("Ignore Error");

		Gui.click("Load Factory Package");
		Gui.choose(pkg);
		Gui.until("factory entries", () -> Gui.entries(available).get(0).equals("ID0201\tFactoryA\tfactory one"));
		assertEquals("ID0202\tFactoryB\tfactory two", Gui.entries(available).get(1));
		// Factory entries come first, without the X prefix, ahead of the 34 custom entries loaded
		// earlier.
		assertEquals(2 + 34, available.getModel().getSize());
	}

	@Test
	@Order(6)
	void uploadToAnotherInstrumentIsRefused() {
		select(available, 0);
		upload();
		// The package from the fifth test lists unit 4999; the upload is refused and the sensor's
		// first channel keeps its name.
		Gui.await(JLabel.class, l -> "Wrong instrument!".equals(l.getText()));
		Gui.click("Ignore Error");
		assertEquals("Mineral", sensor.channels.get(0).name);
	}

	@Test
	@Order(7)
	void uploadedCalibrationsBecomeTheDevicesChannels() throws Exception {
		Channel a = new Channel(line("ID0301", "Upload1", 4, "x"), true);
		Channel b = new Channel(line("ID0302", "Upload2", 6, "y"), true);
		// Calls the device's upload steps directly in order: prepare, one call per channel index,
		// then finalize.
		Main.APP_DEVICE.uploadCalibrationPrepare();
		Main.APP_DEVICE.uploadCalibration(0, a);
		Main.APP_DEVICE.uploadCalibration(1, b);
		Main.APP_DEVICE.uploadCalibrationFinalize();
		Gui.onEdt(Main::refresh);
		assertEquals(List.of("Upload1", "Upload2"), List.of(Main.cboChannel.getItemAt(0), Main.cboChannel.getItemAt(1)));
		assertEquals(2, Main.cboChannel.getItemCount());
		// c[1] carries the fourth line field, here b = 6 of the second channel.
		assertEquals(6, sensor.channels.get(1).c[1]);

		Gui.tab("Data Handling");
		Gui.onEdt(() -> Main.cboChannel.setSelectedIndex(1));
		int before = Main.tblMessungen.data.size();
		Gui.click(Main.btnMeasure);
		Gui.until("a new row", () -> Main.tblMessungen.data.size() > before);
		assertEquals("Upload2", Main.tblMessungen.data.lastElement().channel);
		assertEquals(sensor.value(sensor.channels.get(1)), Main.tblMessungen.data.lastElement().value, 1e-4);
		assertTrue(sensor.value(sensor.channels.get(1)) > 0);
	}

	@Test
	@Order(8)
	void partnersStayLinkedWhenTheSelectionIsUploadedAgain() throws Exception {
		Gui.tab("Channel Handling");
		// Looked up again after the refresh in the previous test.
		available = Gui.await(JList.class, l -> l.getModel().getClass().getSimpleName().equals("ListModelOption"));
		Gui.click("Load Factory Package");
		// Each calibration names the other as its partner in field 11, and this package lists unit
		// 3456.
		Gui.choose(pack("3456\r\n", line("ID0401", "Left", 2, "l").replace(";100;", ";ID0402;") + "\r\n"
				+ line("ID0402", "Right", 3, "r").replace(";100;", ";ID0401;") + "\r\n"));
		Gui.until("package listed", () -> Gui.entries(available).get(0).startsWith("ID0401"));
		Gui.onEdt(available::clearSelection);
		select(available, 0, 1);
		Gui.onEdt(Main::refresh); // as a language switch does: the selection stays, so it is uploaded twice
		for (int upload = 1; upload <= 2; upload++) {
			Gui.tab("Channel Handling");
			select(Gui.await(JList.class, l -> l.getModel().getClass().getSimpleName().equals("ListModelSelection")), 0);
			Gui.click("Rename");
			Gui.answer("Left" + upload);
			JFrame before = Main.frameMain;
			upload();
			// An upload replaces the main frame, so the test waits for a new, showing frame before
			// it checks the sensor.
			Gui.until("uploaded and refreshed", () -> Main.frameMain != before && Main.frameMain != null && Main.frameMain.isShowing());
			assertEquals(List.of("Left" + upload, "Right"), List.of(sensor.channels.get(0).name, sensor.channels.get(1).name));
			assertEquals(1, sensor.channels.get(0).c[9]); // the partner's place in the selection
			assertEquals(0, sensor.channels.get(1).c[9]);
		}
	}
}
