package data;

import java.util.HashMap;
import java.util.Map;

import main.Main;

/**
 * stores device status
 * 
 * 
 */
public class StatusData {
	/** data storage */
	public Map<String, String> status;

	/** constructor */
	public StatusData() {
		status = new HashMap<String, String>();
	}

	/**
	 * constant status Strings
	 * <br>
	 * names of the semicolon separated fields of a status line, in order
	 */
	public static String[] st_names = { "ad l", "ad b", "volt l", "volt b",
			"m-set", "m-ist", "m-soll", "m-hz", "temp", "bst", "upt", "vrb",
			"pcm", "pcmv", " dev", "bl", "err", "ref", "rcnt", "rokc", "rtim",
			"lwait", "lwarm", "lmplo", "lmphi", "brdlo", "brdhi", "tmplo",
			"tmphi", "ad_main", "volt_main", };

	/**
	 * Extract the status String
	 * 
	 * @param line
	 * @return
	 */
	public static StatusData extract(String line) {
		// Every occurrence of "status:" is removed, not only the prefix.
		if (!line.trim().startsWith("status:"))
			return null; // not a status string
		line = line.replace("status:", "");

		StatusData s = new StatusData();
		// split drops trailing empty fields. Exactly st_names.length fields (31) must remain, or
		// the line is rejected.
		String[] elements = line.split(";");
		if (elements.length != st_names.length) {
			Main.log.finest("no status data to extract");
			return null;
		}
		for (int i = 0; i < elements.length; i++) {
			String element = elements[i].trim();
			// Names are trimmed, so " dev" is stored as "dev".
			String name = st_names[i].trim();
			Main.log.finest("st  " + String.format("%8s", name) + ": " + element);
			s.status.put(name, element);
		}
		return s;

	}
}
