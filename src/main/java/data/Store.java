package data;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Stack;

import main.Main;

import objects.Measure;

/**
 * Helper class to store data on drive
 * 
 */
public class Store {
	/**
	 * moves the stack given by @param tbl to file
	 * 
	 * @param tbl
	 *          Stack to move to file
	 * @param filename_prefix
	 *          prefix (e.g. 'A')
	 * @param emulsion
	 *          writes the emulsion CSV format if true
	 */
	public static void rotateTableData(Stack<Measure> tbl,
			String filename_prefix, boolean emulsion) {
		// Rotation happens only when data_rotate_enabled is exactly 1 after truncation to int.
		if (Conf.getConfigValueInt("data_rotate_enabled") != 1)
			return;
		// subList(0, n) holds the earliest pushed entries. The stack must hold at least
		// data_rotate_cnt entries, or subList throws. The entries are cleared only once they are
		// written; if writing failed they stay in the table.
		if (store(tbl.subList(0, Conf.getConfigValueInt("data_rotate_cnt")),
				filename_prefix, emulsion))
			tbl.subList(0, Conf.getConfigValueInt("data_rotate_cnt")).clear();
	}

	/**
	 * stores the Stack to a file wirh the default naming method
	 * 
	 * @param lst
	 * @param filename_prefix
	 * @param emulsion
	 * @return false if the file could not be written
	 */
	public static boolean store(List<Measure> lst, String filename_prefix,
			boolean emulsion) {
		String filename;
		String storedir = Main.GetDataDirPath();
		int index;
		storedir += File.separatorChar + "autosave";
		// Names take the form <prefix>yyyyMMdd_HHmm_<index>.csv. The index starts at 0 and counts
		// up to the first unused name, so saves within the same minute do not overwrite each
		// other.
		filename = new SimpleDateFormat("yyyyMMdd_HHmm")
				.format(Calendar.getInstance().getTime());
		filename = storedir + File.separatorChar + filename_prefix + filename;
		index = 0;
		while (new File(filename + "_" + index + ".csv").exists())
			index++;
		String[] header;
		if (emulsion)
			header = Measure.getEmulsionCSVHeader();
		else
			header = Measure.titles;
		filename += "_" + index + ".csv";
		// FileWriter does not create directories, so the autosave directory must already exist.
		// Any failure is printed to stderr and returns false.
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(filename))) {
			if (Conf.getConfigValueInt("csv_write_header") > 0) {
				bw.write(header[0]);
				for (int i = 1; i < header.length; i++)
					bw.write("; " + header[i]);
				bw.newLine();
			}

			for (Measure m : lst)
				if (emulsion)
					bw.write(m.toEmulsionCSV() + "\n");
				else
					bw.write(m.toCSV() + "\n");

			bw.flush();
			bw.close();

		} catch (Exception e) {
			System.err.println("e: " + e);
			return false;
		}
		return true;
	}
}
