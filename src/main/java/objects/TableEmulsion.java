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
import main.TabEmulsion;

public class TableEmulsion extends AbstractTableModel
		implements MeasureListener {
	private static final String[] emulsionColumns;
	public Stack<Measure> emulsionData;
	private boolean[] activeColumns;
	private static final int COL_MAX;
	private String lastChannel = "";


	static {
		// Names and flag count come from the same header, so each header entry has exactly one
		// flag.
		emulsionColumns = Measure.getEmulsionCSVHeader();
		COL_MAX = Measure.getEmulsionCSVHeader().length;
	}

	public int getActualSize() {
		return 244;
	}

	/**
	 * @param index
	 *            total index when activating, visible index when deactivating
	 * @param activated
	 */
	public void setActivated(int index, boolean activated) {
		// The mapped index is used only when hiding; when showing, the argument is already a total
		// index.
		int i = index(index);
		if (activated || (getColumnCount() >= 2)) {
			// Unlike the mass table, this keeps no config mask and fires no structure event.
			activeColumns[activated ? index : i] = activated;
		}
	}

	/**
	 * Map index of visible columns to index of all columns
	 * 
	 * @param index
	 * @return total index, or -1 if index is out of range
	 */
	public int index(int index) {
		if (index >= getColumnCount()) { return -1; }

		int i = 0;
		// Same visible-to-total mapping as in TableData: hidden columns are skipped until the
		// index-th visible one.
		while ((0 < index) || (!activeColumns[i])) {
			if (activeColumns[i]) {
				index--;
			}
			i++;
		}
		return i;
	}

	/**
	 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
	 */
	@Override
	public java.lang.String getColumnName(int columnIndex) {
		return emulsionColumns[index(columnIndex)];
	}

	/**
	 * @see javax.swing.table.TableModel#getColumnCount()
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
	 * @param rowIndex
	 * @param columnIndex
	 * @return
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	@Override
	public java.lang.Object getValueAt(int rowIndex,
			int columnIndex) {
		int idx = index(columnIndex);
		String ev = "";
		try {
			Measure m = emulsionData.elementAt(rowIndex);
			// A failed lookup is logged at finer level and shows an empty cell.
			ev = m.getEmulsionValue(idx, Main.NACHKOMMASTELLEN);
		} catch (Exception e) {
			Main.log.finer(
					"Error getting Value from Measure #" + idx + ": " + e.toString());
		}
		return ev;
	}

	/**
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	@Override
	public int getRowCount() {
		return emulsionData.size();
	}

	public TableEmulsion() {
		emulsionData = new Stack<>();

		// All columns start visible; nothing is read from config.
		activeColumns = new boolean[COL_MAX];
		for (int i = 0; i < activeColumns.length; i++) {
			activeColumns[i] = true;
		}

	}

	public void kurve() {
		Kurve.open();
		for (Measure m : emulsionData) {
			Kurve.add(m);
		}
	}

	public void clear() {
		emulsionData.clear();
		fireTableDataChanged();
	}

	/**
	 * @param path
	 */
	public void store(String path) {
		String[] header = Measure.getEmulsionCSVHeader();

		try (BufferedWriter w = new BufferedWriter(new FileWriter(path))) {

			// write header only if set
			if (Conf.getConfigValueInt("csv_write_header") > 0) {
				w.write(header[0]);
				// Writes every name of the full header list, as each row holds every field.
				for (int i = 1; i < header.length; i++) {
					w.write("; " + header[i]);
				}
				w.newLine();
			}

			// write data
			for (Measure m : emulsionData) {
				// Each row is the measure's full emulsion CSV, whatever columns are visible.
				w.write(m.toEmulsionCSV());
				w.newLine();
			}

			w.close();
		} catch (Exception e) {
			Main.error("Data storing problem",e);
		}

	}

	/**
	 * @param measure
	 * @see komm.MeasureListener#receive_measure(Measure)
	 */
	@Override
	public void receive_measure(Measure measure) {
		// The first measure only sets the channel, so no separator row goes in ahead of it.
		if (lastChannel.equals(""))
			lastChannel = measure.channel;

		/*
		 * put in empty measure on channel switch
		 */
		if (!lastChannel.equals(measure.channel)) {
			lastChannel = measure.channel;
			emulsionData.push(Measure.createEmptyMeasure());
		}
		emulsionData.push(measure);
		if ((!emulsionData.empty()) && (TabEmulsion.btnEmulsionDataSave != null)) {
			TabEmulsion.btnEmulsionDataSave.setEnabled(true);
		}

		/*
		 * Reduce data size if exceeds set value
		 */
		if (emulsionData.size() > Conf.getConfigValueInt("data_rotate_at")) Store
				.rotateTableData(emulsionData, "emulsion_", true);

		Main.autoscroll = true;
		if (TabEmulsion.tblEmulsionMessungen != null) {
			// The view is refreshed after every measure, since the push does not notify it.
			TabEmulsion.tblEmulsionMessungen.fireTableDataChanged();
		}
		main.TabEmulsion.SetBigDisplayValues(measure.water, measure.eoil,
				measure.brightness);
	}

	/**
	 * Show only columns 1 and 2 when big display is on, all columns otherwise
	 * 
	 * @param big
	 */
	public void setBigDisplay(boolean big) {
		for (int i = 0; i < activeColumns.length; i++) {
			// Big display hides everything except columns 1 and 2, so the header needs at least
			// three entries.
			activeColumns[i] = !big;
		}
		activeColumns[1] = true;
		activeColumns[2] = true;
		// A structure event is needed so the table rebuilds its column set.
		fireTableStructureChanged();
	}
}
