package main;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import objects.Measure;

import stubs.SerialSensor;

/** Drives the program's own Swing windows from a test thread. */
final class Gui {
	static final long TIMEOUT = 30000;

	/** Starts Main.main on its own thread, as the program is started from the command line. */
	static Thread start(String... args) {
		Thread t = new Thread(() -> {
			try {
				Main.main(args);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, "program");
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** Starts the program and waits for its main window. */
	static void startAndWait(String... args) {
		start(args);
		waitForMainWindow();
	}

	static void waitForMainWindow() {
		until("main window", () -> Main.frameMain != null && Main.frameMain.isShowing());
	}

	/** A serial sensor stand-in on its own pty, which the program will find as its serial port. */
	static SerialSensor serialSensor(String name) throws java.io.IOException {
		String link = "/tmp/tty" + name + ProcessHandle.current().pid();
		SerialSensor sensor = new SerialSensor(link);
		System.setProperty("gnu.io.rxtx.SerialPorts", link);
		return sensor;
	}

	/** Presses the single measurement button and returns the new row of the data table. */
	static Measure measure() {
		int before = Main.tblMessungen.data.size();
		click(Main.btnMeasure);
		until("a new row", () -> Main.tblMessungen.data.size() != before);
		return Main.tblMessungen.data.lastElement();
	}

	/** A label the program keeps in a private static field, such as a big display value. */
	static javax.swing.JLabel label(Class<?> owner, String field) {
		try {
			java.lang.reflect.Field f = owner.getDeclaredField(field);
			f.setAccessible(true);
			return (javax.swing.JLabel) f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts automatic measurements at this rate, waits for three rows, stops, and checks that no more come. */
	static void automaticRowsUntilStopped(int perMinute) {
		onEdt(() -> Main.cboFrequence.setSelectedItem(perMinute));
		int before = Main.tblMessungen.data.size();
		click(Main.btnAutomeasure);
		until("three automatic rows", () -> Main.tblMessungen.data.size() >= before + 3);
		click(Main.btnAutomeasure);
		until("stopped", () -> Main.btnAutomeasure.getText().equals("Start"));
		sleep(60000 / perMinute + 1500);
		int stopped = Main.tblMessungen.data.size();
		sleep(1500);
		org.junit.jupiter.api.Assertions.assertEquals(stopped, Main.tblMessungen.data.size());
	}

	static List<String> entries(javax.swing.JList<?> list) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < list.getModel().getSize(); i++) l.add(String.valueOf(list.getModel().getElementAt(i)));
		return l;
	}

	static <T extends Component> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) found.add(type.cast(c));
			if (c instanceof Container) found.addAll(all((Container) c, type));
		}
		return found;
	}

	/** Waits for a showing component of the given type that matches. */
	static <T extends Component> T await(Class<T> type, Predicate<T> p) {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				// a window counts as showing while its constructor still runs, until it has a peer
				if (!w.isShowing() || !w.isDisplayable()) continue;
				if (type.isInstance(w) && p.test(type.cast(w))) return type.cast(w);
				for (T c : all(w, type))
					if (c.isShowing() && p.test(c)) return c;
			}
			sleep(50);
		}
		fail("no " + type.getSimpleName() + " appeared");
		return null;
	}

	static JButton button(String text) {
		return await(JButton.class, b -> text.equals(b.getText()));
	}

	/** Clicks later on the event thread, so a modal dialog the click opens doesn't block the test. */
	static void click(AbstractButton b) {
		SwingUtilities.invokeLater(b::doClick);
	}

	static void click(String text) {
		click(button(text));
	}

	/** Clicks the button with this text inside the given window or panel. */
	static void press(Container in, String text) {
		click(all(in, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get());
	}

	/** Types the answer into the showing input dialog and confirms it. */
	static void answer(String text) {
		javax.swing.JOptionPane p = await(javax.swing.JOptionPane.class, o -> !all(o, javax.swing.JTextField.class).isEmpty());
		onEdt(() -> all(p, javax.swing.JTextField.class).get(0).setText(text));
		press(p, "OK");
		until("input closed", () -> !p.isShowing());
		onEdt(() -> {
		}); // lets the action that opened the dialog finish
	}

	/** The component laid out right after the label with this text. */
	static Component after(String label) {
		JLabel l = await(JLabel.class, x -> label.equals(x.getText()));
		Container p = l.getParent();
		for (int i = 0; i < p.getComponentCount() - 1; i++)
			if (p.getComponent(i) == l) return p.getComponent(i + 1);
		return null;
	}

	/** Selects the main window's tab with this title, as a user does. */
	static void tab(String title) {
		javax.swing.JTabbedPane tabs = all(Main.frameMain, javax.swing.JTabbedPane.class).get(0);
		onEdt(() -> tabs.setSelectedIndex(tabs.indexOfTab(title)));
	}

	/** Text of the status bar field at this position. */
	static String status(int pos) {
		return all(Main.mainStatusBar, JLabel.class).get(pos).getText();
	}

	/** Whether the progress window (titled like the main window) is showing. */
	static boolean progressShowing() {
		for (java.awt.Frame f : java.awt.Frame.getFrames())
			if (f.isShowing() && f != Main.frameMain && Main.APP_MAIN_TITLE.equals(f.getTitle())) return true;
		return false;
	}

	static void onEdt(Runnable r) {
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Answers the next file chooser with this file. */
	static void choose(File f) {
		JFileChooser fc = await(JFileChooser.class, x -> true);
		onEdt(() -> {
			fc.setSelectedFile(f);
			fc.approveSelection();
		});
		until("file chooser closed", () -> !fc.isShowing());
		onEdt(() -> {
		}); // lets the action that opened the chooser finish
	}

	static void until(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			sleep(50);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static File temp(String name) {
		File f = new File(System.getProperty("java.io.tmpdir"), System.nanoTime() + "-" + name);
		f.deleteOnExit();
		return f;
	}
}
