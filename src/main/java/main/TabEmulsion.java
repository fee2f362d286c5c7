/*
 * Builds the emulsion tab and drives measurements on Main.APP_DEVICE from it: a split pane with
 * the measurement table on the left and a control column on the right. Create must run before the
 * other methods, because they use the static widgets it builds; a call with global true also makes
 * the TableEmulsion model and registers it as a measure listener. Single shots, a background
 * auto-measure loop and referencing all go through Main.APP_DEVICE, and the table receives the
 * results. A big-display layout swaps the split pane's contents, and SetBigDisplayValues fills its
 * value labels, adding limit borders. enterEmulsionMode and leaveEmulsionMode hand the channel and
 * frequency selections back and forth between this tab and the main window.
 */
package main;

import data.Conf;
import data.Formula;
import data.Word;

import fenster.DlgSettingsWago;
import fenster.EmulsionKurve;
import fenster.Fortschritt;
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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import komm.WagoModbus;

import objects.Measure;
import objects.TableEmulsion;

public class TabEmulsion {

	/**
	 * Interval in milliseconds between measurements, 60000 divided by the selected measures per
	 * minute; only the frequency combo's action listener writes it, and single-shot measures pass
	 * it to the device.
	 */
	public static long duration;

	public static JSplitPane dataTableTab;
	/**
	 * Table model shared by both layouts of this tab; it is created only when Create is called
	 * with global true, and the graph button replays its emulsionData.
	 */
	public static TableEmulsion tblEmulsionMessungen;
	public static EmulsionKurve frameEKurve;

	private static JTable jtbEmulsionTabelle;
	private static JScrollBar scrEmulsionDaten;
	private static JScrollPane scrollEmulsionTabelle;
	private static ImageLabel imgDataTable;
	private static JPanel pnlDataControls;
	private static JButton btnEmulsionKurve;
	public static JButton btnEmulsionReference;
	private static JButton btnEmulsionClear;
	public static JButton btnEmulsionDataSave;
	public static JButton btnEmulsionMeasure;
	public static JButton btnEmulsionFire;
	public static JButton btnEmulsionFireBig;
	private static JComboBox<String> cboEmulsionChannel;
	private static JComboBox<Integer> cboEmulsionFrequency;
	private static JButton btnCalibration;
	private static JButton btnModbus;

	private static JButton btnEmulsionBigDisplay;
	private static JButton btnNormalDisplay;
	private static JButton btnFontPlus = new JButton("+");
	private static JButton btnFontMinus = new JButton("-");
	/**
	 * Font size of the big value labels, kept between 16 and 256 in steps of 8 by
	 * SetBigDisplayFont and the plus/minus buttons.
	 */
	private static int BigDisplayFontsize;
	/**
	 * These three labels are created once and reused each time the big display is built, so values
	 * set while the normal layout shows are kept.
	 */
	private static final JLabel lblBigDisplayEOil = new JLabel("", JLabel.CENTER);
	private static final JLabel lblBigDisplayWater = new JLabel("", JLabel.CENTER);
	private static final JLabel lblBigDisplayBrightness = new JLabel("", JLabel.CENTER);

	/**
	 * Formats the three values to three decimals, so 0.5 becomes "0.500" before
	 * Main.applyDecimalSeparator. It marks oil part and water with a 64-pixel border in their
	 * configured limit colour when they lie outside the configured range. Limits and colour
	 * indices are read from Conf on every call, so settings changes show with the next value; each
	 * colour index must be a valid index into FrameSettings.LimitColors.
	 */
	public static void SetBigDisplayValues(double water, double eoil, double brightness) {
		String e = Main.applyDecimalSeparator(String.format("%01.03f", eoil));
		String w = Main.applyDecimalSeparator(String.format("%01.03f", water));
		String b = Main.applyDecimalSeparator(String.format("%01.03f", brightness));

		double grenze_water_unten	= Conf.getConfigValue("grenze_water_unten");
		double grenze_water_oben	= Conf.getConfigValue("grenze_water_oben");
		double grenze_eoil_unten	= Conf.getConfigValue("grenze_eoil_unten");
		double grenze_eoil_oben		= Conf.getConfigValue("grenze_eoil_oben");
		Color color_limit_water		= FrameSettings.LimitColors[Conf.getConfigValueInt("grenze_water_color")];
		Color color_limit_eoil		= FrameSettings.LimitColors[Conf.getConfigValueInt("grenze_eoil_color")];
		Color color_value_water		= FrameSettings.LimitColors[Conf.getConfigValueInt("value_color_water")];
		Color color_value_eoil		= FrameSettings.LimitColors[Conf.getConfigValueInt("value_color_eoil")];

		// A value exactly on a limit counts as inside: with limits 0.2 and 0.8, eoil 0.8 clears
		// the border while 0.801 sets it. Both out-of-range branches draw the same border.
		if (eoil > grenze_eoil_oben) {
			lblBigDisplayEOil.setBorder(BorderFactory.createLineBorder(color_limit_eoil, 64));
		} else if (eoil < grenze_eoil_unten) {
			lblBigDisplayEOil.setBorder(BorderFactory.createLineBorder(color_limit_eoil, 64));
		} else {
			lblBigDisplayEOil.setBorder(null);
		}

		if (water > grenze_water_oben) {
			lblBigDisplayWater.setBorder(BorderFactory.createLineBorder(color_limit_water, 64));
		} else if (water < grenze_water_unten) {
			lblBigDisplayWater.setBorder(BorderFactory.createLineBorder(color_limit_water, 64));
		} else {
			lblBigDisplayWater.setBorder(null);
		}

		lblBigDisplayEOil.setForeground(color_value_eoil);
		lblBigDisplayWater.setForeground(color_value_water);

		lblBigDisplayEOil.setText(e);
		lblBigDisplayWater.setText(w);
		// Brightness gets no limit check or colour, only its text.
		lblBigDisplayBrightness.setText("Brightness: " + b);
	}

	/**
	 * Button states are decided from the size before clamping; then the size is clamped and
	 * applied to both value labels. The tooltips name the size one step of 8 away: at 24, minus
	 * offers 16 and plus offers 32.
	 */
	public static void SetBigDisplayFont() {
		btnFontMinus.setEnabled(BigDisplayFontsize > 16);
		btnFontPlus.setEnabled(BigDisplayFontsize < 256);
		if (BigDisplayFontsize < 16) BigDisplayFontsize = 16; // Min 16
		if (BigDisplayFontsize > 256) BigDisplayFontsize = 256; // Max 256
		lblBigDisplayEOil.setFont(lblBigDisplayEOil.getFont().deriveFont((float) BigDisplayFontsize));
		lblBigDisplayWater.setFont(lblBigDisplayWater.getFont().deriveFont((float) BigDisplayFontsize));
		btnFontMinus.setToolTipText(btnFontMinus.isEnabled() ? "Set Fontsize To " + (BigDisplayFontsize - 8) : "");
		btnFontPlus.setToolTipText(btnFontPlus.isEnabled() ? "Set Fontsize To " + (BigDisplayFontsize + 8) : "");
	}

	/**
	 * Builds all widgets and listeners and returns the new split pane, also stored in
	 * dataTableTab. With global false it reuses the tblEmulsionMessungen built by an earlier call
	 * with global true.
	 */
	public static JSplitPane Create(boolean global) {
		// New buttons on every Create, so listeners of an earlier Create don't add up.
		btnFontPlus = new JButton("+");
		btnFontMinus = new JButton("-");
		// Check if incorrect values were loaded
		BigDisplayFontsize = Conf.getConfigValueInt("big_display_fontsize");
		// Clamps the loaded size into 16..256 and sets the button states before any label or
		// listener uses the size.
		SetBigDisplayFont();

		if (global) {
			tblEmulsionMessungen = new TableEmulsion();
			Main.APP_DEVICE.addMeasureListener(tblEmulsionMessungen);
		}

		//********** Left side (DataTable/Table)
		jtbEmulsionTabelle = new JTable(tblEmulsionMessungen);
		jtbEmulsionTabelle.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		jtbEmulsionTabelle.setRowSelectionAllowed(false);
		jtbEmulsionTabelle.getTableHeader().setReorderingAllowed(false);

		// Column widths are read per column from Conf under keys built from the model's index(i),
		// the same keys the margin listener below writes back.
		for (int i=0; i<jtbEmulsionTabelle.getColumnCount(); i++) {
			jtbEmulsionTabelle.getColumnModel().getColumn(i).setPreferredWidth(
				Conf.getConfigValueInt("tblemul_col_width" + tblEmulsionMessungen.index(i)));
		}

		// Each wheel notch moves the vertical bar by 50 units; two notches down from 100 give 200.
		// The result is bounded below by the bar minimum, and the bar's model keeps the value at
		// most maximum minus extent. scrEmulsionDaten is assigned further down in Create and is
		// read only when a wheel event arrives.
		jtbEmulsionTabelle.addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				int value = scrEmulsionDaten.getValue();
				value += (e.getWheelRotation() * 50);
				value = Math.max(value, scrEmulsionDaten.getMinimum());
				value = Math.min(value, scrEmulsionDaten.getMaximum() +
					scrEmulsionDaten.getModel().getExtent()
				);
				scrEmulsionDaten.setValue(value);
			}
		});
		jtbEmulsionTabelle.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
			@Override public void columnAdded(TableColumnModelEvent e) {}
			@Override public void columnRemoved(TableColumnModelEvent e) {}
			@Override public void columnMoved(TableColumnModelEvent e) {}
			@Override public void columnSelectionChanged(ListSelectionEvent e) {}
			@Override
			public void columnMarginChanged(ChangeEvent e) {
				// Width changes made while the main frame is hidden are not written to Conf, so
				// layout work done before the window shows leaves the stored widths as they were.
				if (!Main.frameMain.isVisible()) return;
				//update config
				Main.log.finer("storing tblEmul col-widths");
				// Every column's current width is saved, not only the one that changed.
				for (int i=0; i<tblEmulsionMessungen.getColumnCount(); i++) {
					Conf.setConfigValue(
						"tblemul_col_width" + tblEmulsionMessungen.index(i),
						jtbEmulsionTabelle.getColumnModel().getColumn(i).getWidth()
					);
				}
			}
		});
		scrollEmulsionTabelle = new JScrollPane(jtbEmulsionTabelle);

		//*** scrollbar
		scrEmulsionDaten = scrollEmulsionTabelle.getVerticalScrollBar();
		// Keeps the table scrolled to the newest row. Main.autoscroll is a request that this
		// listener consumes, and it is honoured only if the view was at the bottom at the previous
		// adjustment. Setting maximum plus extent lands at the bottom, because the bar model
		// limits the value to maximum minus extent.
		scrEmulsionDaten.addAdjustmentListener(new AdjustmentListener() {
			private boolean autoscroll = true;
			@Override public void adjustmentValueChanged(AdjustmentEvent e) {
				if (Main.autoscroll && autoscroll) {
					Main.autoscroll = false;
					scrEmulsionDaten.setValue(
						scrEmulsionDaten.getMaximum()+scrEmulsionDaten.getModel().getExtent()
					);
				} else {
					// Recomputes whether the view sits at the bottom: maximum 1000, extent 200 and
					// value 800 give true. Once the user scrolls up, requests are ignored until
					// the view is back at the bottom.
					autoscroll = (
						scrEmulsionDaten.getMaximum() ==
						scrEmulsionDaten.getValue()+scrEmulsionDaten.getModel().getExtent()
					);
				}
			}
		});


		//********** Right side (DataTable/Controls)
		if (!new File("bin/res/logo_datatable.png").exists())
			JOptionPane.showMessageDialog(null, "bin/res/logo_datatable.png not found", "Warning", JOptionPane.WARNING_MESSAGE);

		// The icon is set even when the file is missing; only the warning above reports that case.
		imgDataTable = new ImageLabel("");
		imgDataTable.setIcon(new ImageIcon("bin/res/logo_datatable.png"));
		imgDataTable.setAlignmentX(0.5f);
		imgDataTable.setAlignmentY(0.5f);

		cboEmulsionChannel = new JComboBox<>(Measure.channel_names);
		cboEmulsionChannel.setBackground(Color.white);
		try {
			// The device's channel index is applied only if it lies within the combo's items.
			// Out-of-range values are only logged, and the combo keeps its first entry; an
			// exception resets both the device and the combo to channel 0.
			int temp = Main.APP_DEVICE.getChannel();
			Main.log.finer("selected channel:   " + temp);
			Main.log.finer("available channels: " + cboEmulsionChannel.getItemCount());
			if (temp < 0) Main.log.finer("selected channel < 0");
			else if (temp >= cboEmulsionChannel.getItemCount()) Main.log.finer("selected channel > available channels!");
			else cboEmulsionChannel.setSelectedIndex (temp);
		} catch (Exception e) {
			e.printStackTrace();
			Main.APP_DEVICE.setChannel(0);
			cboEmulsionChannel.setSelectedIndex(0);
		}
		cboEmulsionChannel.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				// While the device is referencing, a new selection is not sent to the device.
				if (Main.APP_DEVICE.isReferencing()) return;
				Main.APP_DEVICE.setChannel(cboEmulsionChannel.getSelectedIndex());
			}
		});

		// Items are measures per minute. The list depends on the config flag and on whether a
		// Modbus connection exists; the Modbus lists add rates above 120 or above 60 per minute.
		// For example, 3600 per minute gives an interval of 60000/3600 = 16 ms by integer
		// division.
		if (Conf.getConfigValueInt("more_measure_per_minute") > 0) {
			if (Main.APP_MODBUS_CONN) {
				cboEmulsionFrequency = new JComboBox<>(
					new Integer[]{6000,3600,2400,1200,600,300,240,120,90,75,60,45,30,20,15,12,10,6,5,4,3,2,1}
				);
			} else {
				cboEmulsionFrequency = new JComboBox<>(
					new Integer[]{120,90,75,60,45,30,20,15,12,10,6,5,4,3,2,1}
				);
			}
		} else {
			if (Main.APP_MODBUS_CONN) {
				cboEmulsionFrequency = new JComboBox<>(
					new Integer[]{3600,2400,1200,600,300,240,120,90,75,60,45,30,20,15,12,10,6,5,4,3,2,1}
				);
			} else {
				cboEmulsionFrequency = new JComboBox<>(
					new Integer[]{60,45,30,20,15,12,10,6,5,4,3,2,1}
				);
			}
		}

		cboEmulsionFrequency.setBackground(Color.white);
		// The stored index is used only if it fits the current list, whose length changes with the
		// settings above. The listener is added afterwards, so this selection alone does not set
		// duration.
		if (Conf.getConfigValueInt("measure_selected_freq") < cboEmulsionFrequency.getItemCount()) {
			cboEmulsionFrequency.setSelectedIndex(Conf.getConfigValueInt("measure_selected_freq"));
		}
		cboEmulsionFrequency.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				// For example, 12 per minute gives 5000 ms. The index is stored, not the rate, so
				// it names a different rate if the list changes.
				duration = 60000/cboEmulsionFrequency.getItemAt(cboEmulsionFrequency.getSelectedIndex());
				Conf.setConfigValueInt("measure_selected_freq", cboEmulsionFrequency.getSelectedIndex());
			}
		});

		btnCalibration = new JButton("Calibration...");
		btnCalibration.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				Formula.showDialog(Main.frameMain, true);
			}
		});
		btnCalibration.setAlignmentX(0.0f);

		btnModbus = new JButton("Modbus...");
		btnModbus.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				DlgSettingsWago ws = new DlgSettingsWago(Main.frameMain, false);
				ws.setVisible(true);
			}
		});
		btnModbus.setAlignmentX(0.0f);

		btnEmulsionFire = new JButton(Word.word("start"));
		btnEmulsionFireBig = new JButton(Word.word("start"));
		// One listener serves both start/stop buttons and toggles on the small button's text, so
		// both texts must stay equal. The save button is enabled here, and the loop thread
		// disables it again while it runs.
		ActionListener alFire = new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				btnEmulsionDataSave.setEnabled(true);
				if (btnEmulsionFire.getText().equals(Word.word("stop"))) {
					btnEmulsionFire.setText(Word.word("start"));
					btnEmulsionFireBig.setText(Word.word("start"));
					btnEmulsionFire.setForeground(Color.black);
					btnEmulsionFireBig.setForeground(Color.black);
				} else {
					btnEmulsionFire.setText(Word.word("stop"));
					btnEmulsionFireBig.setText(Word.word("stop"));
					btnEmulsionFire.setForeground(Color.red);
					btnEmulsionFireBig.setForeground(Color.red);
					// The loop thread stops when the button text is no longer "stop" or when
					// Main.frameMain becomes null. It polls every millisecond and reads its own
					// interval from the combo, not from the duration field.
					new Thread(new Runnable() {
						private long duration = 60000/cboEmulsionFrequency.getItemAt(cboEmulsionFrequency.getSelectedIndex());
						// Starting one interval in the past makes the first measure fire on the
						// first pass.
						private long start = (System.currentTimeMillis()-duration);
						private long wait = -1;
						@Override public void run() {
							Main.log.fine("AutoMeasure On");

							btnEmulsionDataSave.setEnabled(false);
							while (btnEmulsionFire.getText().equals(Word.word("stop")) && Main.frameMain != null) {
								// Time spent referencing is not counted. The pause start is
								// recorded once, and afterwards start moves forward by the pause
								// length: with interval 5000 and start 0, a reference from 3000 to
								// 7000 moves start to 4000, so the next measure fires at 9000.
								if (Main.APP_DEVICE.isReferencing()) {
									if (wait == -1) wait = System.currentTimeMillis();
								} else {
									//reference is over
									if (wait != -1) {
										start += (System.currentTimeMillis()-wait);
										wait = -1;
									}
									//check for timeout
									if ((System.currentTimeMillis()-start) >= duration) {
										Main.APP_DEVICE.startMeasure(duration);
										// Adding the interval to start, rather than resetting
										// start to now, keeps a fixed cadence. The interval is
										// read again after each measure, so a new rate applies
										// from the following measure.
										start += duration;
										duration = 60000/cboEmulsionFrequency.getItemAt(cboEmulsionFrequency.getSelectedIndex());
									}
								}

								try {Thread.sleep(1);
								} catch (Exception exc) {}
							}
							Main.log.fine("AutoMeasure Off");
							btnEmulsionDataSave.setEnabled(true);
						}
					}).start();
				}
			}
		};
		btnEmulsionFire.addActionListener(alFire);
		btnEmulsionFireBig.addActionListener(alFire);

		// Rebuilds the tab as a vertical layout with the brightness line, the water and oil values
		// with their captions, the shared table and a row of buttons. The table's scroll pane, the
		// big start button, the font buttons and the normal-display button are moved into this
		// layout, so the normal layout must put the scroll pane back.
		btnEmulsionBigDisplay = new JButton(Word.word("big_display", "Big Display"));
		btnEmulsionBigDisplay.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JLabel lbl_eoil		= new JLabel(" " + Word.word("label_big_display_eoil", "Oil Part:"));
				JLabel lbl_water	= new JLabel(" " + Word.word("label_big_display_water", "Water:"));

				lbl_eoil.setForeground(Color.black);
				lbl_water.setForeground(Color.black);

				lblBigDisplayEOil.setFont(lblBigDisplayEOil.getFont().deriveFont(	(float)BigDisplayFontsize));
				lblBigDisplayWater.setFont(lblBigDisplayWater.getFont().deriveFont(	(float)BigDisplayFontsize));
				lblBigDisplayEOil.setForeground(FrameSettings.LimitColors[Conf.getConfigValueInt("value_color_eoil")]);
				lblBigDisplayWater.setForeground(FrameSettings.LimitColors[Conf.getConfigValueInt("value_color_water")]);

				lblBigDisplayBrightness.setPreferredSize(new Dimension(48,32));
				lblBigDisplayBrightness.setText("Brightness: ");

				JPanel temp_main		= new JPanel(new BorderLayout());
				JPanel temp_display		= new JPanel(new BorderLayout(10,0));
				JPanel temp_labels		= new JPanel(new GridLayout(2,2));
				JPanel temp_values		= new JPanel(new GridLayout(2,1));
				JPanel temp_buttons		= new JPanel(new BorderLayout());
				JPanel temp_ritebuttons	= new JPanel(new GridLayout(2,2));
				JPanel temp_table		= new JPanel(new GridLayout(1,1));
				JPanel temp_leftbuttons	= new JPanel(new GridLayout(2,2));

				JButton btnSetLimits = new JButton(Word.word("btn_SetLimits", "Set Limits..."));
				btnSetLimits.addActionListener(new ActionListener() {
					@Override public void actionPerformed(ActionEvent e) {
						new FrameSettings(Main.frameMain, true);
					}
				});
				btnSetLimits.setAlignmentX(0.0f);

				// The copies run the first action listener of the single-measure and calibration
				// buttons, which is the one Create adds to each.
				JButton btnM = new JButton(btnEmulsionMeasure.getText());
				JButton btnC = new JButton(btnCalibration.getText());
				btnM.addActionListener(btnEmulsionMeasure.getActionListeners()[0]);
				btnC.addActionListener(btnCalibration.getActionListeners()[0]);

				temp_leftbuttons.add(btnSetLimits);
				temp_leftbuttons.add(btnM);
				temp_leftbuttons.add(btnC);
				temp_leftbuttons.add(btnEmulsionFireBig);

				temp_ritebuttons.add(btnFontPlus);
				temp_ritebuttons.add(btnFontMinus);

				temp_buttons.add(btnNormalDisplay, BorderLayout.CENTER);
				temp_buttons.add(temp_ritebuttons, BorderLayout.EAST);
				temp_buttons.add(temp_leftbuttons, BorderLayout.WEST);

				temp_main.setBackground		(Color.white);
				temp_display.setBackground	(Color.white);
				temp_labels.setBackground	(Color.white);
				temp_values.setBackground	(Color.white);
				temp_table.setBackground	(Color.white);

				tblEmulsionMessungen.setBigDisplay(true);
				scrollEmulsionTabelle.setPreferredSize(new Dimension((int) jtbEmulsionTabelle.getPreferredSize().getWidth() + 18, (int) jtbEmulsionTabelle.getPreferredSize().getHeight()));
				scrollEmulsionTabelle.setBackground(Color.white);
				jtbEmulsionTabelle.setBackground(Color.white);
				temp_table.add(scrollEmulsionTabelle);

				temp_labels.add(lbl_water);
				temp_labels.add(lbl_eoil);

				temp_values.add(lblBigDisplayWater);
				temp_values.add(lblBigDisplayEOil);

				temp_display.add(temp_labels, BorderLayout.WEST);
				temp_display.add(temp_values, BorderLayout.CENTER);
				temp_display.add(temp_table, BorderLayout.EAST);

				temp_main.add(lblBigDisplayBrightness, BorderLayout.NORTH);
				temp_main.add(temp_display, BorderLayout.CENTER);
				temp_main.add(temp_buttons, BorderLayout.SOUTH);

				// The bottom component is cleared, so the control column leaves the split pane
				// until the normal display is restored.
				dataTableTab.setOrientation(JSplitPane.VERTICAL_SPLIT);

				dataTableTab.setTopComponent(temp_main);
				dataTableTab.setBottomComponent(null);
			}
		});
		btnNormalDisplay = new JButton(Word.word("normal_display", "Default Display"));
		btnNormalDisplay.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Turns off the model's big-display mode, then restores the horizontal split with
				// the scroll pane and control column that Create placed there.
				tblEmulsionMessungen.setBigDisplay(false);
				dataTableTab.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
				dataTableTab.setLeftComponent(scrollEmulsionTabelle);
				dataTableTab.setRightComponent(pnlDataControls);
			}
		});
		btnFontPlus.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae) {
				// A step may pass a limit only until SetBigDisplayFont clamps it: a stored 250
				// plus 8 gives 258, clamped to 256.
				BigDisplayFontsize = BigDisplayFontsize + 8;
				SetBigDisplayFont();
			}
		});
		btnFontMinus.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				BigDisplayFontsize = BigDisplayFontsize - 8;
				SetBigDisplayFont();
			}
		});

		//Graph
		btnEmulsionKurve = new JButton(Word.word("graph_title"));
		// Each click opens a new graph window, registers it for future measurements and replays
		// every row already in the table into it.
		btnEmulsionKurve.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				Main.log.finer("Creating Emulsion-Graph");
				frameEKurve = new EmulsionKurve("Emulsionsmessungen");
				Main.APP_DEVICE.addMeasureListener(frameEKurve);
				for(Measure m : tblEmulsionMessungen.emulsionData) {
					frameEKurve.add(m);
				}
			}
		});
		//Single Measure
		btnEmulsionMeasure = new JButton(Word.word("singleMeasure"));
		btnEmulsionMeasure.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				// Ignored while referencing or while the auto-measure loop runs. It passes the
				// duration field, which only the frequency combo's listener sets.
				if (Main.APP_DEVICE.isReferencing() ||
					btnEmulsionFire.getText().equals(Word.word("stop"))) return;
				Main.APP_DEVICE.startMeasure(duration);
				jtbEmulsionTabelle.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
			}
		});
		//Reference
		btnEmulsionReference = new JButton(Word.word("btnReference", "Reference"));
		btnEmulsionReference.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				Main.log.fine("Reference on User Request");
				Main.APP_DEVICE.startReference();
			}
		});
		//Save
		btnEmulsionDataSave = new JButton(Word.word("store"));
		btnEmulsionDataSave.setEnabled(false);
		btnEmulsionDataSave.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				// Saving is refused while the auto-measure loop runs. A chosen name without ".csv"
				// gets it appended, so "run1" becomes "run1.csv".
				if (btnEmulsionFire.getText().equals(Word.word("stop"))) return;

				JFileChooser fc = new JFileChooser();
				fc.setFileFilter(new FileNameExtensionFilter("Excel Files", "csv"));
				fc.setCurrentDirectory(Main.GetDataDir());
				if (fc.showSaveDialog(Main.frameMain) == JFileChooser.APPROVE_OPTION) {
					String path = fc.getSelectedFile().getAbsolutePath();
					if (!path.endsWith(".csv")) path += ".csv";
					tblEmulsionMessungen.store(path);
				}
			}
		});
		//Clear
		btnEmulsionClear = new JButton(Word.word("clear"));
		btnEmulsionClear.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				if (JOptionPane.showConfirmDialog(
					Main.frameMain,
					Word.word("sure"),
					Word.word("clear"),
					JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION
				) {
					// The rows are removed only after the user confirms with OK.
					tblEmulsionMessungen.clear();
					scrEmulsionDaten.setSize(0,0);
				}
			}
		});

		// The controls stack vertically; the loop below left-aligns every child and caps its
		// height at 28 pixels, so rows do not stretch with the window.
		pnlDataControls = new JPanel();
		pnlDataControls.setLayout(new BoxLayout(pnlDataControls, BoxLayout.PAGE_AXIS));

		JPanel imagePanel = new JPanel();
		imagePanel.add(imgDataTable);
		imagePanel.setBackground(Color.white);
		imagePanel.setLayout(new FlowLayout());
		pnlDataControls.add(imagePanel);
		pnlDataControls.add(new JLabel(""));
		pnlDataControls.add(new JLabel("Display: "));
		pnlDataControls.add(btnEmulsionKurve);
		pnlDataControls.add(btnEmulsionBigDisplay);
		pnlDataControls.add(new JLabel(" "));
		pnlDataControls.add(new JLabel("Settings: "));
		pnlDataControls.add(btnCalibration);
		// The Modbus button is shown only when Wago Modbus is enabled, although its listener is
		// built in every case.
		if (WagoModbus.wago_enabled) pnlDataControls.add(btnModbus);
		pnlDataControls.add(new JLabel(" "));
		pnlDataControls.add(new JLabel("Control: "));
		pnlDataControls.add(btnEmulsionReference);
		pnlDataControls.add(new JLabel("   Single Shot"));
		JPanel SingleShot		= new JPanel(new GridLayout(1, 2));
		SingleShot.add(cboEmulsionChannel);
		SingleShot.add(btnEmulsionMeasure);
		pnlDataControls.add(SingleShot);
		pnlDataControls.add(new JLabel("   " + Word.word("fire")));
		JPanel MultiShot = new JPanel(new GridLayout(1, 2));
		MultiShot.add(cboEmulsionFrequency);
		MultiShot.add(btnEmulsionFire);
		pnlDataControls.add(MultiShot);
		pnlDataControls.add(new JLabel(" "));
		pnlDataControls.add(new JLabel("Data:"));
		JPanel DataControls = new JPanel(new GridLayout(1, 2));
		DataControls.add(btnEmulsionDataSave);
		DataControls.add(btnEmulsionClear);
		pnlDataControls.add(DataControls);

		// aligmnemnt and size fixes
		Dimension maxSize = new Dimension(2400,28);
		for (Component cmp : pnlDataControls.getComponents()) {
			((JComponent)cmp).setAlignmentX(0.0f);
			cmp.setMaximumSize(maxSize);
		}
		Dimension imgDim = new Dimension(200, 120);
		imgDataTable.setMinimumSize(		imgDim);
		imgDataTable.setPreferredSize(		imgDim);
		imgDataTable.setMaximumSize(		imgDim);
		imagePanel.setMinimumSize(			imgDim);
		imagePanel.setPreferredSize(		imgDim);
		imagePanel.setMaximumSize(			new Dimension(2000, 120));


		// A resize weight of 1.0 gives all extra width to the table, so the control column keeps
		// its width when the window grows.
		dataTableTab = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		dataTableTab.setLeftComponent(scrollEmulsionTabelle);
		dataTableTab.setRightComponent(pnlDataControls);
		dataTableTab.setResizeWeight(1.0d);
		dataTableTab.setDividerSize(1);
		dataTableTab.setEnabled(true);
		return dataTableTab;
	}

	public static int t_sleep = 40;

	/**
	 * Requires Create to have run, since it sets the tab's combos. Shows a progress message and
	 * checks the device interface version against 2.01. On failure it closes the message, informs
	 * the user and returns false without changing mode. Otherwise the device enters emulsion mode,
	 * and the main window's channel and frequency indices are copied into this tab before it
	 * returns true.
	 */
	public static boolean enterEmulsionMode() {
		Main.log.info("Entering Emulsion-Mode");
		Fortschritt.displayMessage(Word.word("enter_emulsion_mode", "Entering Emulsion-Mode"));

		Main.log.fine("Checking fw-version for Emulsion Mode");
		Main.log.fine("version: " + Main.APP_DEVICE.getInterfaceVersion());
		if (!Main.APP_DEVICE.checkInterfaceVersion(2.01)) {
			Fortschritt.close();
			JOptionPane.showMessageDialog(
				Main.frameMain,
				"For using the Emulsion-Feature, a newer firmware version is needed",
				"Firmwareversion insufficient!",
				JOptionPane.INFORMATION_MESSAGE
			);
			return false;
		}

		Main.APP_DEVICE.enterEmulsionMode();
		// Copying by index relies on the main frequency combo listing the same rates in the same
		// order; with another list, the same index names another rate.
		cboEmulsionChannel.setSelectedIndex(Main.cboChannel.getSelectedIndex());
		cboEmulsionFrequency.setSelectedIndex(Main.cboFrequence.getSelectedIndex());

		Fortschritt.close();
		return true;
	}

	/**
	 * The reverse handover: the tab's selections go back to the main window's combos before the
	 * device leaves emulsion mode, all between showing and closing a progress message.
	 */
	public static void leaveEmulsionMode() {
		Main.cboChannel.setSelectedIndex(cboEmulsionChannel.getSelectedIndex());
		Main.cboFrequence.setSelectedIndex(cboEmulsionFrequency.getSelectedIndex());

		Main.log.info("Leaving Emulsion-Mode");
		Fortschritt.displayMessage("Leaving Emulsion-Mode");

		Main.APP_DEVICE.leaveEmulsionMode();

		Fortschritt.close();
	}
}
