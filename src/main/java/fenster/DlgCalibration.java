/*
 * Shows a modal or modeless dialog for editing six calibration coefficients, laid out as b * x + a
 * for oil, water and eoil, and, in developer mode, seventeen constants. The constructor fills
 * every text field from Conf and from a fresh Const, builds the panels and makes the dialog
 * visible as its last step. Close, Save and Enter in any field all go through close, which writes
 * every field into Conf and Const.store and then disposes the dialog. The title-bar close button
 * also goes through close, but it only discards. How the dialog ended is left in the public closed
 * field, and Save additionally persists Conf after close has written the values.
 */
package fenster;

import data.Conf;
import data.Const;
import data.FloatEditDocument;
import data.Word;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import main.Main;

/**
 * Dialog for editing the calibration values and, in developer mode,
 * the constants.
 */
public class DlgCalibration extends JDialog implements ActionListener {
    /**
     * Values for closed that tell the caller how the dialog ended; only close changes closed, so
     * FD_CLOSED_NOT remains until the first close.
     */
    public static final int FD_CLOSED_NOT = 0; // Has not been closed yet
    public static final int FD_CLOSED_CANCELLED = 1; // Changes have been discarded
    public static final int FD_CLOSED_OK = 2; // Closed via the Close button, changes have been applied
    public static final int FD_CLOSED_APPLY = 3; // Changes have been applied via Save or <enter>
    private final JButton btnSave, btnClose; // Close of the dialog via JButton press
    /**
     * Public so the caller can read the outcome; with a modal dialog setVisible blocks until
     * dispose, so the value is final once the constructor returns.
     */
    public int closed = FD_CLOSED_NOT;

    /**
     * All 23 fields are built alike, with a FloatEditDocument as model, initial text and 12
     * columns; the constructor overwrites the text of each one with the current value from Conf or
     * Const, and close parses each with Double.parseDouble.
     */
    private final JTextField txt_oil_b = new JTextField(new FloatEditDocument(0), "oc", 12),
            txt_oil_a = new JTextField(new FloatEditDocument(0), "oc", 12),
            txt_water_b = new JTextField(new FloatEditDocument(0), "oc", 12),
            txt_water_a = new JTextField(new FloatEditDocument(0), "oc", 12),
            txt_eoil_b = new JTextField(new FloatEditDocument(0), "oc", 12),
            txt_eoil_a = new JTextField(new FloatEditDocument(0), "oc", 12),
            txt_const_Ts1 = new JTextField(new FloatEditDocument(0), "oc", 12),
            txt_const_Ts3 = new JTextField(new FloatEditDocument(0), "oc", 12),
            txt_const_Z1 = new JTextField(new FloatEditDocument(0), "oc", 12),
            txt_const_Z2 = new JTextField(new FloatEditDocument(0), "oc", 12),
            txt_const_Z3 = new JTextField(new FloatEditDocument(0), "oc", 12),
            txt_const_Z4 = new JTextField(new FloatEditDocument(0), "oc", 12),
            txt_const_Z5 = new JTextField(new FloatEditDocument(0), "oc", 12),
            txt_const_b0 = new JTextField(new FloatEditDocument(0), "oc", 12),
            txt_const_b1 = new JTextField(new FloatEditDocument(0), "oc", 12),
            txt_const_b2 = new JTextField(new FloatEditDocument(0), "oc", 12),
            txt_const_b3 = new JTextField(new FloatEditDocument(0), "oc", 12),
            txt_const_b4 = new JTextField(new FloatEditDocument(0), "oc", 12),
            txt_const_a0 = new JTextField(new FloatEditDocument(0), "oc", 12),
            txt_const_a1 = new JTextField(new FloatEditDocument(0), "oc", 12),
            txt_const_a2 = new JTextField(new FloatEditDocument(0), "oc", 12),
            txt_const_a3 = new JTextField(new FloatEditDocument(0), "oc", 12),
            txt_const_a4 = new JTextField(new FloatEditDocument(0), "oc", 12);

    /**
     * Builds the whole dialog and shows it at the end; the owner frame is used only to position
     * the dialog, since the JDialog itself is created with a null owner.
     */
    public DlgCalibration(JFrame owner, boolean modal) {
        super((Dialog) null, "Calibration", modal); // Beschriftung des Dialoges
        // A developer_mode above zero adds the constants panel and makes the dialog taller; at
        // zero or below only the calibration grid is shown.
        boolean developer = Conf.getConfigValueInt("developer_mode") > 0;
        JPanel pnlCalibration = new JPanel(),
                pnlConstants = new JPanel(),
                pnlButtons = new JPanel();
        btnClose = new JButton("Close");
        btnSave = new JButton(Word.word("save", "Save"));
        // Close and Save both apply the field values; they differ only in the closer recorded and
        // in whether Conf is written out afterwards.
        btnClose.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // FD_CLOSED_OK and FD_CLOSED_APPLY take the same path in close, apart from the log
                // text.
                close(FD_CLOSED_OK, e);
            }
        });
        btnSave.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                close(FD_CLOSED_APPLY, e);
                // Runs after close so that Conf.save writes the values close has just set; close
                // has already disposed the dialog, but that does not stop this listener from
                // finishing.
                Conf.save();
            }
        });
        pnlButtons.add(btnSave);
        pnlButtons.add(btnClose);
        txt_oil_b.setHorizontalAlignment(JTextField.CENTER);
        txt_oil_a.setHorizontalAlignment(JTextField.CENTER);
        txt_eoil_b.setHorizontalAlignment(JTextField.CENTER);
        txt_eoil_a.setHorizontalAlignment(JTextField.CENTER);
        txt_water_b.setHorizontalAlignment(JTextField.CENTER);
        txt_water_a.setHorizontalAlignment(JTextField.CENTER);
        // Enter in a calibration field calls actionPerformed, which applies all values and closes
        // the dialog like Save, but without Conf.save.
        txt_water_b.addActionListener(this);
        txt_water_a.addActionListener(this);
        txt_eoil_b.addActionListener(this);
        txt_eoil_a.addActionListener(this);
        txt_oil_b.addActionListener(this);
        txt_oil_a.addActionListener(this);
        // The water and eoil fields are filled and get listeners even when their rows are hidden,
        // so close then writes their unchanged values back to Conf.
        txt_oil_b.setText(Conf.getConfigValue("calib_oil_b") + "");
        txt_oil_a.setText(Conf.getConfigValue("calib_oil_a") + "");
        txt_water_b.setText(Conf.getConfigValue("calib_water_b") + "");
        txt_water_a.setText(Conf.getConfigValue("calib_water_a") + "");
        txt_eoil_b.setText(Conf.getConfigValue("calib_eoil_b") + "");
        txt_eoil_a.setText(Conf.getConfigValue("calib_eoil_a") + "");
        // Allgemeine Beschriftung werden für das Tabellarische Erscheinungsbild benötigt:
        JLabel lbl_head_0 = new JLabel(" "),
            lbl_head_b = new JLabel(" b * x ", JLabel.CENTER),
            lbl_head_a = new JLabel(" + a ", JLabel.CENTER),
            lbl_row_oi = new JLabel(Conf.lbl(this, "lbl_calib_oil")),
            lbl_row_ew = new JLabel(Conf.lbl(this, "lbl_calib_water")),
            lbl_row_eo = new JLabel(Conf.lbl(this, "lbl_calib_eoil"));
        lbl_row_oi.setHorizontalAlignment(JLabel.RIGHT);
        lbl_row_ew.setHorizontalAlignment(JLabel.RIGHT);
        lbl_row_eo.setHorizontalAlignment(JLabel.RIGHT);
        // For emulsion_enabled 0 or 1 the branches below add exactly 16 cells for the 4 by 4 grid.
        // With 0 there is a blank top row, the header, the oil row and a blank bottom row; with 1
        // there is the header followed by the oil, water and eoil rows. The fourth column is
        // always blank.
        pnlCalibration.setLayout(new GridLayout(4, 4, 4, 8));
        if (Conf.getConfigValueInt("emulsion_enabled") == 0) {
            pnlCalibration.add(new JLabel());
            pnlCalibration.add(new JLabel());
            pnlCalibration.add(new JLabel());
            pnlCalibration.add(new JLabel());
        }
        pnlCalibration.add(lbl_head_0);
        pnlCalibration.add(lbl_head_b);
        pnlCalibration.add(lbl_head_a);
        pnlCalibration.add(new JLabel());
        pnlCalibration.add(lbl_row_oi);
        pnlCalibration.add(txt_oil_b);
        pnlCalibration.add(txt_oil_a);
        pnlCalibration.add(new JLabel());
        if (Conf.getConfigValueInt("emulsion_enabled") == 1) {
            pnlCalibration.add(lbl_row_ew);
            pnlCalibration.add(txt_water_b);
            pnlCalibration.add(txt_water_a);
            pnlCalibration.add(new JLabel());
        }
        if (Conf.getConfigValueInt("emulsion_enabled") == 1) {
            pnlCalibration.add(lbl_row_eo);
            pnlCalibration.add(txt_eoil_b);
            pnlCalibration.add(txt_eoil_a);
            pnlCalibration.add(new JLabel());
        } else { // Empty labels fill the remaining cells of the GridLayout
            pnlCalibration.add(new JLabel());
            pnlCalibration.add(new JLabel());
            pnlCalibration.add(new JLabel());
            pnlCalibration.add(new JLabel());
        }
        // Enter applies the changes through actionPerformed, which also closes the dialog.
        pnlCalibration.setBorder(BorderFactory.createTitledBorder("  Calibration (press <enter> to apply changes):  "));
        // This instance only supplies the current constants for display; edited values go back
        // through the static Const.store in close, not through it.
        final Const c = new Const();
        txt_const_Ts1.setText(c.Ts1 + "");
        txt_const_Ts3.setText(c.Ts3 + "");
        txt_const_Z1.setText(c.Z1 + "");
        txt_const_Z2.setText(c.Z2 + "");
        txt_const_Z3.setText(c.Z3 + "");
        txt_const_Z4.setText(c.Z4 + "");
        txt_const_Z5.setText(c.Z5 + "");
        txt_const_b0.setText(c.b0 + "");
        txt_const_b1.setText(c.b1 + "");
        txt_const_b2.setText(c.b2 + "");
        txt_const_b3.setText(c.b3 + "");
        txt_const_b4.setText(c.b4 + "");
        txt_const_a0.setText(c.a0 + "");
        txt_const_a1.setText(c.a1 + "");
        txt_const_a2.setText(c.a2 + "");
        txt_const_a3.setText(c.a3 + "");
        txt_const_a4.setText(c.a4 + "");
        JLabel lbl_Ts1 = new JLabel(" Ts1: "),
                lbl_Ts3 = new JLabel(" Ts3: "),
                lbl_Z1 = new JLabel(" Z1: "),
                lbl_Z2 = new JLabel(" Z2: "),
                lbl_Z3 = new JLabel(" Z3: "),
                lbl_Z4 = new JLabel(" Z4: "),
                lbl_Z5 = new JLabel(" Z5: "),
                lbl_b0 = new JLabel(" b0: "),
                lbl_b1 = new JLabel(" b1: "),
                lbl_b2 = new JLabel(" b2: "),
                lbl_b3 = new JLabel(" b3: "),
                lbl_b4 = new JLabel(" b4: "),
                lbl_a0 = new JLabel(" a0: "),
                lbl_a1 = new JLabel(" a1: "),
                lbl_a2 = new JLabel(" a2: "),
                lbl_a3 = new JLabel(" a3: "),
                lbl_a4 = new JLabel(" a4: ");
        lbl_Ts1.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
        // The 11 rows by 5 columns must match the 55 entries of cmp. In the first label/field
        // pair, Ts1 and Ts3 fill rows 1 and 2 and Z1 to Z5 fill rows 6 to 10. In the second pair,
        // b0 to b4 fill rows 1 to 5 and a0 to a4 fill rows 7 to 11. The fifth column is blank, and
        // adding or removing one entry shifts every later cell.
        pnlConstants.setLayout(new GridLayout(11, 5, 16, 0));
        // All cells of the constants grid, row by row; labels and text fields get formatted below
        JComponent[] cmp = new JComponent[] {lbl_Ts1, txt_const_Ts1, lbl_b0, txt_const_b0, new JLabel(),
                lbl_Ts3, txt_const_Ts3, lbl_b1, txt_const_b1, new JLabel(), new JLabel(), new JLabel(),
                lbl_b2, txt_const_b2, new JLabel(), new JLabel(), new JLabel(),
                lbl_b3, txt_const_b3, new JLabel(), new JLabel(), new JLabel(),
                lbl_b4, txt_const_b4, new JLabel(), lbl_Z1, txt_const_Z1, new JLabel(), new JLabel(), new JLabel(),
                lbl_Z2, txt_const_Z2, lbl_a0, txt_const_a0, new JLabel(), lbl_Z3, txt_const_Z3, lbl_a1, txt_const_a1, new JLabel(),
                lbl_Z4, txt_const_Z4, lbl_a2, txt_const_a2, new JLabel(), lbl_Z5, txt_const_Z5, lbl_a3, txt_const_a3, new JLabel(),
                new JLabel(), new JLabel(), lbl_a4, txt_const_a4, new JLabel()};
        // Every JLabel, including the blank fillers, is right-aligned; every text field is centred
        // and gets this dialog as action listener, so Enter in a constant field also applies and
        // closes.
        for (JComponent cp : cmp) {
            if (cp instanceof JLabel) {
                ((JLabel) cp).setHorizontalAlignment(JLabel.RIGHT);
            }
            if (cp instanceof JTextField) {
                ((JTextField) cp).setHorizontalAlignment(JTextField.CENTER);
                ((JTextField) cp).addActionListener(this);
            }
            cp.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
            pnlConstants.add(cp);
        }
        pnlConstants.setBorder(BorderFactory.createTitledBorder("  Constants (press <enter> to apply changes):  "));
        // By default one row holds only the calibration; in developer mode a second row is added,
        // and the constants sit above the calibration because pnlCenter_Const is added first.
        JPanel pnlCenter = new JPanel(new GridLayout(1, 1, 16, 0));
        if (developer)
            pnlCenter.setLayout(new GridLayout(2, 1, 16, 0));
        JPanel pnlCenter_Const = new JPanel(new GridLayout(1, 2, 8, 0)),
                pnlCenter_Calib = new JPanel(new GridLayout(1, 1, 8, 0));
        pnlCenter_Const.add(pnlConstants);
        pnlCenter_Calib.add(pnlCalibration);
        if (developer) {
            pnlCenter.add(pnlCenter_Const);
        }
        pnlCenter.add(pnlCenter_Calib);
        JPanel pnlTop = new JPanel(new GridLayout(2, 1, 8, 0));
        pnlTop.add(new JLabel("Changes made here get applied instantly. Previous measures won't get updated though.\n", JLabel.CENTER));
        pnlTop.add(new JLabel("Make sure to save the settings.", JLabel.CENTER));
        pnlTop.setBorder(BorderFactory.createEmptyBorder(12, 12, 0, 12));
        pnlCenter_Const.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
        pnlCenter_Calib.setBorder(BorderFactory.createEmptyBorder(6, 0, 12, 0));
        pnlCenter.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 8));
        Container cp = getContentPane();
        cp.setLayout(new BorderLayout(16, 16));
        cp.add(pnlTop, BorderLayout.NORTH);
        cp.add(pnlCenter, BorderLayout.CENTER);
        cp.add(pnlButtons, BorderLayout.SOUTH);
        // pack lays out the children first, then setSize replaces the packed size with a fixed one
        // chosen by the developer flag.
        pack();
        if (developer) setSize(700, 630);
        else setSize(700, 320);
        // Comes after sizing so that centring uses the final size.
        setLocationRelativeTo(owner);
        // The title-bar close button discards the edits like any other close but Close and Save.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Passing no event is enough because close reads only closer.
                close(FD_CLOSED_CANCELLED, null);
            }
        });
        // Must stay last: for a modal dialog this call blocks until close disposes the dialog, so
        // any code after it would run only once the dialog is gone.
        setVisible(true);
    }

    /**
     * Common exit for every way of closing. For OK and APPLY it turns each empty field into 0.0 so
     * that Double.parseDouble does not throw on an empty string, writes the six calibration values
     * to Conf, reloads those fields from Conf and passes all 17 constants to Const.store. For any
     * other closer nothing is written.
     */
    private void close(int closer, ActionEvent e) {
        closed = closer;
        if (closed == FD_CLOSED_OK || closed == FD_CLOSED_APPLY) {
            Main.log.finer("Closed: " + (closed == FD_CLOSED_OK ? "OK" : "APPLY"));
            if (txt_oil_b.getText().equals("")) txt_oil_b.setText("0.0");
            if (txt_oil_a.getText().equals("")) txt_oil_a.setText("0.0");
            if (txt_eoil_b.getText().equals("")) txt_eoil_b.setText("0.0");
            if (txt_eoil_a.getText().equals("")) txt_eoil_a.setText("0.0");
            if (txt_water_b.getText().equals("")) txt_water_b.setText("0.0");
            if (txt_water_a.getText().equals("")) txt_water_a.setText("0.0");
            // Example: an oil b field left empty has become 0.0 above, so calib_oil_b is set to
            // the double 0.0.
            Conf.setConfigValue("calib_oil_b", Double.parseDouble(txt_oil_b.getText()));
            Conf.setConfigValue("calib_oil_a", Double.parseDouble(txt_oil_a.getText()));
            Conf.setConfigValue("calib_eoil_b", Double.parseDouble(txt_eoil_b.getText()));
            Conf.setConfigValue("calib_eoil_a", Double.parseDouble(txt_eoil_a.getText()));
            Conf.setConfigValue("calib_water_b", Double.parseDouble(txt_water_b.getText()));
            Conf.setConfigValue("calib_water_a", Double.parseDouble(txt_water_a.getText()));
            // Reading back from Conf makes the fields show what Conf holds after the update.
            txt_oil_b.setText(Conf.getConfigValue("calib_oil_b") + "");
            txt_oil_a.setText(Conf.getConfigValue("calib_oil_a") + "");
            txt_eoil_b.setText(Conf.getConfigValue("calib_eoil_b") + "");
            txt_eoil_a.setText(Conf.getConfigValue("calib_eoil_a") + "");
            txt_water_b.setText(Conf.getConfigValue("calib_water_b") + "");
            txt_water_a.setText(Conf.getConfigValue("calib_water_a") + "");

            // The constants are stored even when developer mode hid their panel; in that case they
            // carry the values Const had when the dialog opened.
            if (txt_const_Ts1.getText().equals("")) txt_const_Ts1.setText("0.0");
            if (txt_const_Ts3.getText().equals("")) txt_const_Ts3.setText("0.0");
            if (txt_const_Z1.getText().equals("")) txt_const_Z1.setText("0.0");
            if (txt_const_Z2.getText().equals("")) txt_const_Z2.setText("0.0");
            if (txt_const_Z3.getText().equals("")) txt_const_Z3.setText("0.0");
            if (txt_const_Z4.getText().equals("")) txt_const_Z4.setText("0.0");
            if (txt_const_Z5.getText().equals("")) txt_const_Z5.setText("0.0");
            if (txt_const_b0.getText().equals("")) txt_const_b0.setText("0.0");
            if (txt_const_b1.getText().equals("")) txt_const_b1.setText("0.0");
            if (txt_const_b2.getText().equals("")) txt_const_b2.setText("0.0");
            if (txt_const_b3.getText().equals("")) txt_const_b3.setText("0.0");
            if (txt_const_b4.getText().equals("")) txt_const_b4.setText("0.0");
            if (txt_const_a0.getText().equals("")) txt_const_a0.setText("0.0");
            if (txt_const_a1.getText().equals("")) txt_const_a1.setText("0.0");
            if (txt_const_a2.getText().equals("")) txt_const_a2.setText("0.0");
            if (txt_const_a3.getText().equals("")) txt_const_a3.setText("0.0");
            if (txt_const_a4.getText().equals("")) txt_const_a4.setText("0.0");
            // The argument order must match Const.store: Ts1, Ts3, Z1 to Z5, b0 to b4, a0 to a4,
            // seventeen values in all.
            Const.store(Double.parseDouble(txt_const_Ts1.getText()), Double.parseDouble(txt_const_Ts3.getText()),
                    Double.parseDouble(txt_const_Z1.getText()), Double.parseDouble(txt_const_Z2.getText()),
                    Double.parseDouble(txt_const_Z3.getText()), Double.parseDouble(txt_const_Z4.getText()), Double.parseDouble(txt_const_Z5.getText()),
                    Double.parseDouble(txt_const_b0.getText()), Double.parseDouble(txt_const_b1.getText()), Double.parseDouble(txt_const_b2.getText()), Double.parseDouble(txt_const_b3.getText()), Double.parseDouble(txt_const_b4.getText()),
                    Double.parseDouble(txt_const_a0.getText()), Double.parseDouble(txt_const_a1.getText()), Double.parseDouble(txt_const_a2.getText()), Double.parseDouble(txt_const_a3.getText()), Double.parseDouble(txt_const_a4.getText()));
        } else {
            Main.log.finer("Closed: Discard");
        }
        // Runs for every closer, so the dialog is disposed after any call to close.
        dispose();
    }

    /**
     * Shared listener of all 23 text fields: Enter in any one of them applies every field, not
     * just the one edited, and closes the dialog.
     */
    public void actionPerformed(ActionEvent e) {
        close(FD_CLOSED_APPLY, e);
    }
}
