/*
 * Builds the setup tab as a fixed split pane, with the logo on the left and a single column of
 * controls on the right. The language and decimal-separator combo boxes take effect at once: each
 * writes its index to the configuration and then refreshes the views that depend on it. The other
 * buttons save or load the configuration, or open the settings, connection, calibration, Wago and
 * about dialogs. Create reads Conf and Word, so the configuration and words must already be
 * loaded. Each call also replaces the static component fields.
 */
package main;

import data.Conf;
import data.Formula;
import data.Word;

import fenster.DlgSettingsWago;
import fenster.FrameSettings;
import fenster.FrmAbout;
import fenster.FrmConnectionConfig;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import komm.Komm_Serial;

public class TabSetup {
	
	/**
	 * These static fields point at the components from the latest Create call, so a second call
	 * rebinds them to the new widgets.
	 */
	private static JComboBox<String> cboLanguage;
	private static JComboBox<String> cboDecimalSeperator;
	private static JButton btnSetupSave;
	private static JButton btnSetupLoad;
	private static JButton btnAppSettings;
	private static JButton btnSensorConn;
	private static JButton btnSetFormula;
	private static JButton btnWago;
	private static JButton btnShowAboutBox;
	
	// =============================================================================================================
	//                                                    CREATE GUI
	// =============================================================================================================	
	public static JSplitPane Create() {
		
		// Check logo file
		if( ! ( new File("bin/res/logo_big.png") ).exists() ) {
			// A missing logo only raises a warning and building goes on. The label then shows no
			// picture.
			JOptionPane.showMessageDialog(null, "bin/res/logo_big.png not found", "Warning", JOptionPane.WARNING_MESSAGE);
		}
		// Logo
		ImageLabel lblPicture = new ImageLabel("");
		lblPicture.setIcon(new ImageIcon("bin/res/logo_big.png"));
		
		// Sprache
		cboLanguage = new JComboBox<>(Word.sprachen());
		// The stored language index must lie within the list from Word.sprachen();
		// setSelectedIndex throws for an index outside that range. The index is set before the
		// listener is added, so this first selection does not reload words or write the
		// configuration.
		cboLanguage.setSelectedIndex( Conf.getConfigValueInt("language") );
		cboLanguage.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
			// Words are loaded before the index is stored and before Main.refresh, so the refresh
			// relabels everything in the newly chosen language.
			Word.load( cboLanguage.getSelectedIndex() );
			Conf.setConfigValue("language", cboLanguage.getSelectedIndex());
			Main.refresh();
		}});
		cboLanguage.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		// Decimal Seperator
		cboDecimalSeperator = new JComboBox<String>( new String[]{ Word.word("point"), Word.word("comma") });
		cboDecimalSeperator.setSelectedIndex( Conf.getConfigValueInt("separator") );
		// The point option is stored escaped. "\\." works as a regex and, as a replaceAll
		// replacement, yields a literal point. With the comma option, 1.5 is shown as "1,5". The
		// global is set once here so it matches the stored choice before any change event fires.
		Main.decimalSeparator = (cboDecimalSeperator.getSelectedIndex()==0 ? "\\." : ",");
		cboDecimalSeperator.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
			Main.decimalSeparator = (cboDecimalSeperator.getSelectedIndex()==0 ? "\\." : ",");
			Conf.setConfigValue("separator", cboDecimalSeperator.getSelectedIndex());
			// The table and the calibration list are redrawn so values already shown pick up the
			// new separator. The calibration list is only rebuilt while the serial link is
			// connected.
			if(Main.tblMessungen!=null) Main.tblMessungen.fireTableDataChanged();
			if(Komm_Serial.connected()) Calibration.listChangedG();
			Main.frameMain.repaint();
		}});
		cboDecimalSeperator.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		// Label Setup
		JLabel lblSetup = new JLabel( Word.word("setup") );
		lblSetup.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		// Save
		btnSetupSave = new JButton(Word.word("save"));
		btnSetupSave.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
			Conf.save();
		}});
		btnSetupSave.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Load
		btnSetupLoad = new JButton(Word.word("load"));
		btnSetupLoad.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
			JFileChooser fc = new JFileChooser();
			fc.setFileFilter(new FileNameExtensionFilter("Configuration Files", "ini"));
			fc.setSelectedFile(new File("default.ini"));
			fc.setCurrentDirectory( Main.GetDataDir() );
			// The configuration is applied only when the user confirms a file. A cancelled dialog
			// changes nothing.
			if(fc.showOpenDialog(Main.frameMain)==JFileChooser.APPROVE_OPTION) {
				Conf.load(fc.getSelectedFile().getAbsolutePath());
				// The language is reapplied from the newly loaded configuration before
				// Main.refresh, so the labels follow the loaded file rather than the combo box.
				Word.load(Conf.getConfigValueInt("language"));
				Main.refresh();
			}
		}});
		btnSetupLoad.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		// Label & button software settings
		JLabel lblAppSettings = new JLabel( Word.word("lblAppSettings", "Application") );
		lblAppSettings.setAlignmentX(Component.LEFT_ALIGNMENT);
		btnAppSettings = new JButton( Word.word("btnAppSettings", "Settings...") );
		btnAppSettings.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
			new FrameSettings(Main.frameMain, true);
		}});
		btnAppSettings.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		// Button Sensor Connection Config
		btnSensorConn = new JButton( Word.word("btnSensorConn", "Sensor Connection...") );
		btnSensorConn.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
			// The argument "restart" is passed to the connection dialog's main entry point.
			FrmConnectionConfig.main(new String[] { "restart" });
		}});
		btnSensorConn.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		// Button PostCalibration
		JLabel lblSetFormula = new JLabel( "Calibration" );
		lblSetFormula.setAlignmentX(Component.LEFT_ALIGNMENT);
		btnSetFormula = new JButton( "Calibration..." );
		btnSetFormula.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
			Formula.showDialog(Main.frameMain, true);
		}});
		btnSetFormula.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		// Button Wago I/O Module
		JLabel lblWago = new JLabel( "Wago I/O" );
		lblWago.setAlignmentX(Component.LEFT_ALIGNMENT);
		btnWago = new JButton( "Settings..." );
		btnWago.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
			DlgSettingsWago ws = new DlgSettingsWago(Main.frameMain, false);
			ws.setVisible(true);
		}});
		btnWago.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		// About Box
		btnShowAboutBox = new JButton( Word.word("btn_about", "About...") );
		btnShowAboutBox.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
			FrmAbout.showDialog(Main.frameMain, true);
		}});
		btnShowAboutBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		// Panel Setup
		JPanel pnlSetup = new JPanel();
		pnlSetup.setLayout(new BorderLayout(4, 4));
		
		// Subpanel Center
		JPanel pnlSetupCenter = new JPanel();
		pnlSetupCenter.setLayout(new BoxLayout(pnlSetupCenter, BoxLayout.PAGE_AXIS));
		pnlSetupCenter.add(cboLanguage);
		pnlSetupCenter.add(cboDecimalSeperator);
		pnlSetupCenter.add(new JLabel(" "));
		pnlSetupCenter.add(lblSetup);
		pnlSetupCenter.add(btnSetupLoad);
		pnlSetupCenter.add(btnSetupSave);
		pnlSetupCenter.add(new JLabel(" "));
		pnlSetupCenter.add(lblSetFormula);
		pnlSetupCenter.add(btnSetFormula);
		// The Wago rows are added only when this setting is above zero. It is read once, when the
		// tab is built.
		if(Conf.getConfigValueInt("wago_module_available")>0) {
			pnlSetupCenter.add(new JLabel(" "));
			pnlSetupCenter.add(lblWago);
			pnlSetupCenter.add(btnWago);
		}
		pnlSetupCenter.add(new JLabel(" "));
		pnlSetupCenter.add(lblAppSettings);
		pnlSetupCenter.add(btnAppSettings);
		pnlSetupCenter.add(btnSensorConn);
		pnlSetup.add(pnlSetupCenter, BorderLayout.CENTER);
		
		// About Dialog
		pnlSetup.add(btnShowAboutBox, BorderLayout.SOUTH);
		
		// max size für alle komponenten
		Dimension maxSize = new Dimension((int)pnlSetupCenter.getMaximumSize().getWidth(), 32);
		cboLanguage.setMaximumSize(maxSize);
		cboDecimalSeperator.setMaximumSize(maxSize);
		lblSetup.setMaximumSize(maxSize);
		btnSetupLoad.setMaximumSize(maxSize);
		btnSetupSave.setMaximumSize(maxSize);
		lblSetFormula.setMaximumSize(maxSize);
		btnSetFormula.setMaximumSize(maxSize);
		lblWago.setMaximumSize(maxSize);
		btnWago.setMaximumSize(maxSize);
		lblAppSettings.setMaximumSize(maxSize);
		btnAppSettings.setMaximumSize(maxSize);
		btnSensorConn.setMaximumSize(maxSize);
		btnShowAboutBox.setMaximumSize(maxSize);
		
		// Panel mit Bild und Setup
		JSplitPane setupTab = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		setupTab.setBackground(Color.white);
		setupTab.setLeftComponent(lblPicture);
		setupTab.setRightComponent(pnlSetup);
		// A resize weight of 1.0 gives all extra width to the logo side. Disabling the pane keeps
		// the divider from being dragged.
		setupTab.setResizeWeight(1.0);
		setupTab.setDividerSize(2);
		setupTab.setEnabled(false);
		return setupTab;
	}

}
