/*
 * Builds the data tab, a split pane with the measurement table on the left and a column of control
 * buttons on the right, and keeps a large single-value display that can replace both. Create must
 * run first, because the other static methods use the table, scroll bar and panels it stores in
 * the static fields here and in Main. The table's data live in Main.tblMessungen, and a strip
 * above the table offers one button per hidden column to show it again. While automatic measuring
 * runs, the text "stop" on Main.btnAutomeasure serves as the running flag: the thread polls it,
 * and most other handlers return early when they see it.
 */
package main;

import data.Conf;
import data.Formula;
import data.Word;

import fenster.DlgSettingsWago;
import fenster.FrameSettings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import komm.Device;
import komm.WagoModbus;

import objects.Measure;
import objects.TableData;

public class TabData {

	/**
	 * Root pane returned by Create; the big display and normal display buttons swap its
	 * orientation and child components at run time.
	 */
	public static JSplitPane dataTableTab;
	/**
	 * Cleared by renderHiddenColButtons while it fires a structure change, so the column margin
	 * events caused by rebuilding the columns are not written to the config as user widths.
	 */
	private static boolean save_table_column_widths=true;
	private static ImageLabel imgDataTable;
	private static JSplitPane pnlDataTable;
	private static JTable jtbDatenVerw;
	private static JScrollBar datenVerw_scroll;
	private static JPanel pnlHiddenColButtons;
	private static JPanel pnlDataControls;
	/**
	 * Kept between 16 and 256 by SetBigDisplayFont and changed in steps of 8 by the plus and minus
	 * buttons.
	 */
	private static int BigDisplayFontsize;
	/**
	 * Created once and shared by SetBigDisplayValue and every big display panel, so values set
	 * later still show after switching views.
	 */
	private static final JLabel lblBigDisplayValue = new JLabel("", SwingConstants.CENTER);
	private static JScrollPane scrollDatenTable;
	
	private static JButton	btnRing,
							btnBigDisplay,
							btnNormalDisplay,
							btnFontPlus	    = new JButton("+"),
							btnFontMinus	= new JButton("-"),
							btnReference,
							btnModbus;

	/**
	 * Milliseconds between measurements, derived as 60000 divided by the selected measures per
	 * minute; 12 per minute gives 5000 ms, and integer division turns 45 per minute into 1333 ms.
	 */
	public static long durance;
	
	/**
	 * update the big display with a new value
	 */
	public static void SetBigDisplayValue(double value){
		// The text colour and the limit colour are indices into FrameSettings.LimitColors, read
		// from the config on every call, so changes in the settings apply to the next value.
		Color color_messwert = FrameSettings.LimitColors[Conf.getConfigValueInt("value_color_messwert")];
		lblBigDisplayValue.setForeground(color_messwert);
		lblBigDisplayValue.setText(Main.applyDecimalSeparator(String.format("%.4f", value)));
		double grenze_messwert_unten= Conf.getConfigValue("grenze_messwert_unten");
		double grenze_messwert_oben = Conf.getConfigValue("grenze_messwert_oben");
		Color grenze_messwert_color = FrameSettings.LimitColors[Conf.getConfigValueInt("grenze_messwert_color")];
		// Only values strictly outside the limits get the 64 pixel border; with an upper limit of
		// 5.0, a value of 5.0 shows no border and 5.0001 does.
		if (value > grenze_messwert_oben) {
			lblBigDisplayValue.setBorder(BorderFactory.createLineBorder(grenze_messwert_color, 64));
		}
		else if (value < grenze_messwert_unten) {
			lblBigDisplayValue.setBorder(BorderFactory.createLineBorder(grenze_messwert_color, 64));
		}
		else {
			lblBigDisplayValue.setBorder(null);
		}
	}

	/**
	 * update the big display font
	 */
	public static void SetBigDisplayFont() {
		// The enabled states are computed from the size before clamping, so a stored size of 10
		// disables minus and is then raised to 16.
		btnFontMinus.setEnabled(BigDisplayFontsize>16);
		btnFontPlus .setEnabled(BigDisplayFontsize<256);
		if (BigDisplayFontsize<16){BigDisplayFontsize=16;}
		if (BigDisplayFontsize>256){BigDisplayFontsize=256;}
		lblBigDisplayValue.setFont(lblBigDisplayValue.getFont().deriveFont((float)BigDisplayFontsize));
		// Each tooltip names the size the next click would set, for example "Set Fontsize To 40"
		// on plus at 32.
		btnFontMinus.setToolTipText(btnFontMinus.isEnabled() ? "Set Fontsize To "+(BigDisplayFontsize-8):"");
		btnFontPlus .setToolTipText(btnFontPlus .isEnabled() ? "Set Fontsize To "+(BigDisplayFontsize+8):"");
		// Saved so the next Create starts with the same size.
		Conf.setConfigValue("big_display_fontsize", BigDisplayFontsize);
	}
	
	/**
	 * With global true a new TableData replaces Main.tblMessungen; with false the existing table
	 * and its rows are kept and only the view is rebuilt. Returns dataTableTab with all listeners
	 * attached.
	 */
	public static JSplitPane Create(boolean global){
		// New buttons on every Create, so listeners of an earlier Create don't add up.
		btnFontPlus = new JButton("+");
		btnFontMinus = new JButton("-");
		BigDisplayFontsize=Conf.getConfigValueInt("big_display_fontsize");
		// Runs after the buttons are replaced so that the enabled states and tooltips are set on
		// the new buttons.
		SetBigDisplayFont();
		if(global)Main.tblMessungen = new TableData();
		jtbDatenVerw = new JTable(Main.tblMessungen);
		// Automatic resizing is off so column widths stay as stored and the table may grow wider
		// than the view.
		jtbDatenVerw.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		jtbDatenVerw.setRowSelectionAllowed(false);
		jtbDatenVerw.getTableHeader().setReorderingAllowed(false);
		jtbDatenVerw.getTableHeader().addMouseListener(new MouseAdapter() {			 
			public void mouseClicked(MouseEvent e) {
				Main.log.fine("table click");
				// A header click hides the clicked column, except while automatic measuring runs;
				// columnAtPoint gives -1 for a click right of the last column.
				if (Main.btnAutomeasure.getText().equals(Word.word("stop"))){
					return;
				}
				int r = jtbDatenVerw.columnAtPoint(e.getPoint());
				if (r!= -1) {
					Main.tblMessungen.setActivated(r,false);
				}			 
			}
			// Releasing the mouse after a header drag recomputes the height of the hidden column
			// strip.
			public void mouseReleased(MouseEvent e) {
				setDividers(true);
			}
		});
			
		jtbDatenVerw.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
			public void columnAdded(TableColumnModelEvent e) {	}
			public void columnRemoved(TableColumnModelEvent e) {		}
			public void columnMoved(TableColumnModelEvent e) {	}
			public void columnSelectionChanged(ListSelectionEvent e) {	}
			// Every width change stores the widths of all shown columns under the key suffix
			// tblMessungen.index(i), so a width stays with its column even when columns to its
			// left are hidden.
			public void columnMarginChanged(ChangeEvent e) {
				if(!Main.frameMain.isVisible() || !save_table_column_widths){return;}
				for (int i=0;i<Main.tblMessungen.getColumnCount();++i) {
					Conf.setConfigValue("tbldata_col_width"+Main.tblMessungen.index(i), jtbDatenVerw.getColumnModel().getColumn(i).getWidth());
				}
				setDividers(false);
			}
		});
			
		jtbDatenVerw.addMouseWheelListener(new MouseWheelListener(){
			// Each wheel notch scrolls 50 pixels, held between the scroll bar's minimum and its
			// maximum plus the extent.
			public void mouseWheelMoved(MouseWheelEvent e) {
				int value=datenVerw_scroll.getValue();
				value+=e.getWheelRotation()*50;
				value=Math.max(value,datenVerw_scroll.getMinimum());
				value=Math.min(value,datenVerw_scroll.getMaximum()+datenVerw_scroll.getModel().getExtent());
				datenVerw_scroll.setValue(value);
			}
		});
		scrollDatenTable = new JScrollPane(jtbDatenVerw);
		datenVerw_scroll = scrollDatenTable.getVerticalScrollBar();
		// Follows new rows: renderHiddenColButtons(false) sets Main.autoscroll, and if the view
		// was at the bottom the next event jumps to the end and clears Main.autoscroll. Any other
		// event records whether the view is at the bottom; with maximum 1000 and extent 200, a
		// value of 800 counts as the bottom.
		datenVerw_scroll.addAdjustmentListener(new AdjustmentListener() {
			private boolean autoscroll=true;
			public void adjustmentValueChanged(AdjustmentEvent e) {
				if(Main.autoscroll && autoscroll){
					Main.autoscroll=false;
					datenVerw_scroll.setValue(datenVerw_scroll.getMaximum()+datenVerw_scroll.getModel().getExtent());
				}else{
					// 'unten', dann haek setzen
					autoscroll=datenVerw_scroll.getMaximum() == datenVerw_scroll.getValue()+datenVerw_scroll.getModel().getExtent();
				}
			}
		});
			
		pnlHiddenColButtons = new JPanel();
		pnlHiddenColButtons.setLayout(new FlowLayout(FlowLayout.LEFT,2,1));
		// Fills the strip and fires a structure change on the table before the split pane exists.
		renderHiddenColButtons(true);

		// The divider of this vertical split is set by setDividers to the height the hidden column
		// buttons need.
		pnlDataTable = new JSplitPane(JSplitPane.VERTICAL_SPLIT,pnlHiddenColButtons,scrollDatenTable);
		pnlDataTable.setDividerSize(1);

		if(!new File("bin/res/logo_datatable.png").exists()){JOptionPane.showMessageDialog(null, "bin/res/logo_datatable.png not found", "Warning", JOptionPane.WARNING_MESSAGE);}
		imgDataTable = new ImageLabel("");
		imgDataTable.setIcon(new ImageIcon("bin/res/logo_datatable.png"));
		imgDataTable.setAlignmentX(0.5f);
		imgDataTable.setAlignmentY(0.5f);

		// The ring button exists only for devices where isNGO() is false; the panel below uses the
		// same test, so btnRing is never added while null.
		if(!Main.APP_DEVICE.isNGO()){
			btnRing = new JButton(Word.word("ring"));
			btnRing.setAlignmentX(0f);
			btnRing.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (Main.APP_DEVICE.isReferencing()){return;}
					if (Main.btnAutomeasure.getText().equals(Word.word("stop"))){return;}
					Main.APP_DEVICE.readRing();
				}
			});
		}
		
		// Builds a new panel on each click and makes it the only child of dataTableTab. The shared
		// normal display and font buttons are moved into it, since a Swing component has only one
		// parent. btnNormalDisplay is read at click time, after Create has assigned it further
		// down.
		btnBigDisplay = new JButton(Word.word("big_display", "Big Display"));
		btnBigDisplay.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JLabel        lbl_value = new JLabel(" "+Word.word("big_display_oillabel",
						"Oil:"));
				
				lbl_value       .setForeground(Color.black);
				lblBigDisplayValue.setFont(lblBigDisplayValue.getFont().deriveFont((float)BigDisplayFontsize));
				lblBigDisplayValue.setForeground(FrameSettings.LimitColors[Conf.getConfigValueInt("value_color_messwert")]);
				// The channel label shows the selection at the moment of switching and is not
				// updated afterwards.
				JLabel  temp_channel    = new JLabel("Channel: "+Main.cboChannel.getSelectedItem(),SwingConstants.CENTER);
				temp_channel.setPreferredSize(new Dimension(48,32));
				JPanel  temp_main    	= new JPanel(new BorderLayout());
				JPanel  temp_display    = new JPanel(new BorderLayout(10, 0));
				JPanel  temp_labels     = new JPanel(new GridLayout(1, 1));
				JPanel  temp_values     = new JPanel(new GridLayout(1, 1));
				JPanel  temp_buttons    = new JPanel(new BorderLayout());
				JPanel  temp_font       = new JPanel(new GridLayout(2, 1));
				JPanel  temp_table      = new JPanel(new GridLayout(1, 1));
				
				JButton btnSetLimits = new JButton(Word.word("btn_SetLimits", "Set Limits..."));
				btnSetLimits .addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						new FrameSettings(Main.frameMain, true);
					}
				});
				btnSetLimits .setAlignmentX(0f);
				
				temp_font   .add(btnFontPlus  );
				temp_font   .add(btnFontMinus );
				temp_buttons.add(btnNormalDisplay, BorderLayout.CENTER);
				temp_buttons.add(temp_font   	 , BorderLayout.EAST);
				temp_buttons.add(btnSetLimits    , BorderLayout.WEST);
				temp_main    .setBackground(Color.WHITE);
				temp_display .setBackground(Color.WHITE);
				temp_labels  .setBackground(Color.WHITE);
				temp_values  .setBackground(Color.WHITE);
				temp_table   .setBackground(Color.WHITE);
				
				temp_labels     .add(lbl_value);
				temp_values     .add(lblBigDisplayValue);
				temp_display    .add(temp_labels, BorderLayout.WEST);
				temp_display    .add(temp_values, BorderLayout.CENTER);
				temp_main       .add(temp_channel, BorderLayout.NORTH);
				temp_main       .add(temp_display, BorderLayout.CENTER);
				temp_main       .add(temp_buttons, BorderLayout.SOUTH);
				temp_main       .add(temp_table  , BorderLayout.EAST);

				dataTableTab    .setOrientation(JSplitPane.VERTICAL_SPLIT);
				dataTableTab    .setTopComponent(temp_main);
				dataTableTab    .setBottomComponent(null);
				
			}
		});
		btnNormalDisplay = new JButton(Word.word("normal_display", "Default Display"));
		btnNormalDisplay .addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Restores the side by side layout, then rebuilds the hidden column buttons and
				// the table structure so the column widths and the divider are set again.
				dataTableTab.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
				pnlDataTable.setBorder(new BevelBorder(BevelBorder.RAISED, Color.red, Color.green));
				dataTableTab.setLeftComponent(pnlDataTable);
				dataTableTab.setRightComponent(pnlDataControls);
				renderHiddenColButtons(true);
			}
		});
			
		btnFontPlus.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// SetBigDisplayFont clamps the new size and stores it.
				BigDisplayFontsize=BigDisplayFontsize+8;
				SetBigDisplayFont();
			}
		});
			
		btnFontMinus.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				BigDisplayFontsize=BigDisplayFontsize-8;
				SetBigDisplayFont();
			}
		});
			
		JButton btnGraphicFrame = new JButton(Word.word("graph_title"));
		btnGraphicFrame.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Main.tblMessungen.kurve();
			}
		});

		JButton btnSetFormula = new JButton("Calibration...");
		btnSetFormula.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Formula.showDialog(Main.frameMain,true);
			}
		});
		btnSetFormula.setAlignmentX(0f);

		btnReference = new JButton(Word.word("btnReference", "Reference"));
		btnReference.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Main.log.fine("Reference on User Request");
				Device.startReference();
			}
		});

		// Each Create replaces these Main fields, so code elsewhere must read them from Main again
		// after a rebuild.
		Main.cboChannel = new JComboBox<String>(Measure.channel_names);
		Main.cboChannel.setBackground(Color.white);
		Main.btnMeasure = new JButton(Word.word("singleMeasure"));
		Main.btnMeasure.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (Main.APP_DEVICE.isReferencing()){return;}
				if (Main.btnAutomeasure.getText().equals(Word.word("stop"))){return;}
				// A single shot passes the current interval of the frequency box.
				Main.APP_DEVICE.startMeasure(durance);
			}
		});

		btnModbus = new JButton("Modbus...");
		btnModbus.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				DlgSettingsWago ws = new DlgSettingsWago(Main.frameMain,false);
				ws.setVisible(true);
			}
		});
		btnModbus.setAlignmentX(0f);

		// check for wrong selected channel
		int temp = Main.APP_DEVICE.getChannel();
		Main.log.finer("selected channel:   "+temp);
		Main.log.finer("available channels: "+Main.cboChannel.getItemCount());
		try{
			if(temp < 0){
				Main.log.finer("selected channel < 0");
			}else if(temp >= Main.cboChannel.getItemCount()){
				Main.log.finer("selected channel > available channels!");
			}else{
				Main.cboChannel.setSelectedIndex(temp);
			}
		}catch(Exception e){
			Main.log.finer("channel read:    "+temp);
			Main.log.finer("cbo channel cnt: "+Main.cboChannel.getItemCount());
			e.printStackTrace();
			Main.APP_DEVICE.setChannel(0); //default
			Main.cboChannel.setSelectedIndex(0);
		}
		// Added after the initial selection, so restoring the stored channel does not call
		// setChannel back on the device.
		Main.cboChannel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (Main.APP_DEVICE.isReferencing()){return;}
				Main.APP_DEVICE.setChannel(Main.cboChannel.getSelectedIndex());
			}
		});

		// if this option is set: offer more measures per minute
		if(Conf.getConfigValueInt("more_measure_per_minute")>0){
			if(Main.APP_MODBUS_CONN)
				Main.cboFrequence = new JComboBox<Integer>(new Integer[]{6000,3600,2400,1200,600,300,240,120,90,75,60,45,30,20,15,12,10,6,5,4,3,2,1});
			else
				Main.cboFrequence = new JComboBox<Integer>(new Integer[]{120,90,75,60,45,30,20,15,12,10,6,5,4,3,2,1});
		}
		else{
			if(Main.APP_MODBUS_CONN)
				Main.cboFrequence = new JComboBox<Integer>(new Integer[]{3600,2400,1200,600,300,240,120,90,75,60,45,30,20,15,12,10,6,5,4,3,2,1});
			else
				Main.cboFrequence = new JComboBox<Integer>(new Integer[]{60,45,30,20,15,12,10,6,5,4,3,2,1});
		}
		Main.cboFrequence.setBackground(Color.white);
		// check for wrong selected frequence
		if(Conf.getConfigValueInt("measure_selected_freq") < Main.cboFrequence.getItemCount()){
			Main.cboFrequence.setSelectedIndex(Conf.getConfigValueInt("measure_selected_freq"));
		}else{
			Main.cboFrequence.setSelectedIndex(0);
		}
		durance = 60000/Main.cboFrequence.getItemAt(Main.cboFrequence.getSelectedIndex());
		// Added after the initial selection so restoring the index does not write it back; each
		// change updates durance and stores the new index.
		Main.cboFrequence.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				durance = 60000/Main.cboFrequence.getItemAt(Main.cboFrequence.getSelectedIndex());
				Conf.setConfigValueInt("measure_selected_freq", Main.cboFrequence.getSelectedIndex());
			}
		});

		Main.btnAutomeasure = new JButton(Word.word("start"));
		// Stopping only changes the text back to start; the running thread notices within about a
		// millisecond and ends.
		Main.btnAutomeasure.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (Main.btnAutomeasure.getText().equals(Word.word("stop"))) {
					Main.btnAutomeasure.setText(Word.word("start"));
					Main.btnAutomeasure.setForeground(Color.black);
				}else{
					Main.btnAutomeasure.setText(Word.word("stop"));
					Main.btnAutomeasure.setForeground(Color.red);
				
					new Thread(new Runnable(){
						private long durance = 60000/Main.cboFrequence.getItemAt(Main.cboFrequence.getSelectedIndex());
						// Setting the start one interval in the past makes the first measurement
						// fire on the first pass of the loop.
						private long start = System.currentTimeMillis()-durance;
						private long wait = -1;
						public void run(){
							Main.log.fine("AutoMeasure ON");
							while(Main.btnAutomeasure.getText().equals(Word.word("stop")) && Main.frameMain!=null){
								// While the device references, the start of the pause is recorded;
								// afterwards start is moved by the pause length. With start 0,
								// interval 5000 and a pause from 3000 to 10000, start becomes 7000
								// and the next measurement fires at 12000 instead of at once.
								if (Main.APP_DEVICE.isReferencing()){
									if (wait==-1){wait=System.currentTimeMillis();}
								}else{
									if (wait!=-1){
										start+=System.currentTimeMillis()-wait;
										wait=-1;
									}
									if( System.currentTimeMillis() - start >= durance ){
										if (Main.btnAutomeasure.getText().equals(Word.word("stop"))){
											Main.APP_DEVICE.startMeasure(durance);
										}
										// Advancing start by the interval rather than to the
										// current time keeps a fixed schedule without drift; if
										// startMeasure takes longer than an interval, later passes
										// fire back to back until the schedule is met.
										start += durance;
										// A new rate from the combo box takes effect from the next
										// interval onwards.
										durance = 60000/Main.cboFrequence.getItemAt(Main.cboFrequence.getSelectedIndex());
										Main.log.fine("AutoMeasure: "+durance);
									}
								}
								try{Thread.sleep(1);}catch(Exception e){}
							}
							Main.log.fine("AutoMeasure OFF");
						}
					}).start();
				}
			}
		});

		JButton btnDataSave = new JButton(Word.word("store"));
		btnDataSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Saving is refused during automatic measuring; the chosen path gets ".csv"
				// appended when it lacks that ending.
				if (Main.btnAutomeasure.getText().equals(Word.word("stop"))){return;}
				JFileChooser fc = new JFileChooser();
				fc.setFileFilter(new FileNameExtensionFilter("Excel Files", new String[] { "csv" }));
				fc.setCurrentDirectory(Main.GetDataDir());
				if (fc.showSaveDialog(Main.frameMain) == JFileChooser.APPROVE_OPTION) {
					String path = fc.getSelectedFile().getAbsolutePath();
					if(!path.endsWith(".csv")){path += ".csv";}
					Main.tblMessungen.store(path);
				}
			}
		});
		
		JButton btnDataClear = new JButton(Word.word("clear"));
		btnDataClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (JOptionPane.showConfirmDialog(Main.frameMain, Word.word("sure"), Word.word("clear"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION){
					Main.tblMessungen.clear();
					datenVerw_scroll.setSize(0,0);
					setDividers(false);
				}
			}
		});
			
		pnlDataControls = new JPanel();
		pnlDataControls.setLayout(new BoxLayout(pnlDataControls,BoxLayout.PAGE_AXIS));
		JPanel imagePanel = new JPanel();
		imagePanel.add(imgDataTable);
		imagePanel.setBackground(Color.white);
		imagePanel.setLayout(new FlowLayout());
		pnlDataControls.add(imagePanel);
		pnlDataControls.add(new JLabel(""));
		if(!Main.APP_DEVICE.isNGO()){pnlDataControls.add(btnRing);}
		pnlDataControls.add(new JLabel(""));
		pnlDataControls.add(new JLabel("Display: "));
		pnlDataControls.add(btnGraphicFrame);
		pnlDataControls.add(btnBigDisplay);
		pnlDataControls.add(new JLabel(" "));
		pnlDataControls.add(new JLabel("Settings: "));
		pnlDataControls.add(btnSetFormula);
		if (WagoModbus.wago_enabled)pnlDataControls.add(btnModbus);
		pnlDataControls.add(new JLabel(" "));
		if(Main.APP_DEVICE.checkInterfaceVersion(2.01)){
			pnlDataControls.add(new JLabel("Control: "));
			pnlDataControls.add(btnReference);
		}
		pnlDataControls.add(new JLabel("   Single Shot"));
		JPanel pnlSingleShot = new JPanel(new GridLayout(1, 2));
		pnlSingleShot.add(Main.cboChannel);
		pnlSingleShot.add(Main.btnMeasure);
		pnlDataControls.add(pnlSingleShot);
		pnlDataControls.add(new JLabel("   "+Word.word("fire")));
		JPanel pnlMultiShot = new JPanel(new GridLayout(1, 2));
		pnlMultiShot.add(Main.cboFrequence);
		pnlMultiShot.add(Main.btnAutomeasure);
		pnlDataControls.add(pnlMultiShot);
		pnlDataControls.add(new JLabel(" "));
		pnlDataControls.add(new JLabel("Data:"));

		// 2 Daten Buttons in einer Reihe
		JPanel DataControls = new JPanel(new GridLayout(1, 2));
		DataControls.add(btnDataSave);
		DataControls.add(btnDataClear);
		pnlDataControls.add(DataControls);
		
		// Limiting the height to 28 pixels keeps the box layout from stretching buttons and labels
		// vertically; each child added above is a Swing component, so the cast holds.
		Dimension maxSize = new Dimension(2400, 28);
		for (Component cmp : pnlDataControls.getComponents()){
			((JComponent) cmp).setAlignmentX(0f);
			cmp.setMaximumSize(maxSize);
		}
		
		// The logo keeps a fixed 200 by 120 size while its panel may widen to 400.
		Dimension imgDim = new Dimension(200, 120);
		imgDataTable.setMinimumSize(imgDim);
		imgDataTable.setPreferredSize(imgDim);
		imgDataTable.setMaximumSize(imgDim);
		imagePanel.setMinimumSize(imgDim);
		imagePanel.setPreferredSize(imgDim);
		imagePanel.setMaximumSize(new Dimension(400, imgDim.height));
		
		dataTableTab = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		dataTableTab.setLeftComponent(pnlDataTable);
		dataTableTab.setRightComponent(pnlDataControls);
		// A resize weight of 1 gives all extra width to the table side.
		dataTableTab.setResizeWeight(1.0d);
		dataTableTab.setDividerSize(1);
		dataTableTab.setEnabled(true);
		
		return dataTableTab;
	}
	
	/** set dividers after changing tabData and data cnt */
	public static void setDividers(boolean columnAdjust){
		// Does nothing while Main.APP_DEVICE.SN is -1.
		if (Main.APP_DEVICE.SN==-1) { return; }
		
		jtbDatenVerw.getColumnModel();

		if(pnlDataTable!=null){
			// The flow layout's minimum size is a single row holding every button, so the number
			// of rows is estimated from how many times that width fits into the width at
			// Main.tabData's divider location. With a row of 24, a width of 900 and a divider at
			// 400, this gives 3 rows and a height of 70.
			int h = (int)pnlHiddenColButtons.getLayout().minimumLayoutSize(pnlHiddenColButtons).getHeight();
			int w = (int)pnlHiddenColButtons.getLayout().minimumLayoutSize(pnlHiddenColButtons).getWidth();
			// With no hidden columns, the divider goes to 0 and the strip disappears.
			if(pnlHiddenColButtons.getComponentCount()==0){
				h=0;
			}else{
				h*=(w/Main.tabData.getDividerLocation())+1;
				h-=2;
			}
			pnlDataTable.setDividerLocation(h);
		}
	}
	
	/**
	 * show buttons for hidden columns
	 */
	public static void renderHiddenColButtons(boolean tableChanged){
		// Per column: 0 visible, 1 hidden with only "-" or "" values, 2 hidden but holding data (shown
		// in red). Ten columns are assumed, so activeColumns and Measure.titles need at least ten
		// entries.
		int[] states = new int[10];
		for (int i=0;i<10;++i) {
			if(!Main.tblMessungen.activeColumns[i]){
				states[i]=1;
				// Scans every stored Measure for column i and stops at the first value other than
				// "-" or "", which marks the button red.
				for(Measure m : Main.tblMessungen.data){
					String cell = m.get(i);
					if(!"-".equals(cell) && !"".equals(cell)){
						states[i]=2;
						break;
					}
				}
			}else{
				states[i]=0;
			}
		}
		// The strip is rebuilt from scratch on each call, so buttons of columns shown again
		// disappear.
		pnlHiddenColButtons.removeAll();
		for (int i=0;i<states.length;++i) {
			if(states[i]!=0){
				JButton b = new JButton(Measure.titles[i]);
				if(states[i]==2){
					b.setForeground(Color.red);
				}
				// Each button gets its own listener holding its column index, so a click shows
				// exactly that column again.
				class ButtonListener implements ActionListener {
					private final int index;
					public ButtonListener(int index) {
						this.index = index;
					}
					public void actionPerformed(ActionEvent e) {
						Main.tblMessungen.setActivated(index,true);
					}
				}
				b.addActionListener(new ButtonListener(i));
				// The buttons use a font 3 points smaller, in plain style, and are 4 pixels lower
				// than default so more fit into one row.
				b.setFont(b.getFont().deriveFont(b.getFont().getSize()-3f));
				b.setFont(b.getFont().deriveFont(Font.PLAIN));
				b.setBackground(Color.white);
				b.setAlignmentX(0f);
				b.setMaximumSize(new Dimension(b.getMaximumSize().width,b.getMaximumSize().height-4));
				b.setPreferredSize(new Dimension(b.getPreferredSize().width,b.getPreferredSize().height-4));
				b.setToolTipText(Measure.titles[i]);
				pnlHiddenColButtons.add(b);
			}
		}
		// A structure change rebuilds all columns and fires margin events, so width saving is off
		// during it. A data change only sets Main.autoscroll for the scroll listener and also
		// refreshes the emulsion table when it exists.
		if(tableChanged){
			save_table_column_widths=false;
			Main.tblMessungen.fireTableStructureChanged();
			setDividers(true);
			save_table_column_widths=true;
		}else{
			Main.autoscroll=true;
			Main.tblMessungen.fireTableDataChanged();
			if(TabEmulsion.tblEmulsionMessungen!=null)TabEmulsion.tblEmulsionMessungen.fireTableDataChanged();
			setDividers(false);
		}
		Main.frameMain.repaint();
	}
}
