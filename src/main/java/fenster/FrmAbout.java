/*
 * Shows a modal "about" dialog with product text, a log-level chooser and, in developer mode, a
 * viewer for Word.fallbacks. The constructor builds the layout and ends by making the dialog
 * visible, so callers only construct it, as showDialog does. Picking a level sets Main.log's level
 * and stores the chosen index in Conf. OK and the window close button both go through close, which
 * records the reason in the public closed field and disposes the window. The fallback viewer lists
 * the map in a table and can write it to a text file.
 */
package fenster;

import data.Conf;
import data.Word;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import main.Main;

@SuppressWarnings("serial")
public class FrmAbout extends JDialog implements ActionListener, ItemListener {
	/*
	 * Nutzungshinweis: Diese Klasse muss nicht extra Instanziiert werden!
	 * Es wird genutzt mit: FrmAbout.showDialog(frameMain, true);
	 */

	public static final int LF_CLOSED_NOT = 0;
	public static final int LF_CLOSED_CANCELLED = 1;
	public static final int LF_CLOSED_OK = 2;
	public static final int LF_CLOSED_APPLY = 3;
	/**
	 * Holds one of the LF_CLOSED_* codes and is readable after the constructor returns. Only OK
	 * and CANCELLED are set by this class.
	 */
	public int closed = LF_CLOSED_NOT;

	private final JButton btnOK, btnWordShowFallbacks;
	private final JLabel lblDeveloper;
	private final JComboBox<Level> cboLogLevel;

	public FrmAbout(JFrame owner, boolean modal) {
		super(owner, Word.word("frm_about_title", "About this Software"), modal);

		Container all = getContentPane();
		all.setLayout(new BorderLayout());

		Container cp = new Container();
		cp.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		JLabel lblInfo1 = new JLabel("", SwingConstants.CENTER);
		lblInfo1.setText("Sampletec Oilsensor NG");

		JLabel lblInfo2 = new JLabel("", SwingConstants.CENTER);
		lblInfo2.setText("Program for data acquisition and communication with Oilsensor NG via PC/Laptop for Windows.");

		JLabel lblInfo3 = new JLabel("", SwingConstants.CENTER);
		lblInfo3.setText("This software is a commercial product. It is not freeware nor shareware.");

		final JLabel lblLogLevel = new JLabel("Set Application LogLevel:", SwingConstants.LEFT); // free label on the left
		lblDeveloper = new JLabel("Developer Options:", SwingConstants.LEFT); // free label on the left
		btnWordShowFallbacks = new JButton("Word: show fallbacks used");
		btnWordShowFallbacks.addActionListener(this);
		cboLogLevel = new JComboBox<>(new Level[]{Level.INFO, Level.FINE, Level.FINER, Level.FINEST});
		// The current level is selected before the item listener is added, so this initial
		// selection does not change the level or write Conf.
		cboLogLevel.getModel().setSelectedItem(Main.log.getLevel());
		cboLogLevel.addItemListener(this);
		JPanel pnlLogLevel = new JPanel(new GridLayout(1,2));
		pnlLogLevel.add(lblLogLevel);
		pnlLogLevel.add(cboLogLevel);		

		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1; // 1
		c.gridheight = 1; // 1
		c.insets = new Insets(2, 2, 2, 2);
		c.anchor = GridBagConstraints.CENTER;
		cp.add(lblInfo1, c);

		c.gridx = 0;
		c.gridy++;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.CENTER;
		cp.add(new JLabel(" "), c);
		c.gridy++;
		cp.add(lblInfo2, c);

		c.gridy++;
		cp.add(lblInfo3, c);

		c.gridx = 0;
		c.gridy++;
		c.anchor = GridBagConstraints.CENTER;
		cp.add(new JLabel(" "), c);
		c.gridy++;
		cp.add(pnlLogLevel, c);
		// Developer-only rows are added only when the config value developer_mode is greater than
		// zero. Otherwise the fallback button never appears, and actionPerformed cannot receive
		// its events.
		if (Conf.getConfigValueInt("developer_mode") > 0) {
				Main.log.info("developer mode active");
				cp.add(new JLabel(" "), c);
				c.gridy++;
				cp.add(new JLabel(" "), c);
				c.gridy++;
				cp.add(lblDeveloper, c);
				c.gridy++;
				cp.add(btnWordShowFallbacks, c);
				c.gridy++;
		}

		// buttons
		c.gridx = 3;
		c.gridy = GridBagConstraints.RELATIVE;
		c.anchor = GridBagConstraints.CENTER;
		c.gridx = 4;
		c.gridy = GridBagConstraints.RELATIVE;
		c.anchor = GridBagConstraints.CENTER;
		c.gridx = 5;
		c.gridy = GridBagConstraints.RELATIVE;
		c.anchor = GridBagConstraints.CENTER;
		btnOK = new JButton(Word.word("buttonOK", "OK"));
		btnOK.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				close(LF_CLOSED_OK);
			}
		});

		JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		pnlButtons.add(btnOK);

		all.add(cp, BorderLayout.CENTER);
		all.add(pnlButtons, BorderLayout.SOUTH);

		// pack computes the size before centring, because setLocationRelativeTo needs the final
		// size to centre on owner.
		this.pack();
		this.setResizable(false);
		this.setLocationRelativeTo(owner);
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				FrmAbout.this.windowClosing(e);
			}
		});
		// Must stay last: for a modal dialog setVisible blocks until the window is disposed, so
		// any setup after it would run only after closing.
		this.setVisible(true);
	}

	private void close(int closer) {
		closed = closer;
		// Both OK and APPLY are logged as accepted; everything else is logged as discarded.
		if ((closed == LF_CLOSED_OK) || (closed == LF_CLOSED_APPLY)) {
			Main.log.finer("Closed: OK or APPLY");
		} else {
			Main.log.finer("Closed: Discard");
		}
		// APPLY would keep the window open, while every other code disposes it, which also returns
		// control from a blocking modal setVisible.
		if (closed != LF_CLOSED_APPLY) {
			this.dispose();
		}
	}

	/**
	 * Wired from the WindowAdapter added in the constructor, so the title-bar close counts as
	 * cancelled.
	 */
	public void windowClosing(WindowEvent e) {
		close(LF_CLOSED_CANCELLED);
	}

	public static void showDialog(JFrame frameMain, boolean modal) {
		/*
		 * Achtung: das Erzeugen der Instanz erledigt die Methode! (Erzeugung und Aufruf in einem)
		 */
		new FrmAbout(Main.frameMain, true);
	}

	private void showFallbacksUsed() {
		// Convert fallbacks hash to table model data.
		String[] columns = {"Key", "Fallback"};
		// The table holds the fallbacks as they are when the dialog opens. Later changes to
		// Word.fallbacks are not shown.
		DefaultTableModel model = new DefaultTableModel(columns, 0);
		for (Map.Entry<String, String> entry : Word.fallbacks.entrySet()) {
			model.addRow(new String[]{entry.getKey(), entry.getValue()});
		}

		// Create a table based on the table model.
		JTable table = new JTable(model);
		JScrollPane scrollPane = new JScrollPane(table);

		// Add a "save to file" button to the dialog to save the table to a file.
		JButton save = new JButton("Save to file");
		save.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Choose a file to save to with a filter for *.txt.
				final JFileChooser fc = new JFileChooser();
				fc.setFileFilter(new FileNameExtensionFilter("Text Files", "txt"));
				fc.setCurrentDirectory(Main.GetApplicationDir());
				fc.setSelectedFile(new File("language_dat_fallbacks.txt"));
				// Nothing is written unless the user confirms the save dialog.
				if (fc.showSaveDialog(Main.frameMain) == JFileChooser.APPROVE_OPTION) {
					String fileName = fc.getSelectedFile().getAbsolutePath();
					// The check is case-sensitive: "fallbacks" becomes "fallbacks.txt", and
					// "list.TXT" becomes "list.TXT.txt".
					if (!fileName.endsWith(".txt")) {
						fileName += ".txt";
					}
					Main.log.fine("saving fallbacks to '" + fileName + "'");

					// Write data to file.
					// FileWriter replaces an existing file and uses the platform default
					// charset; each line is written as key;value.
					try (BufferedWriter w = new BufferedWriter(new FileWriter(fileName))) {
						Main.log.finer("writing to file");
						// Iterates Word.fallbacks again at click time, so the file holds the map
						// as it is then, which may differ from the table.
						for (Map.Entry<String, String> entry : Word.fallbacks.entrySet()) {
							w.write(entry.getKey() + ";" + entry.getValue());
							w.newLine();
							Main.log.finer("writing: " + entry.getKey() + ";" + entry.getValue());
						}
						w.flush();
						w.close();
					} catch (IOException ioe) {
						// Errors are reported through Main.error. The fallback dialog stays open,
						// so the user can retry.
						Main.error("Error saving to file: \n" + fileName, ioe);
					}

				} // if (fc.showSaveDialog(Main.frameMain) == JFileChooser.APPROVE_OPTION)
			}
		});
		JPanel pnl = new JPanel(new BorderLayout(4,4));
		pnl.add(scrollPane);
		pnl.add(save, BorderLayout.SOUTH);
		// Blocks as a modal message dialog over this about dialog until it is dismissed.
		JOptionPane.showMessageDialog(this, pnl, "language.dat fallbacks used", JOptionPane.PLAIN_MESSAGE);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only btnWordShowFallbacks registers this listener, and btnOK uses its own anonymous
		// listener. So the cast to JButton holds for every source that reaches here.
		final JButton c = (JButton) e.getSource();

		if (c == btnWordShowFallbacks) {
			showFallbacksUsed();
		} else if (c == btnOK) {
			// nothing to do
		} else {
			Main.log.finer("No Action Identified for " + c.getName());
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		JComboBox c = (JComboBox) e.getSource();
		if (c == cboLogLevel) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				// A selection change fires a DESELECTED event for the old item and a SELECTED
				// event for the new one. The level is changed only on SELECTED.
				Main.log.setLevel((Level)cboLogLevel.getModel().getSelectedItem());
            	// Logged at the new level itself, so the message always passes the logger's level
            	// filter.
            	Main.log.log(Main.log.getLevel(), "loglevel set to: " + Main.log.getLevel());
			}
			// Runs for both events of one change and stores the list index, not the level:
			// choosing FINE stores 1 and FINEST stores 3.
			int ll = cboLogLevel.getSelectedIndex();
			Conf.setConfigValueInt("loglevel", ll);
		} else if (c == cboLogLevel) {
			// nothing to do
		} else {
			System.err.println("No Action Identified for " + c.getName());
		}
	}

}
