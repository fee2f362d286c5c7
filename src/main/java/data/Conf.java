package data;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import main.Main;

/**
 * handles all configuration string that can be modifed
 *
 */
public class Conf {
	/** Configdata */
	private static TreeMap<String, Double> conf;
	/** labels e.t.c */
	private static TreeMap<String, String> conf_labels;

	/**
	 * loads the configuration from a file
	 * @param filename "title.ini"
	 */
	public static void load(String filename) {
		// Both maps are replaced before reading, so entries from an earlier load are dropped; if
		// reading fails partway, the maps keep only what was read so far.
		try {
			conf = new TreeMap<>();
			conf_labels = new TreeMap<>();
			String zeile;
			BufferedReader br = new BufferedReader(new FileReader(filename));
			while ((zeile = br.readLine()) != null) {
				// Label lines have the form "lbl:key:text". The key is trimmed, and the text is
				// kept as is, including any further colons. For example "lbl:Main_ok: OK" gives
				// key "Main_ok" and text " OK". A label line without a second ':' makes substring
				// throw, and that exception is not caught here.
				if (zeile.startsWith("lbl:")) {
					zeile = zeile.substring("lbl:".length());
					int pos = zeile.indexOf(':');
					String key = zeile.substring(0, pos).trim();
					String val = zeile.substring(pos + 1);
					conf_labels.put(key, val);
				} else {
					// Value lines have the form "key#number", and the key is not trimmed. Lines
					// without '#', such as blank lines, are skipped. For example "Const_Z1#0.5"
					// stores 0.5 under "Const_Z1"; "Const_Z1#" has no number and is corrupt.
					if (zeile.contains("#")) {
						conf.put(zeile.split("#")[0], Double.parseDouble(zeile
								.split("#", -1)[1]));
					}
				}
			}
			br.close();
		} catch (IOException e) {
			Main.error("File 'data/default.ini' does not exist", e);
		} catch (NumberFormatException e) {
			Main.error("File 'data/default.ini' is corrupt", e);
		}
	}

	/**
	 * prompts the user for a filename (for the currently set configuration
	 */
	public static void save() {

		JFileChooser fc = new JFileChooser();

		fc.setFileFilter(new FileNameExtensionFilter("Configuration Files",
				"ini"));
		fc.setSelectedFile(new File("default.ini"));
		fc.setCurrentDirectory(Main.GetDataDir()); // load at data dir

		if (fc.showSaveDialog(Main.frameMain) == JFileChooser.APPROVE_OPTION) {
			save(fc.getSelectedFile().getAbsolutePath());
		}
	}

	/**
	 * saves the current configuration to a specified file
	 * @param filename "title.ini"
	 */
	public static void save(String filename) {
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(filename))) {
			Iterator<String> it_conf = conf.keySet().iterator();
			Iterator<String> it_lbls = conf_labels.keySet().iterator();
			String fl_prev = "";

			// TreeMap iterates keys in sorted order, so keys sharing a first letter are adjacent
			// and each group is preceded by a blank line. Load skips blank lines, so the file
			// still reads back. A key must be at least one character long for substring(0, 1).
			while (it_conf.hasNext()) {
				String key = it_conf.next();
				if (!key.substring(0, 1).equals(fl_prev)) {
					bw.newLine();
					fl_prev = key.substring(0, 1);
				}
				// Values are written with Double.toString, so 3 is written as "3.0"; load parses
				// both forms.
				bw.write(key + "#" + conf.get(key));
				bw.newLine();
			}
			bw.newLine();
			fl_prev = "";
			while (it_lbls.hasNext()) {
				String key = it_lbls.next();
				if (!key.substring(0, 1).equals(fl_prev)) {
					bw.newLine();
					fl_prev = key.substring(0, 1);
				}
				// Written in the same "lbl:key:text" form that load parses.
				bw.write("lbl:" + key + ":" + conf_labels.get(key));
				bw.newLine();
			}

			bw.flush();
			bw.close();
		} catch (IOException e) {
			Main.error("An error has ocurred", e);
		}

	}

	/**
	 * Returns the requested String or the key itself when key is not found in
	 * file
	 */
	public static String lbl(String key) {
		String value = conf_labels.get(key);
		// An empty text counts as missing, so the key itself is shown instead.
		if (value == null || value.equals("")) {
			Main.log.finer("No String at  lbl:" + key + ":text ");
			return key;
		} else {
			return value;
		}
	}

	/**
	 * Returns the requested String or the key itself when key is not found in
	 * file
	 */
	public static String lbl(Object src, String key) {
		// The key is prefixed with the caller's simple class name: a class Foo asking for "ok"
		// looks up "Foo_ok".
		return lbl(src.getClass().getSimpleName() + "_" + key);
	}

	/**
	 * Return the Requested value
	 * 
	 * @param name
	 * @return
	 */
	public static double getConfigValue(String name) {
		Double value = conf.get(name);
		if (value == null) {
			// If Main.error returns, unboxing the null value on the next line throws
			// NullPointerException.
			Main.error("File 'data/default.ini' is corrupt. Reading Property '"
					+ name + "' failed", null);
		}
		return value.doubleValue();
	}

	/**
	 * Return the Requested value
	 * 
	 * @param name
	 * @return
	 */
	public static int getConfigValueInt(String name) {
		// The cast truncates toward zero: 2.9 gives 2, and -2.9 gives -2.
		return (int) Conf.getConfigValue(name);
	}

	/**
	 * replaces a config-value with a new one and writes it to the configuration
	 * 
	 * @param name
	 * @param value
	 */
	public static void setConfigValue(String name, double value) {
		// Unknown names are still added; they only produce a warning. Changes stay in memory until
		// save is called.
		Object test = conf.remove(name);
		if (test == null) {
			Main.log.warning("NonExistent ConfigValue Set: '" + name + "'");
		}
		conf.put(name, value);
	}

	/**
	 * replaces a config-value with a new one and writes it to the configuration
	 * 
	 * @param name
	 * @param value
	 */
	public static void setConfigValueInt(String name, int value) {
		Object test = conf.remove(name);
		if (test == null) {
			Main.log.warning("NonExistent ConfigValue Set: '" + name + "'");
		}
		// The int is stored as a double, so 3 becomes 3.0.
		conf.put(name, (double) value);
	}

}
