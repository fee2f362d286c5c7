/*
 * Builds a dialog that reads the Wago I/O settings from Conf when it is constructed and writes
 * them back only when OK is pressed. Each of the eight analog outputs (mA 0..3, then V 0..3) gets
 * a measurand combo, a register field and a bottom and a top field, all keyed as
 * wago_<mA|V>_<kind>_<i>. The Test and Send buttons talk to the module with the typed values
 * without touching Conf, and each shows its boolean result through report. OK and Cancel both end
 * in dispose.
 */
package fenster;

import data.Conf;
import data.FloatEditDocument;
import data.IntEditDocument;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import komm.WagoModbus;

import main.Main;

/**
 * Settings of the Wago I/O module: address, port and the measurand, register and bottom..top
 * range of its four mA and four voltage outputs. The constructor builds the dialog; the caller
 * shows it.
 */
public class DlgSettingsWago extends JDialog {

	/**
	 * Index = measurand code of WagoModbus.OutputMeasure; 0 leaves the output alone.
	 */
	private static final Vector<String> measurands = new Vector<>(java.util.List.of("-", "Oil",
			"Water", "Oil Part", "T0", "T1", "T2", "T3", "Brightness", "Zero"));

	/**
	 * Index t is the first index of the per-output arrays and also part of the key: t = 0 reads
	 * wago_mA_..., t = 1 reads wago_V_....
	 */
	private static final String[] OUTPUTS = { "mA", "V" };

	/**
	 * Checked only when the stored value is exactly 1; close writes back 1 or 0.
	 */
	private final JCheckBox chkEnabled = new JCheckBox("Wago I/O enabled", Conf.getConfigValueInt("wago_enabled") == 1);
	private final JTextField[] txtIP = new JTextField[4];
	private final JTextField txtPort = intField("wago_Port");
	/**
	 * First index is the output type from OUTPUTS, second the output number 0..3; the constructor
	 * fills every cell.
	 */
	private final JComboBox<String>[][] cboMeasurand = new JComboBox[2][4];
	private final JTextField[][] txtChannel = new JTextField[2][4];
	private final JTextField[][] txtBottom = new JTextField[2][4];
	private final JTextField[][] txtTop = new JTextField[2][4];
	private final JTextField txtSendChannel = new JTextField(new IntEditDocument(), "", 6);
	private final JTextField txtSendValue = new JTextField(new IntEditDocument(), "", 6);

	/**
	 * Returns the shared list itself, not a copy: the same Vector every measurand combo is built
	 * from.
	 */
	public static Vector<String> getMeasurands() {
		return measurands;
	}

	public DlgSettingsWago(JFrame owner, boolean modal) {
		super(owner, "Wago I/O Settings", modal);

		JPanel pnlConnection = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pnlConnection.setBorder(BorderFactory.createTitledBorder("Connection"));
		pnlConnection.add(chkEnabled);
		pnlConnection.add(new JLabel("Address:"));
		for (int i = 0; i < txtIP.length; i++) {
			txtIP[i] = intField("wago_IP" + i);
			pnlConnection.add(txtIP[i]);
		}
		pnlConnection.add(new JLabel("Port:"));
		pnlConnection.add(txtPort);
		JButton btnTest = new JButton("Test");
		// The typed octets and port are used as they stand and are not stored; an empty port field
		// makes parseInt throw inside the listener.
		btnTest.addActionListener(e -> report(WagoModbus.Init(true, address(), Integer.parseInt(txtPort.getText()))));
		pnlConnection.add(btnTest);

		// Nine rows are the header row plus 2 × 4 output rows; the five columns match the five
		// header labels.
		JPanel pnlOutputs = new JPanel(new GridLayout(9, 5, 4, 2));
		pnlOutputs.setBorder(BorderFactory.createTitledBorder("Analog Outputs"));
		for (String head : new String[] { "Output", "Measurand", "Register", "Bottom", "Top" })
			pnlOutputs.add(new JLabel(head));
		for (int t = 0; t < OUTPUTS.length; t++) {
			for (int i = 0; i < 4; i++) {
				String key = "wago_" + OUTPUTS[t] + "_";
				cboMeasurand[t][i] = new JComboBox<>(measurands);
				// The stored code is used directly as the list index, so it must lie between 0 and
				// 9; JComboBox rejects any other value except -1 with an IllegalArgumentException.
				cboMeasurand[t][i].setSelectedIndex(Conf.getConfigValueInt(key + "measurand_" + i));
				txtChannel[t][i] = intField(key + "channel_" + i);
				// Bottom and top show Conf's value turned into text by string concatenation, while
				// the register goes through getConfigValueInt.
				txtBottom[t][i] = new JTextField(new FloatEditDocument('.'), Conf.getConfigValue(key + "bottom_" + i) + "", 6);
				txtTop[t][i] = new JTextField(new FloatEditDocument('.'), Conf.getConfigValue(key + "top_" + i) + "", 6);
				pnlOutputs.add(new JLabel(OUTPUTS[t] + " " + i));
				pnlOutputs.add(cboMeasurand[t][i]);
				pnlOutputs.add(txtChannel[t][i]);
				pnlOutputs.add(txtBottom[t][i]);
				pnlOutputs.add(txtTop[t][i]);
			}
		}

		JPanel pnlSend = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pnlSend.setBorder(BorderFactory.createTitledBorder("Test Output"));
		pnlSend.add(new JLabel("Register:"));
		pnlSend.add(txtSendChannel);
		pnlSend.add(new JLabel("Value:"));
		pnlSend.add(txtSendValue);
		JButton btnSend = new JButton("Send");
		btnSend.addActionListener(e -> report(WagoModbus.SetWagoChannel(Integer.parseInt(txtSendChannel.getText()),
				Integer.parseInt(txtSendValue.getText()), this)));
		pnlSend.add(btnSend);

		JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		JButton btnOK = new JButton("OK");
		JButton btnCancel = new JButton("Cancel");
		btnOK.addActionListener(e -> close(true));
		btnCancel.addActionListener(e -> close(false));
		pnlButtons.add(btnOK);
		pnlButtons.add(btnCancel);

		JPanel pnlCenter = new JPanel(new BorderLayout());
		pnlCenter.add(pnlOutputs, BorderLayout.CENTER);
		pnlCenter.add(pnlSend, BorderLayout.SOUTH);
		Container all = getContentPane();
		all.setLayout(new BorderLayout());
		all.add(pnlConnection, BorderLayout.NORTH);
		all.add(pnlCenter, BorderLayout.CENTER);
		all.add(pnlButtons, BorderLayout.SOUTH);
		// pack comes first so the dialog already has its size when it is centred over the owner.
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Integer fields are five columns wide and start with Conf's integer value for the key, e.g.
	 * wago_Port.
	 */
	private static JTextField intField(String key) {
		return new JTextField(new IntEditDocument(), Conf.getConfigValueInt(key) + "", 5);
	}

	private String address() {
		return txtIP[0].getText() + "." + txtIP[1].getText() + "." + txtIP[2].getText() + "." + txtIP[3].getText();
	}

	private void report(boolean ok) {
		JOptionPane.showMessageDialog(this, ok ? "Wago I/O answered" : "Wago I/O did not answer", "Wago I/O",
				ok ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * OK stores every field in Conf and re-initialises the module connection; Cancel drops the
	 * edits.
	 */
	private void close(boolean ok) {
		// Every text field is parsed with Double.parseDouble, so OK needs each one to hold a
		// number; the measurand is stored as its list index, not its text.
		if (ok) {
			Conf.setConfigValueInt("wago_enabled", chkEnabled.isSelected() ? 1 : 0);
			for (int i = 0; i < txtIP.length; i++)
				Conf.setConfigValue("wago_IP" + i, Double.parseDouble(txtIP[i].getText()));
			Conf.setConfigValue("wago_Port", Double.parseDouble(txtPort.getText()));
			for (int t = 0; t < OUTPUTS.length; t++) {
				for (int i = 0; i < 4; i++) {
					String key = "wago_" + OUTPUTS[t] + "_";
					Conf.setConfigValueInt(key + "measurand_" + i, cboMeasurand[t][i].getSelectedIndex());
					Conf.setConfigValue(key + "channel_" + i, Double.parseDouble(txtChannel[t][i].getText()));
					Conf.setConfigValue(key + "bottom_" + i, Double.parseDouble(txtBottom[t][i].getText()));
					Conf.setConfigValue(key + "top_" + i, Double.parseDouble(txtTop[t][i].getText()));
				}
			}
			// Unlike the Test button, this call passes no address or port, and it comes after all
			// the Conf writes above.
			WagoModbus.Init(false);
			Main.log.finer("Closed: OK");
		} else {
			Main.log.finer("Closed: Discard");
		}
		// Reached on both OK and Cancel, so the dialog is released either way.
		dispose();
	}
}
