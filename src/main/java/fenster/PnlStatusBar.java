/*
 * Shows device status as a row of small plain labels, one per slot indexed by the int constants.
 * showStatus copies entries from the status map into their slots with a prefix, set writes one
 * slot, and clear empties every slot; the latter two then refresh the panel.
 */
package fenster;

import data.StatusData;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Eine Leiste, die die Daten über den Zustand des Geräts anzeigt.
 */
public class PnlStatusBar extends JPanel
{
	/**
	 * Zeigt die Statuswerte des Geräts an.
	 */
	public void showStatus(StatusData status) {
		set(status.status.get("volt l"), "Lamp:", LAMPVOLT);
		set(status.status.get("volt b"), "Board:", BOARDVOLT);
		set(status.status.get("temp"), "Temp:", TEMP);
		set(status.status.get("ref"), "Ref:", REF_OK);
		set(status.status.get("rtim"), "Ref:", REF_TIM);
		set(status.status.get("upt"), "Uptime:", UPTIME);
		set(status.status.get("err"), "Error:", LSTERROR);
		set(status.status.get("bst"), "H:", BS);
	}
	
	/**
	 * Slot indices into strings; the labels are added in index order, so this also fixes their
	 * left-to-right order.
	 */
	public final int CONN = 0;
	public final int BS = 1;
	public final int UPTIME = 2;
	public final int LAMPVOLT = 3;
	public final int BOARDVOLT = 4;
	public final int TEMP = 5;
	public final int REF_OK = 6;
	public final int REF_TIM = 7;
	public final int LSTERROR = 8;
	public final int BRIGHTNESS = 9;
	public final int FILTERSET = 10;
	public final int SERIALNR = 11;
	
	/**
	 * Must be greater than every slot index above, or set() on that index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final int NUM_LABELS = 12;
	
	JLabel[] strings;
	
	public PnlStatusBar() {
		setLayout(new FlowLayout(FlowLayout.LEFT, 10, 0));
		setBorder(BorderFactory.createEtchedBorder());
		// Fixes the bar height at 24 px; the width is left to the surrounding layout.
		setMinimumSize(new Dimension(100, 24));
		setPreferredSize(new Dimension(100, 24));
		setSize(new Dimension(100, 24));
		
		strings = new JLabel[NUM_LABELS];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = new JLabel();
			// The two derives apply plain style first and then a 10 pt size to the same label.
			strings[i].setFont(strings[i].getFont().deriveFont(Font.PLAIN));
			strings[i].setFont(strings[i].getFont().deriveFont(10.f));
			this.add(strings[i]);
		}
	}
	
	/**
	 * The text is lbl directly followed by str with no space, e.g. "Lamp:" and "12.1" give
	 * "Lamp:12.1"; string concatenation turns a null str into "null".
	 */
	public void set(String str, String lbl, int pos) {
		strings[pos].setText(lbl + str);
		updateUI();
		repaint();
	}
	
	public void clear() {
		for (JLabel string : strings) {
			string.setText("");
		}
		updateUI();
		repaint();
	}
}
