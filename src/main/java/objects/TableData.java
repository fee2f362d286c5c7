package objects;

import data.Conf;
import data.Store;

import fenster.Kurve;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Stack;

import javax.swing.table.AbstractTableModel;

import komm.MeasureListener;

import main.Main;
import main.TabData;

/**
 * Table Data Model to hold a vector of measures for mass measurements
 */
public class TableData extends AbstractTableModel implements
		MeasureListener {

	/**
	 * maximal number of columns
	 */
	public static final int COL_MAX = 10;

	/**
	 * data objects
	 */
	public Stack<Measure> data;

	/**
	 * indices of active columns
	 */
	public final boolean[] activeColumns;

	/**
	 * holds last channel for new measure trigger
	 */
	private String lastChannel = "";

	/**
	 * Constructor
	 * 
	 */
	public TableData() {
		data = new Stack<>();

		int act = Conf.getConfigValueInt("colActive");

		activeColumns = new boolean[COL_MAX];
		for (int i = 0; i < activeColumns.length; i++) {
			// Bit i of the stored mask switches column i on; for example, colActive 5 (binary 101)
			// shows columns 0 and 2.
			activeColumns[i] = ((act >> i) % 2) == 1;
		}

		// Registered last, so measures can only arrive once the row stack and column flags exist.
		Main.APP_DEVICE.addMeasureListener(this);
	}

	/**
	 * Obtain index from colIndex (active only index) to total index, including
	 * non-active vars
	 * 
	 * @param index
	 * @return total index, or -1 if index is out of range
	 */
	public int index(int index) {
		if (index >= getColumnCount()) return -1; // invalid

		int i;
		// Skips hidden columns and counts down visible ones, stopping at the index-th visible one;
		// with flags F,T,F,T, index 1 gives 3.
		for (i = 0; (index > 0 || !activeColumns[i]); i++) {
			if (activeColumns[i]) index--;
		}
		return i;
	}

	/**
	 * Always String class.
	 */
	@Override
	public Class<String> getColumnClass(int index) {
		return String.class;
	}

	/**
	 * Number of columns returned
	 */
	@Override
	public int getColumnCount() {
		int c = 0;
		for (boolean isActive : activeColumns) {
			if (isActive) c++;
		}
		return c;
	}

	/**
	 * Number of rows returned
	 */
	@Override
	public int getRowCount() {
		return data.size();
	}

	/**
	 * look for column name
	 */
	@Override
	public String getColumnName(int index) {
		return Measure.titles[index(index)];
	}

	/**
	 * return true if column is editable
	 */
	@Override
	public boolean isCellEditable(int rowIndex, int colIndex) {
		// Only total column 8, the user comment, may be edited, because setValueAt writes any
		// edit into commentUser whatever the column.
		return index(colIndex) == 8;
	}

	/**
	 * retrieve string value of column
	 */
	@Override
	public Object getValueAt(int rowIndex, int colIndex) {
		return data.elementAt(rowIndex).get(index(colIndex), Main.NACHKOMMASTELLEN);
	}

	/**
	 * write edits to master data object
	 */
	@Override
	public void setValueAt(Object v, int rowIndex, int colIndex) {
		data.elementAt(rowIndex).commentUser = (String) v;
	}

	/**
	 * set indicator for activated cols
	 * 
	 * @param index
	 *            total index when activating, visible index when deactivating
	 * @param newstate
	 */
	public void setActivated(int index, boolean newstate) {
		// Hiding needs at least two visible columns, so the last visible column can never be
		// hidden.
		if ((newstate) || (getColumnCount() >= 2)) {
			activeColumns[newstate ? index : index(index)] = newstate;

			// save config value as bit mask of active columns
			int summe = 0;
			for (int i = 0; i < activeColumns.length; i++) {
				// Rebuilds the mask the constructor reads; columns 0 and 3 give 1 + 8 = 9.
				if (activeColumns[i]) summe += Math.pow(2, i);
			}
			Conf.setConfigValue("colActive", summe);

			TabData.renderHiddenColButtons(true);
		}
	}

	/**
	 * Create diagram from data
	 */
	public void kurve() {
		Kurve.open();
		for (Measure m : data) {
			Kurve.add(m);
		}
	}

	/**
	 * wipe all tables
	 */
	public void clear() {
		data.clear();
		fireTableDataChanged();
	}

	/**
	 * store data to CSV-file
	 * 
	 * @param path
	 */
	public void store(String path) {
		String header = "";
		if (Conf.getConfigValueInt("csv_write_header") > 0) {
			// The header lists only visible columns, joined by "; ", while data rows use ";".
			for (int i = 0; i < getColumnCount(); i++)
				header += getColumnName(i) +
						(i + 1 < getColumnCount() ? "; " : "");
		}

		try (BufferedWriter w = new BufferedWriter(new FileWriter(path))) {

			// write header only if set
			if (Conf.getConfigValueInt("csv_write_header") > 0) {
				w.write(header);
				w.newLine();
			}

			// write data
			for (Measure m : data) {
				// Relies on at least one visible column, which setActivated keeps. Cells follow
				// the visible column order.
				String s = m.get(index(0));
				for (int i = 1; i < getColumnCount(); i++) {
					s += ";" + m.get(index(i));
				}
				w.write(s);
				w.newLine();
			}

			w.close();
		} catch (Exception e) {
			main.Main.error("Data storing problem", e);
		}
	}

	/**
	 * Called when measure is received from device
	 * 
	 * @param m
	 */
	@Override
	public void receive_measure(Measure m) {
		// The first measure sets the channel, so no separator row goes in ahead of it.
		if (lastChannel.equals("")) lastChannel = m.channel;

		/*
		 * put in empty measure on channel switch
		 */
		if (!lastChannel.equals(m.channel)) {
			main.Main.log.finer("Channel changed");
			lastChannel = m.channel;
			// An empty row marks each channel switch and is pushed before the new channel's first
			// measure.
			data.push(Measure.createEmptyMeasure());
		}

		/*
		 * Save measure object to array
		 */
		data.push(m);

		/* Reduce data size if exceeds set value */
		if (data.size() > Conf.getConfigValueInt("data_rotate_at")) {
			// Rotation runs only when the row count is above data_rotate_at, not when it is equal.
			Store.rotateTableData(data, "messungen_", false);
		}

		/* update display components */
		TabData.SetBigDisplayValue(m.value);
		TabData.renderHiddenColButtons(false);
	}
}
