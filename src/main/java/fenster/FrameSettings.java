/*
 * Builds a settings dialog that loads measurement limits, display colors, data-rotation,
 * CSV-header and automatic-reference options from Conf, lets the user edit them, and writes them
 * back. The constructor reads every value, lays out three titled panels above a button row, and
 * shows the dialog as its last step. With modal true, the constructor therefore returns only once
 * the dialog is disposed. The OK, Apply and Cancel buttons and the window close box all go through
 * close. close records the choice in closed, copies the fields into Conf on OK or Apply, and
 * disposes the dialog unless Apply was pressed.
 */
package fenster;

import data.Conf;
import data.FloatEditDocument;
import data.IntEditDocument;
import data.Word;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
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

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

import main.Main;
import main.TabEmulsion;

/**
 * Dialog whose fields are filled from Conf once, in the constructor; no field is reloaded later,
 * so edits made elsewhere while it is open are not shown.
 */
public class FrameSettings extends JDialog {

	public static final int LF_CLOSED_NOT = 0;
	public static final int LF_CLOSED_CANCELLED = 1;
	public static final int LF_CLOSED_OK = 2;
	public static final int LF_CLOSED_APPLY = 3;	
	/**
	 * Public so a caller can read how the dialog ended once a modal constructor has returned; it
	 * stays LF_CLOSED_NOT until a button or the close box is used.
	 */
	public int closed = LF_CLOSED_NOT;
		
	private final JTextField txtOilSumBottom;
	private final JTextField txtWaterBottom;
	private final JTextField txtEoilBottom;
	private final JTextField txtOilSumTop;
	private final JTextField txtWaterTop;
	private final JTextField txtEOilTop;
	
	
	private final JCheckBox chkRotationEnable;
	private final JTextField txtRotateAt;
	private final JTextField txtRotateCnt;
	private final JCheckBox chkCSVWriteHeader;
	
	private final JCheckBox chkAutoRefEnable;
	private final JTextField txtAutoRefInterval;
	private final JCheckBox chkRefOnInvalid;
	
	
	private final JButton btnOK;
	private final JButton btnCancel;
	private final JButton btnApply;	

	/**
	 * Palette shared by all six color boxes; Conf stores the selected index into this array, not
	 * the color, so reordering or removing entries changes the meaning of saved settings. Its 13
	 * entries give valid indices 0 to 12.
	 */
	public static Color[] LimitColors = new Color[]{
			Color.black,
			Color.red,
			new Color(0x660099),
			Color.cyan,
			new Color(0x0080ff),
			Color.blue,
			Color.green,
			new Color(0x008000),
			Color.yellow,
			Color.orange,
			Color.lightGray,
			Color.gray,
			Color.darkGray
	};	
	
	/**
	 * Index-based color pickers: the three Limit boxes hold the limit-line colors and the three
	 * Value boxes the value colors for oil sum, water and oil part.
	 */
	JComboBox colorBoxLimitSum;
	JComboBox colorBoxLimitWater;
	JComboBox colorBoxLimitEOil;
	JComboBox colorBoxValueSum;
	JComboBox colorBoxValueWater;
	JComboBox colorBoxValueEOil;
	
	private final JLabel lblOilSumLimit;
	private final JLabel lblWaterLimit;
	private final JLabel lblEOilLimit;
	
	private final JLabel lblBlank;
	private final JLabel lblLow;
	private final JLabel lblHigh;
	private final JLabel lblColorLimit;
	private final JLabel lblColorValue;	
	
	/**
	 * Everything here runs before the dialog becomes visible; setVisible(true) is the final
	 * statement because for a modal dialog it blocks until the dialog closes.
	 */
	public FrameSettings(JFrame owner, boolean modal){

		super(owner, Word.word("frm_settings_title","Einstellungen"), modal);

		// When emulsion is off, the water and oil-part rows are never added to the layout, but
		// their fields still exist and are still read and saved by close.
		boolean emulsion_enabled = Conf.getConfigValueInt("emulsion_enabled") == 1;
                
                // A config value of 1 selects comma as decimal separator; any other value,
                // including 0, selects a point.
                char sep = (Conf.getConfigValueInt("separator") == 1) ? ',' : '.';
                Main.log.finer("separator: "+sep+" <-> "+Conf.getConfigValueInt("separator"));
          
		// Each limit field gets its own FloatEditDocument built with the chosen separator; a
		// Document cannot be shared between text components.
		txtOilSumBottom = new JTextField( new FloatEditDocument(sep),"",12);
		txtWaterBottom = new JTextField( new FloatEditDocument(sep),"",12);
		txtEoilBottom = new JTextField( new FloatEditDocument(sep),"",12);
		txtOilSumTop = new JTextField( new FloatEditDocument(sep),"",12);
		txtWaterTop = new JTextField( new FloatEditDocument(sep),"",12);
		txtEOilTop = new JTextField( new FloatEditDocument(sep),"",12);

		// Stored limits are passed through Main.applyDecimalSeparator before display; close
		// reverses this by turning commas back into points before parsing.
		txtOilSumBottom.setText(Main.applyDecimalSeparator(Conf.getConfigValue("grenze_messwert_unten")));
		txtWaterBottom.setText(Main.applyDecimalSeparator(Conf.getConfigValue("grenze_water_unten")));
		txtEoilBottom.setText(Main.applyDecimalSeparator(Conf.getConfigValue("grenze_eoil_unten")));
		txtOilSumTop.setText(Main.applyDecimalSeparator(Conf.getConfigValue("grenze_messwert_oben")));
		txtWaterTop.setText(Main.applyDecimalSeparator(Conf.getConfigValue("grenze_water_oben")));
		txtEOilTop.setText(Main.applyDecimalSeparator(Conf.getConfigValue("grenze_eoil_oben")));		
		
		Dimension dimTxt = new Dimension(80,22);
		txtOilSumBottom.setPreferredSize(dimTxt);
		txtWaterBottom.setPreferredSize(dimTxt);
		txtEoilBottom.setPreferredSize(dimTxt);
		txtOilSumTop.setPreferredSize(dimTxt);
		txtWaterTop.setPreferredSize(dimTxt);
		txtEOilTop.setPreferredSize(dimTxt);			
		
		txtOilSumBottom.setHorizontalAlignment(JTextField.CENTER);
		txtWaterBottom.setHorizontalAlignment(JTextField.CENTER);
		txtEoilBottom.setHorizontalAlignment(JTextField.CENTER);
		txtOilSumTop.setHorizontalAlignment(JTextField.CENTER);
		txtWaterTop.setHorizontalAlignment(JTextField.CENTER);
		txtEOilTop.setHorizontalAlignment(JTextField.CENTER);		
		
		
		colorBoxLimitSum = new JComboBox(LimitColors);
		colorBoxLimitWater = new JComboBox(LimitColors);
		colorBoxLimitEOil = new JComboBox(LimitColors);
		colorBoxValueSum = new JComboBox(LimitColors);
		colorBoxValueWater = new JComboBox(LimitColors);
		colorBoxValueEOil = new JComboBox(LimitColors);
		
		// Row count equals the palette size, so the whole palette shows in the popup without
		// scrolling.
		colorBoxLimitSum.setMaximumRowCount(LimitColors.length);
		colorBoxLimitWater.setMaximumRowCount(LimitColors.length);
		colorBoxLimitEOil.setMaximumRowCount(LimitColors.length);
		colorBoxValueSum.setMaximumRowCount(LimitColors.length);
		colorBoxValueWater.setMaximumRowCount(LimitColors.length);
		colorBoxValueEOil.setMaximumRowCount(LimitColors.length);

		Dimension dimCol = new Dimension(120,22);		
		colorBoxLimitSum.setPreferredSize(dimCol);
		colorBoxLimitWater.setPreferredSize(dimCol);
		colorBoxLimitEOil.setPreferredSize(dimCol);
		colorBoxValueSum.setPreferredSize(dimCol);
		colorBoxValueWater.setPreferredSize(dimCol);
		colorBoxValueEOil.setPreferredSize(dimCol);
		
		// Each box gets its own renderer instance because one renderer component is reused for
		// every cell of the list it paints.
		colorBoxLimitSum.setRenderer(new MyCellRenderer() );
		colorBoxLimitWater.setRenderer(new MyCellRenderer() );
		colorBoxLimitEOil.setRenderer(new MyCellRenderer() );
		colorBoxValueSum.setRenderer(new MyCellRenderer() );
		colorBoxValueWater.setRenderer(new MyCellRenderer() );
		colorBoxValueEOil.setRenderer(new MyCellRenderer() );
		
		// The stored integer is used directly as an index; JComboBox.setSelectedIndex throws
		// IllegalArgumentException for values below -1 or at or above 13.
		colorBoxLimitSum.setSelectedIndex(Conf.getConfigValueInt("grenze_messwert_color"));
		colorBoxLimitWater.setSelectedIndex(Conf.getConfigValueInt("grenze_water_color"));
		colorBoxLimitEOil.setSelectedIndex(Conf.getConfigValueInt("grenze_eoil_color"));
		colorBoxValueSum.setSelectedIndex(Conf.getConfigValueInt("value_color_messwert"));
		colorBoxValueWater.setSelectedIndex(Conf.getConfigValueInt("value_color_water"));
		colorBoxValueEOil.setSelectedIndex(Conf.getConfigValueInt("value_color_eoil"));
		
		
		lblBlank = new JLabel("",SwingConstants.LEFT);
		lblLow = new JLabel(Word.word("border1", "Low"), SwingConstants.CENTER);
		lblHigh = new JLabel(Word.word("border2", "High"), SwingConstants.CENTER);
		lblColorValue = new JLabel(Word.word("lblColorValue", "Value Color"), SwingConstants.CENTER);
		lblColorLimit = new JLabel(Word.word("lblColorLimit", "Limit Color"), SwingConstants.CENTER);
		lblOilSumLimit = new JLabel(Word.word("lbl_OilSumLimit", "Oil Sum")+" ", SwingConstants.RIGHT);
		lblWaterLimit = new JLabel(Word.word("lbl_Water_Limit", "Water")+" ", SwingConstants.RIGHT);
		lblEOilLimit = new JLabel(Word.word("lbl_EOil_Limit", "Oil Part")+" ", SwingConstants.RIGHT);
		Container all = this.getContentPane();
		all.setLayout(new BorderLayout());
		
		Container container_limits = new Container();
		container_limits.setLayout(new GridBagLayout());
		Container container_datarotation = new Container();
		container_datarotation.setLayout(new GridBagLayout());
		Container container_autoref = new Container();
		container_autoref.setLayout(new GridBagLayout());
		
		// One constraints object is reused for every add in all three containers; only the fields
		// set again take new values, so weightx 1.0 and horizontal fill set for column 1 stay in
		// effect for every later column and for the containers below.
		GridBagConstraints c = new GridBagConstraints();

		c.gridx = 0;
		// With gridx fixed and gridy RELATIVE, each add lands one row below the previous component
		// in that column; this grid is therefore built column by column, and every column must add
		// its rows in the same order (header, oil sum, water, oil part) for the rows to line up.
		c.gridy = GridBagConstraints.RELATIVE;
		c.gridwidth = 1;
		c.gridheight = 1;			
		c.insets = new Insets(2,2,2,2);
		c.anchor = GridBagConstraints.WEST;
		container_limits.add(lblBlank,c);
		container_limits.add(lblOilSumLimit,c);
		if(emulsion_enabled)container_limits.add(lblWaterLimit,c);
		if(emulsion_enabled)container_limits.add(lblEOilLimit,c);
		// Column 1 holds the value colors, column 2 the low limits, column 3 the high limits and
		// column 4 the limit colors, each headed by a label in row 0.
		c.gridx = 1;
		c.gridy = GridBagConstraints.RELATIVE;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;						
		c.anchor = GridBagConstraints.CENTER;
		container_limits.add(lblColorValue,c);
		container_limits.add(colorBoxValueSum,c);
		if(emulsion_enabled)container_limits.add(colorBoxValueWater,c);
		if(emulsion_enabled)container_limits.add(colorBoxValueEOil,c);		
		c.gridx = 2;
		c.gridy = GridBagConstraints.RELATIVE;
		c.anchor = GridBagConstraints.CENTER;
		container_limits.add(lblLow,c);
		container_limits.add(txtOilSumBottom,c);
		if(emulsion_enabled)container_limits.add(txtWaterBottom,c);
		if(emulsion_enabled)container_limits.add(txtEoilBottom,c);
		
		c.gridx = 3;
		c.gridy = GridBagConstraints.RELATIVE;
		c.anchor = GridBagConstraints.CENTER;
		container_limits.add(lblHigh,c);
		container_limits.add(txtOilSumTop,c);
		if(emulsion_enabled)container_limits.add(txtWaterTop,c);
		if(emulsion_enabled)container_limits.add(txtEOilTop,c);

		c.gridx = 4;
		c.gridy = GridBagConstraints.RELATIVE;
		c.anchor = GridBagConstraints.CENTER;
		container_limits.add(lblColorLimit,c);
		container_limits.add(colorBoxLimitSum,c);
		if(emulsion_enabled)container_limits.add(colorBoxLimitWater,c);
		if(emulsion_enabled)container_limits.add(colorBoxLimitEOil,c);		
		// Column 5 holds only empty labels; they occupy grid cells but show nothing.
		c.gridx = 5;
		c.gridy = GridBagConstraints.RELATIVE;
		c.anchor = GridBagConstraints.CENTER;
		container_limits.add(new JLabel(""),c);
		container_limits.add(new JLabel(""),c);
		container_limits.add(new JLabel(""),c);
		if(emulsion_enabled)container_limits.add(new JLabel(""),c);
		if(emulsion_enabled)container_limits.add(new JLabel(""),c);
		if(emulsion_enabled)container_limits.add(new JLabel(""),c);
		
		
		
		// The rotation fields use IntEditDocument, yet close parses them with Double.parseDouble
		// and stores the result as a double.
		txtRotateAt = new JTextField(new IntEditDocument(),"",12);
		txtRotateCnt = new JTextField(new IntEditDocument(),"",12);

		txtRotateAt.setText(Conf.getConfigValueInt("data_rotate_at")+"");
		txtRotateCnt.setText(Conf.getConfigValueInt("data_rotate_cnt")+"");
		txtRotateAt.setPreferredSize(dimTxt);
		txtRotateCnt.setPreferredSize(dimTxt);
		txtRotateAt.setHorizontalAlignment(JTextField.CENTER);
		txtRotateCnt.setHorizontalAlignment(JTextField.CENTER);	
		
		chkRotationEnable = new JCheckBox(Word.word("datarotation_checkbox", "Enable Datarotation"), Conf.getConfigValueInt("data_rotate_enabled") == 1);

		// The listener only reacts to later toggles, so the initial enabled state of both fields
		// is set separately from the same config value.
		chkRotationEnable.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
			    txtRotateAt.setEnabled( !(e.getStateChange() == ItemEvent.DESELECTED) );
				txtRotateCnt.setEnabled( !(e.getStateChange() == ItemEvent.DESELECTED) );
			}
		});
		// Must match the checkbox's initial selection; otherwise the fields start enabled while
		// rotation is off, or the other way round.
		txtRotateAt.setEnabled( Conf.getConfigValueInt("data_rotate_enabled") == 1 );
		txtRotateCnt.setEnabled( Conf.getConfigValueInt("data_rotate_enabled") == 1 );

		chkCSVWriteHeader = new JCheckBox(Word.word("chkCSVWriteHeader", "Write Headers To CSV Files"), Conf.getConfigValueInt("csv_write_header") == 1);

		
		// Rows in this container: checkbox, then cut-off-after, then cut-off-count, then the CSV
		// header checkbox in column 0 alone.
		c.gridx = 0;
		c.gridy = GridBagConstraints.RELATIVE;
		c.gridwidth = 1;
		c.gridheight = 1;			
		c.insets = new Insets(2,2,2,2);
		c.anchor = GridBagConstraints.WEST;
		JLabel lbl2 = new JLabel(Word.word("datarotation_label_after", "Cut off data after "), SwingConstants.RIGHT);
		JLabel lbl3 = new JLabel(Word.word("datarotation_label_count", "Cut off "), SwingConstants.RIGHT);
		container_datarotation.add(chkRotationEnable,c);
		container_datarotation.add(lbl2,c);
		container_datarotation.add(lbl3,c);
		
		container_datarotation.add(chkCSVWriteHeader,c);
		
		c.gridx = 1;
		c.gridy = GridBagConstraints.RELATIVE;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;						
		c.anchor = GridBagConstraints.CENTER;
		// The blank label fills row 0 of column 1, next to the checkbox, so the text fields drop
		// to rows 1 and 2 beside their labels.
		JLabel lbl4= new JLabel(" ", SwingConstants.RIGHT);
		container_datarotation.add(lbl4,c);
		container_datarotation.add(txtRotateAt,c);
		container_datarotation.add(txtRotateCnt,c);

		c.gridx = 2;
		c.gridy = GridBagConstraints.RELATIVE;
		c.anchor = GridBagConstraints.CENTER;
		JLabel lbl7 = new JLabel(" ", SwingConstants.RIGHT);
		JLabel lbl8 = new JLabel("measurements", SwingConstants.LEFT);
		JLabel lbl9 = new JLabel("measurements", SwingConstants.LEFT);
		container_datarotation.add(lbl7,c);
		container_datarotation.add(lbl8,c);
		container_datarotation.add(lbl9,c);
		

		
		txtAutoRefInterval = new JTextField(new IntEditDocument(),"",12);

		txtAutoRefInterval.setText(Conf.getConfigValueInt("autoref_interval_m")+"");
		txtAutoRefInterval.setPreferredSize(dimTxt);
		txtAutoRefInterval.setHorizontalAlignment(JTextField.CENTER);
		
		// The checkbox has no text of its own; its caption is the label lbl17 in column 0 of the
		// same row.
		chkRefOnInvalid = new JCheckBox("", Conf.getConfigValueInt("autoref_on_ref_invalid") == 1);
		
		chkAutoRefEnable = new JCheckBox(Word.word("autoref_checkbox", "Enable Automatic References"), Conf.getConfigValueInt("autoref_enabled") == 1);

		// Same enable pattern as data rotation: toggling automatic references enables or disables
		// both the interval field and the on-invalid checkbox.
		chkAutoRefEnable.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
			    txtAutoRefInterval.setEnabled( !(e.getStateChange() == ItemEvent.DESELECTED) );
				chkRefOnInvalid.setEnabled( !(e.getStateChange() == ItemEvent.DESELECTED) );
			}
		});
		// Sets the initial state, which the listener does not cover because it fires only on a
		// change.
		txtAutoRefInterval.setEnabled( Conf.getConfigValueInt("autoref_enabled") == 1 );
		chkRefOnInvalid.setEnabled( Conf.getConfigValueInt("autoref_enabled") == 1 );

		
		c.gridx = 0;
		c.gridy = GridBagConstraints.RELATIVE;
		c.gridwidth = 1;
		c.gridheight = 1;			
		c.insets = new Insets(2,2,2,2);
		c.anchor = GridBagConstraints.WEST;
		JLabel lbl10 = new JLabel(Word.word("autoref_interval", "Automatic Reference every "), SwingConstants.RIGHT);
		JLabel lbl17 = new JLabel(Word.word("autoref_invalid", "Reference when Invalid "), SwingConstants.RIGHT);
		container_autoref.add(chkAutoRefEnable,c);
		container_autoref.add(lbl10,c);
		container_autoref.add(lbl17,c);
		c.gridx = 1;
		c.gridy = GridBagConstraints.RELATIVE;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;						
		c.anchor = GridBagConstraints.CENTER;
		JLabel lbl12 = new JLabel(" ", SwingConstants.RIGHT);
		container_autoref.add(lbl12,c);
		container_autoref.add(txtAutoRefInterval,c);
		container_autoref.add(chkRefOnInvalid,c);

		c.gridx = 2;
		c.gridy = GridBagConstraints.RELATIVE;
		c.anchor = GridBagConstraints.CENTER;
		JLabel lbl13 = new JLabel(" ", SwingConstants.RIGHT);
		JLabel lbl14 = new JLabel("minutes", SwingConstants.LEFT);
		container_autoref.add(lbl13,c);
		container_autoref.add(lbl14,c);	
		
		
		JPanel pnlButtons = new JPanel( new FlowLayout(FlowLayout.TRAILING) );
		btnOK = new JButton(Word.word("buttonOK", "OK"));
		btnApply = new JButton(Word.word("btnApply", "Apply"));
		btnCancel = new JButton(Word.word("buttonCancel", "Cancel"));
		// All three buttons and the close box funnel into close; only the code passed decides
		// whether values are saved and whether the dialog stays open.
		btnOK.addActionListener( new ActionListener(){  public void actionPerformed(ActionEvent e){ close(LF_CLOSED_OK); } } );
		btnApply.addActionListener( new ActionListener(){  public void actionPerformed(ActionEvent e){ close(LF_CLOSED_APPLY); } } );
		btnCancel.addActionListener( new ActionListener(){  public void actionPerformed(ActionEvent e){ close(LF_CLOSED_CANCELLED); } } );
		pnlButtons.add(btnOK);
		pnlButtons.add(btnApply);
		pnlButtons.add(btnCancel);

		
		JPanel pnl_limits = new JPanel();
		pnl_limits.setBorder(BorderFactory.createTitledBorder(Word.word("frm_SetLimits","Set Limits...")));
		pnl_limits.add(container_limits);

		
		JPanel pnl_center = new JPanel();
		// Two equal-height rows: data rotation above, automatic references below.
		pnl_center.setLayout(new GridLayout(2,1));
		
		JPanel pnl_datarotation = new JPanel();
		pnl_datarotation.setBorder(BorderFactory.createTitledBorder(Word.word("datarotation_title","Datarotation and Files")));
		pnl_datarotation.add(container_datarotation);
		
		JPanel pnl_autoref = new JPanel();
		pnl_autoref.setBorder(BorderFactory.createTitledBorder(Word.word("autoref_title","Automatic References (needs restart)")));
		pnl_autoref.add(container_autoref);	
		
		pnl_center.add(pnl_datarotation);
		pnl_center.add(pnl_autoref);

		all.add(pnl_limits,BorderLayout.NORTH);
		all.add(pnl_center,BorderLayout.CENTER);
		all.add(pnlButtons,BorderLayout.SOUTH);
		
		// pack sizes the dialog from the preferred sizes set above; resizing is then turned off,
		// and the dialog is centred on the owner.
		this.pack();
		this.setResizable(false);
		this.setLocationRelativeTo(owner);
		// Routes the close box to windowClosing, so closing the window counts as Cancel.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				FrameSettings.this.windowClosing(e);
			}
		});
		// For a modal dialog this call blocks until close disposes the dialog; Apply does not
		// dispose it, so the call keeps blocking after an Apply.
		this.setVisible(true);
		

		
	}
	
	/**
	 * Single exit path for the dialog; closer is one of the LF_CLOSED constants and is kept in
	 * closed before anything else happens.
	 */
	private void close(int closer)
	{		
		closed = closer;
		// Apply writes the same values as OK. A later Cancel does not restore the previous values,
		// so applied settings stay in Conf.
		if (closed == LF_CLOSED_OK || closed == LF_CLOSED_APPLY)
		{			
			Main.log.finer("Closed: OK or APPLY");						
			
			// Commas become points so Double.parseDouble accepts either separator; for example
			// "1,5" becomes "1.5" and parses to 1.5.
			String um = txtOilSumBottom.getText().replaceAll(",","\\.");
			String uw = txtWaterBottom.getText().replaceAll(",","\\.");
			String ue = txtEoilBottom.getText().replaceAll(",","\\.");
			String om = txtOilSumTop.getText().replaceAll(",","\\.");
			String ow = txtWaterTop.getText().replaceAll(",","\\.");
			String oe = txtEOilTop.getText().replaceAll(",","\\.");
			// A field that does not parse is stored as NaN, which also covers an empty field
			// clearing the limit. The failure is logged only if the text was not empty, so blank
			// limits pass silently.
			try{ Conf.setConfigValue("grenze_messwert_unten", Double.parseDouble(um)); }
			catch(NumberFormatException ex){ Conf.setConfigValue("grenze_messwert_unten",Double.NaN); if(!um.equals("")) Main.log.finer("grenze_messwert_unten "+ex); }
			try{ Conf.setConfigValue("grenze_water_unten", Double.parseDouble(uw)); }
			catch(NumberFormatException ex){ Conf.setConfigValue("grenze_water_unten",Double.NaN); if(!uw.equals("")) Main.log.finer("grenze_water_unten "+ex); }
			try{ Conf.setConfigValue("grenze_eoil_unten", Double.parseDouble(ue)); }
			catch(NumberFormatException ex){ Conf.setConfigValue("grenze_eoil_unten",Double.NaN); if(!ue.equals("")) Main.log.finer("grenze_eoil_unten "+ex); }
			try{ Conf.setConfigValue("grenze_messwert_oben", Double.parseDouble(om)); }
			catch(NumberFormatException ex){ Conf.setConfigValue("grenze_messwert_oben",Double.NaN); if(!om.equals("")) Main.log.finer("grenze_messwert_oben "+ex); }
			try{ Conf.setConfigValue("grenze_water_oben", Double.parseDouble(ow)); }
			catch(NumberFormatException ex){ Conf.setConfigValue("grenze_water_oben",Double.NaN); if(!ow.equals("")) Main.log.finer("grenze_water_oben "+ex); }
			try{ Conf.setConfigValue("grenze_eoil_oben", Double.parseDouble(oe)); }
			catch(NumberFormatException ex){ Conf.setConfigValue("grenze_eoil_oben",Double.NaN); if(!oe.equals("")) Main.log.finer("grenze_eoil_oben "+ex); }	
			
			// Stores the palette index of each box, matching the order of LimitColors.
			Conf.setConfigValue("grenze_messwert_color", colorBoxLimitSum.getSelectedIndex());
			Conf.setConfigValue("grenze_water_color", colorBoxLimitWater.getSelectedIndex());
			Conf.setConfigValue("grenze_eoil_color", colorBoxLimitEOil.getSelectedIndex());
			Conf.setConfigValue("value_color_messwert", colorBoxValueSum.getSelectedIndex());
			Conf.setConfigValue("value_color_water", colorBoxValueWater.getSelectedIndex());
			Conf.setConfigValue("value_color_eoil", colorBoxValueEOil.getSelectedIndex());
			
			
			// Repaints any open curve frames once the limits and colors are in Conf, so they show
			// the new values at once.
			if(Kurve.frameKurve != null) Kurve.frameKurve.repaint();
			if(TabEmulsion.frameEKurve != null) TabEmulsion.frameEKurve.repaint();
			
			// Checkbox states are stored as 1.0 or 0.0, matching the == 1 tests the constructor
			// uses to read them.
			Conf.setConfigValue("data_rotate_enabled", (chkRotationEnable.getModel().isSelected() ? 1.0 : 0.0) );
			// Unlike the limits, these fields are parsed without swapping commas for points, and
			// every failure is logged, including an empty field, before NaN is stored.
			try{ Conf.setConfigValue("data_rotate_at", Double.parseDouble(txtRotateAt.getText())); }catch(NumberFormatException ex){ Conf.setConfigValue("data_rotate_at",Double.NaN); Main.log.finer("data_rotate_at "+ex); }
			try{ Conf.setConfigValue("data_rotate_cnt", Double.parseDouble(txtRotateCnt.getText())); }catch(NumberFormatException ex){ Conf.setConfigValue("data_rotate_cnt",Double.NaN); Main.log.finer("data_rotate_cnt "+ex); }
			
			Conf.setConfigValue("csv_write_header", (chkCSVWriteHeader.getModel().isSelected() ? 1.0 : 0.0) );
			
			Conf.setConfigValue("autoref_enabled", (chkAutoRefEnable.getModel().isSelected() ? 1.0 : 0.0) );
			// A non-integer or empty interval stores nothing, so the previous interval stays in
			// Conf; it is only logged.
			try{ Conf.setConfigValue("autoref_interval_m", Integer.parseInt(txtAutoRefInterval.getText())); }catch(NumberFormatException ex){ Main.log.finer("autoref_interval_m "+ex); }	
			Conf.setConfigValue("autoref_on_ref_invalid", (chkRefOnInvalid.getModel().isSelected() ? 1.0 : 0.0) );

			
			
		}
		else{
			Main.log.finer("Closed: Discard");
		}	
		
		// Apply keeps the dialog open for further edits; OK and Cancel dispose it, which ends a
		// modal setVisible call in the constructor.
		if(closed != LF_CLOSED_APPLY)
			this.dispose();			
	}
	
	/**
	 * Public handler called by the window adapter; closing the window discards any edits not yet
	 * applied.
	 */
	public void windowClosing(WindowEvent e) {
		close(LF_CLOSED_CANCELLED);
	}
	
	/**
	 * Draws each palette entry as a button-shaped swatch filled with its color; the selection and
	 * focus flags are ignored, so a selected entry looks the same as the others.
	 */
	class MyCellRenderer extends JButton implements ListCellRenderer {
	    
	    public MyCellRenderer() {
			setOpaque(true);
	    }
	    // only the renderer itself may change the background color
	    boolean b = false;
	    /**
	     * Calls made while b is false are dropped, so color changes from outside
	     * getListCellRendererComponent never replace the swatch color.
	     */
	    public void setBackground(Color bg)
	    {
	    	if(!b) return;
	    	super.setBackground(bg);
	    }
	    /**
	     * Returns the same component for every cell and recolors it each time; value must be a
	     * Color, which holds because every item comes from LimitColors.
	     */
	    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
	    	b = true;
			// A single space as text, so no words are drawn and only the background color shows.
			setText(" ");
			// Runs while b is true, so this call is the one that reaches JButton.setBackground; b
			// is cleared right after.
			setBackground((Color)value);
			b = false;
	    	return this;
	    }
	}
}
