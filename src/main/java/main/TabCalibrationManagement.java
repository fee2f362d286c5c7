/*
 * Builds the calibration tab as a split pane: the left half lists the calibrations Channel offers
 * and has buttons to load factory or custom libraries and to edit, clear or save custom entries,
 * while the right half shows the chosen calibrations, which can be reordered, renamed, saved to or
 * loaded from a tab-separated text file, and uploaded. Every list and button is a static field
 * assigned inside Create, and the handlers reach each other through these fields, so Create must
 * run before any of them fires. Each change to the available list's selection is passed to
 * Channel.selection(int[]). The selected list displays the model returned by Channel.selection(),
 * and its listeners keep the buttons enabled or disabled to match.
 */
package main;

import data.Word;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Stack;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import objects.Channel;

public class TabCalibrationManagement {

	/**
	 * Upper limit on the number of entries in the selected list, checked before an entry is added.
	 * With 31 selected, a click adds one (31 + 1 = 32, allowed); with 32 selected, a further click
	 * is refused.
	 */
	private final static int CAL_MAX = 32;
	/**
	 * The index most recently added through the available list's selection model, or -1 after an
	 * entry was toggled off. The available list's selection listener uses it to enable Edit.
	 */
	private static int selectionListlastSelectedIndex = -1;

	/**
	 * Both lists are reassigned on every Create call, so the handlers always act on the most
	 * recently built pair.
	 */
	private static JList<String> lstCalibrationsAvailable, lstCalibrationsSelected;
	private static JButton
	btnLoadFactoryCalib,   btnLoadCustomCalib,      // available
	btnCalibEdit,          btnCalibRemove,          // available
	btnCalibCustomListSave,                         // available
	btnSelectionMoveUp,    btnSelectionMoveDown,    // selection
	btnSelectionRename,    btnSelectionSave,        // selection
	btnSelectionLoad,      btnSelectionUpload;      // selection

	/**
	 * Builds, wires and returns the tab's root pane. The available list's selection model reads
	 * lstCalibrationsSelected, which is created further down; this only works because that model
	 * is consulted on a click, never during construction.
	 */
	public static JSplitPane Create() {

		// Initialize buttons
		btnLoadFactoryCalib    = new JButton(Word.word("load_fact_lib"));
		btnLoadCustomCalib     = new JButton(Word.word("load_custom_lib"));
		btnCalibEdit           = new JButton(Word.word("edit"));
		btnCalibRemove         = new JButton(Word.word("clear_cali"));
		btnCalibCustomListSave = new JButton(Word.word("save_custom_cali"));
		btnSelectionSave       = new JButton(Word.word("save"));
		btnSelectionLoad       = new JButton(Word.word("load"));
		btnSelectionMoveUp     = new JButton(Word.word("up"));
		btnSelectionMoveDown   = new JButton(Word.word("down"));
		btnSelectionRename     = new JButton(Word.word("rename"));
		btnSelectionUpload     = new JButton(Word.word("upload_selection"));

		// Calibration panel ************************************************************************************************************************************************************************************
		JPanel pnlLoadCalibration = new JPanel();

		// Available Libraries
		btnLoadFactoryCalib.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clearing first sends an empty index array to Channel.selection through the
				// selection listener before the factory library is loaded.
				lstCalibrationsAvailable.clearSelection();
				Channel.loadFactoyCalib();
			}
		});
		btnLoadCustomCalib.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Channel.loadCustomCalib();
			}
		});
		pnlLoadCalibration.add(btnLoadFactoryCalib);
		pnlLoadCalibration.add(btnLoadCustomCalib);

		// calibrations list
		lstCalibrationsAvailable = new JList<String>(Channel.options());
		// A 1-pixel gray outline around 6 pixels of padding drawn in the list's own background
		// colour.
		lstCalibrationsAvailable.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY, 1), BorderFactory.createLineBorder(lstCalibrationsAvailable.getBackground(), 6)));
		// clicking toggles an entry; adding is refused once the selection would exceed CAL_MAX
		lstCalibrationsAvailable.setSelectionModel(new DefaultListSelectionModel() {
			// JList calls this on a plain click. Calling super here turns a click into a toggle: a
			// selected index is removed, and an unselected one is added only if there is room.
			// When the add is refused, super is never called, so no selection event fires and
			// nothing changes.
			public void setSelectionInterval(int index0, int index1) {
				// The index is set before the change, whose listener reads it.
				if(super.isSelectedIndex(index0)) {
					selectionListlastSelectedIndex = -1;
					super.removeSelectionInterval(index0, index1);
				} else if ((lstCalibrationsSelected.getModel().getSize() + (index1 - index0 + 1)) <= CAL_MAX) {
					selectionListlastSelectedIndex = index0;
					super.addSelectionInterval(index0, index1);
				}
			}
		});
		// A single JTextField is reused to paint every cell. Its three borders are computed once
		// from the colours of the list given to the constructor. The selected list also gets an
		// instance built from the available list, so both lists use the available list's font and
		// colours.
		class TabCellRenderer extends JTextField implements ListCellRenderer<String> {
			private final Border selectedBorder; // the border when focus
			private final Border whiteBorder;
			private final Border nonFocusBorder; // the border when no focus

			public TabCellRenderer(JList<String> list) {
				setFont(list.getFont());
				whiteBorder    = BorderFactory.createLineBorder(list.getBackground());
				nonFocusBorder = BorderFactory.createLineBorder(list.getSelectionBackground());
				selectedBorder = BorderFactory.createLineBorder(list.getSelectionBackground().darker());
			}
			@Override
			public Component getListCellRendererComponent(JList<? extends String> list, String value, int index, boolean isSelected, boolean cellHasFocus) {
				setText(value);

				if (isSelected) {
					setBackground(list.getSelectionBackground());
					setForeground(list.getSelectionForeground());
					if (cellHasFocus) {
						setBorder(selectedBorder);          // selected has focus
					} else {
						setBorder(nonFocusBorder);          // selected w/o focus
					}
				} else {
					// Each of the three cases uses a 1-pixel line border, so a cell keeps its size
					// when it is selected or loses focus; only the colour changes.
					setBorder(whiteBorder);
					setBackground(list.getBackground());
					setForeground(list.getForeground());
				}
				return this;
			}
		}
		lstCalibrationsAvailable.setCellRenderer(new TabCellRenderer(lstCalibrationsAvailable));

		// Available Calibrations
		JPanel pnlCalibAvailable = new JPanel();
		pnlCalibAvailable.setLayout(new BoxLayout(pnlCalibAvailable , BoxLayout.Y_AXIS));
		pnlCalibAvailable.add(Main.wrapWithPanel(lstCalibrationsAvailable));

		btnCalibEdit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Channel.edit returns either -1 or an index to deselect. removeSelectionInterval
				// is not overridden, so it removes that index directly instead of toggling it.
				int i = Channel.edit(lstCalibrationsAvailable.getSelectedIndices());
				if (i != -1) {
					lstCalibrationsAvailable.removeSelectionInterval(i, i);
				}
			}
		});
		btnCalibRemove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clears the custom data for every selected index and then drops the whole
				// selection, which in turn disables Edit and Remove through the selection
				// listener.
				Channel.clearCustom(lstCalibrationsAvailable.getSelectedIndices());
				lstCalibrationsAvailable.clearSelection();
			}
		});
		pnlCalibAvailable.add(Main.wrapWithPanel(btnCalibEdit, btnCalibRemove));

		btnCalibCustomListSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Channel.saveCustomCalibList();
			}
		});
		pnlCalibAvailable.add(Main.wrapWithPanel(btnCalibCustomListSave));

		JSplitPane left = new JSplitPane(JSplitPane.VERTICAL_SPLIT, pnlLoadCalibration, new JScrollPane(pnlCalibAvailable));
		left.setDividerSize(0); // non-draggable

		// Selection panel ************************************************************************************************************************************************************************************
		// Memory
		JPanel selectionMemory = new JPanel();
		selectionMemory.add(new JLabel(Word.word("selection")));
		btnSelectionSave.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The chooser opens in the program's data directory and shows only .txt files.
				JFileChooser fc = new JFileChooser();
				fc.setFileFilter(new FileNameExtensionFilter("Text Files", "txt"));
				fc.setCurrentDirectory(Main.GetDataDir());
				if (fc.showSaveDialog(Main.frameMain) == JFileChooser.APPROVE_OPTION) {

					String path = fc.getSelectedFile().getAbsolutePath();
					// The check is case-sensitive: "set1" becomes "set1.txt", and "set1.TXT"
					// becomes "set1.TXT.txt".
					if (!path.endsWith(".txt")) {
						path = path + ".txt";
					}
					Channel.store(path);
				}
			}
		});
		selectionMemory.add(btnSelectionSave);
		btnSelectionLoad.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser();
				fc.setFileFilter(new FileNameExtensionFilter("Text Files", "txt"));
				fc.setCurrentDirectory(Main.GetDataDir());
				if (fc.showOpenDialog(Main.frameMain) == JFileChooser.APPROVE_OPTION) {

					String path = fc.getSelectedFile().getAbsolutePath();

					// The Stack serves only as an ordered list; elementAt reads it from the
					// bottom, so the entries are applied in file order.
					Stack<String[]> calis = new Stack<String[]>();

					try {
						BufferedReader r = new BufferedReader(new FileReader(path));
						String line;
						while ((line = r.readLine()) != null) {
							String[] cali = line.split("\t");
							// A line is kept only if it splits into exactly two tab-separated
							// fields, read as an ID and a display name. Blank lines and lines with
							// extra tabs are skipped.
							if (cali.length == 2) {
								calis.push(cali);
							}
						}
						r.close();
					} catch (Exception ex) {
						// On a read error the message is shown, and any lines already read are
						// still applied below.
						Main.error(Word.word("error_message_file_read_error"), ex);
					}

					// Starting from an empty selection lets each match become the last entry of
					// the selected list, which the rename below relies on.
					lstCalibrationsAvailable.clearSelection();
					String missingIDs = "";

					for (int i = 0 ; i < calis.size() ; i++) {

						String[] cali = calis.elementAt(i);
						boolean exists = false;
						// A linear scan that compares the text before the first tab of each
						// available entry with the ID; the first match wins.
						for (int j = 0 ; j < lstCalibrationsAvailable.getModel().getSize() ; j++) {
							if(lstCalibrationsAvailable.getModel().getElementAt(j).split("\t")[0].equals(cali[0])) {
								lstCalibrationsAvailable.setSelectedIndex(j);
								exists = true;
								break;
							}
						}

						if (exists) {
							// The entry just selected is the last one of the selection.
							Channel.rename(lstCalibrationsSelected.getModel().getSize() - 1, cali[1]);
						} else {
							// Each unmatched ID is added on its own line, and one dialog lists
							// them all after the loop.
							missingIDs += cali[0] + "\n";
						}
					}
					if (!"".equals(missingIDs)) {
						JOptionPane.showMessageDialog(Main.frameMain, missingIDs + "was/were not found");
					}
				}
			}
		});
		selectionMemory.add(btnSelectionLoad);

		// Selection
		lstCalibrationsSelected = new JList<String>(Channel.selection());
		// Single selection means Up, Down and Rename each act on exactly one index.
		lstCalibrationsSelected.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lstCalibrationsSelected.setCellRenderer(new TabCellRenderer(lstCalibrationsAvailable));
		lstCalibrationsSelected.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY, 1), BorderFactory.createLineBorder(lstCalibrationsSelected.getBackground(), 6)));

		JPanel selection = new JPanel();
		selection.setLayout(new BoxLayout(selection, BoxLayout.Y_AXIS));

		// An empty label that serves only as a vertical spacer above the buttons.
		selection.add(Main.wrapWithPanel(new JLabel("")));
		// Selection deck *********************************************************************************************************************************************************************************************

		JPanel selectionButtons = new JPanel();
		btnSelectionMoveUp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(lstCalibrationsSelected.getSelectedIndices().length == 0) {
					return;
				}
				int s = lstCalibrationsSelected.getSelectedIndex();
				// The first entry cannot move up. For any other entry, the highlight moves to s -
				// 1 before Channel.up(s), so it follows the moved entry; for example s = 3
				// highlights 2.
				if (s == 0) {
					return;
				}
				lstCalibrationsSelected.setSelectedIndex(s - 1);
				Channel.up(s);
			}
		});
		selectionButtons.add(btnSelectionMoveUp);
		btnSelectionMoveDown.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(lstCalibrationsSelected.getSelectedIndices().length == 0) {
					return;
				}
				int s = lstCalibrationsSelected.getSelectedIndex();

				// The last entry cannot move down. With 5 entries, s = 4 returns here; s = 2
				// highlights 3 and calls Channel.down(2).
				if (s >= lstCalibrationsSelected.getModel().getSize() - 1) {
					return;
				}
				lstCalibrationsSelected.setSelectedIndex(s + 1);
				Channel.down(s);
			}
		});
		selectionButtons.add(btnSelectionMoveDown);
		btnSelectionRename.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(lstCalibrationsSelected.getSelectedIndices().length == 0) {
					return;
				}
				int s = lstCalibrationsSelected.getSelectedIndex();
				// The one-argument Channel.rename, unlike the two-argument call in the load
				// handler, receives no name from this class.
				Channel.rename(s);
			}
		});
		selectionButtons.add(btnSelectionRename);
		selection.add(selectionButtons);

		selection.add(Main.wrapp(lstCalibrationsSelected));
		btnSelectionUpload.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// The upload runs off the event thread so the window stays responsive. The
				// clearing and refresh after a successful upload go back to the event thread.
				new Thread(new Runnable() {
					public void run() {
						// Selection is cleared and the window refreshed only when
						// uploadCalibrations returns true. On false, the lists stay as they were.
						if (Channel.uploadCalibrations()) {
							SwingUtilities.invokeLater(() -> {
								lstCalibrationsAvailable.clearSelection();
								Main.refresh();
							});
						}
					}
				}).start();
			}
		});
		selection.add(Main.wrapp(btnSelectionUpload));

		JSplitPane right = new JSplitPane(JSplitPane.VERTICAL_SPLIT, selectionMemory, new JScrollPane(selection));
		right.setDividerSize(0); // non-draggable

		JSplitPane p = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
		// Unlike the two inner panes, this divider can be dragged, and it is 2 pixels wide.
		p.setDividerSize(2);

		// Event handlers ************************************************************************************************************************************************************************************

		lstCalibrationsAvailable.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// The full index array is forwarded on every change, including the intermediate
				// events that a toggle or clearSelection produces. Edit depends on the index last
				// added, so after a toggle-off it is checked with -1.
				Channel.selection(lstCalibrationsAvailable.getSelectedIndices());
				btnCalibEdit.setEnabled(Channel.isEditable(selectionListlastSelectedIndex));
				btnCalibRemove.setEnabled(!lstCalibrationsAvailable.isSelectionEmpty());
				// Enabled by the number of custom calibrations, here and in the data listener below.
				btnCalibCustomListSave.setEnabled(Channel.getCustomCount() > 0);
			}
		});
		// Only contentsChanged is handled; additions and removals from the model do not update the
		// Save button.
		lstCalibrationsAvailable.getModel().addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) {}
			public void intervalRemoved(ListDataEvent e) {}
			public void contentsChanged(ListDataEvent e) {
				btnCalibCustomListSave.setEnabled(Channel.getCustomCount() > 0);
			}
		});

		lstCalibrationsSelected.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {

				System.out.println("\nselection changed: " + lstCalibrationsSelected.getSelectedIndex());

				// When nothing is selected, idx is -1 and all three buttons are disabled. With
				// size 3 and idx 2, Down is off and Up is on; with size 1 both are off.
				int size = lstCalibrationsSelected.getModel().getSize();
				int idx = lstCalibrationsSelected.getSelectedIndex();
				System.out.println("index: " + idx);
				System.out.println("size : " + size);

				if (idx < size && idx >= 0) {
					System.out.println("selection valid");
					btnSelectionMoveDown.setEnabled((idx < (size - 1)) && (size > 1));
					btnSelectionMoveUp.setEnabled((idx !=  0) && (size > 1));
					btnSelectionRename.setEnabled(true);
				} else {
					btnSelectionRename.setEnabled(false);
					btnSelectionMoveUp.setEnabled(false);
					btnSelectionMoveDown.setEnabled(false);
				}
			}});
		lstCalibrationsSelected.getModel().addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) {}
			public void intervalRemoved(ListDataEvent e) {}
			// Runs when the selection's contents change. The idx read before any clearing is
			// reused further down, so a now out-of-range index (for example idx 3 after the size
			// drops to 2) first clears the selection and then falls into the final else branch.
			public void contentsChanged(ListDataEvent e) {

				// check the current selection
				System.out.println("\ncontents changed");

				int size = lstCalibrationsSelected.getModel().getSize();
				int idx = lstCalibrationsSelected.getSelectedIndex();

				System.out.println("size     : " + size);
				System.out.println("selection: " + idx);

				if (idx >= size || idx < 0) {
					System.out.println("clearSelection");
					lstCalibrationsSelected.clearSelection();
					btnSelectionMoveDown.setEnabled(false);
					btnSelectionMoveUp.setEnabled(false);
					btnSelectionRename.setEnabled(false);
				}

				// some cases following number of selection
				if (size > 0) {
					btnSelectionSave.setEnabled(true);
					btnSelectionUpload.setEnabled(true);

				} else {
					System.out.println("clearSelection");
					lstCalibrationsSelected.clearSelection();

					btnSelectionSave.setEnabled(false);
					btnSelectionUpload.setEnabled(false);

				}
				// up and down buttons (there are some selection)

				if (idx < size && idx >= 0) {
					System.out.println("selection valid");
					btnSelectionMoveDown.setEnabled((idx < (size - 1)) && (size > 1));
					btnSelectionMoveUp.setEnabled((idx !=  0) && (size > 1));
					btnSelectionRename.setEnabled(true);
				} else {
					btnSelectionRename.setEnabled(false);
					btnSelectionMoveUp.setEnabled(false);
					btnSelectionMoveDown.setEnabled(false);
				}
			}});

		// These initial states are set after all listeners are registered, so the tab starts with
		// only the load buttons enabled, whatever events fired while it was being built.
		btnLoadFactoryCalib.setEnabled(true);
		btnLoadCustomCalib.setEnabled(true);
		btnCalibEdit.setEnabled(false);
		btnCalibRemove.setEnabled(false);
		btnCalibCustomListSave.setEnabled(false);
		btnSelectionLoad.setEnabled(true);
		btnSelectionSave.setEnabled(false);
		btnSelectionMoveUp.setEnabled(false);
		btnSelectionMoveDown.setEnabled(false);
		btnSelectionRename.setEnabled(false);
		btnSelectionUpload.setEnabled(false);

		return p;
	}
}
