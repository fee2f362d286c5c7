/*
 * Edits how the program reaches the sensor: serial autodetect or Modbus/TCP with a four-octet
 * address and a port. The constructor loads the current values from Conf into fields and text
 * boxes, builds the form and shows itself, blocking while modal. The radio buttons enable or
 * disable the address and port inputs through selectionChanged. Save sends input through close,
 * which validates and writes Conf and then calls Conf.save, while Cancel only disposes. main opens
 * the dialog standalone after loading data/default.ini.
 */
package fenster;

import data.Conf;
import data.FloatEditDocument;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class FrmConnectionConfig extends JDialog {

   public static final int FD_CLOSED_CANCELLED = 0;
   public static final int FD_CLOSED_SAVE = 1;
   /**
    * Stays FD_CLOSED_CANCELLED unless close accepted a save. Failed validation resets it.
    */
   public int closed = FD_CLOSED_CANCELLED;

   private final JButton btnCancel, btnSave;
   private final JTextField txt_ip_00 = new JTextField(new FloatEditDocument(0), "oc", 12);
   private final JTextField txt_ip_01 = new JTextField(new FloatEditDocument(0), "oc", 12);
   private final JTextField txt_ip_02 = new JTextField(new FloatEditDocument(0), "oc", 12);
   private final JTextField txt_ip_03 = new JTextField(new FloatEditDocument(0), "oc", 12);
   private final JTextField txt_port = new JTextField(new FloatEditDocument(0), "oc", 12);
   private final JLabel lblIP, lblPort;
   private final JRadioButton rdoSerial, rdoModbus;

   /**
    * Working copies of the stored address octets, port and connection mode. They are loaded in the
    * constructor and overwritten by close during validation.
    */
   int modbus_addr[] = {0, 0, 0, 0};
   int modbus_port = 0;
   boolean modbus_conn;

   /**
    * The first argument is inserted into the prompt text and defaults to "start", giving "Please
    * edit the settings and start the application after saving."
    */
   public static void main(String[] args) {
      String arg = "start";
      if (args.length > 0) {
         arg = args[0];
      }
      Conf.load("data/default.ini");
      System.out.println("FrmConnectionConfig started");
      new FrmConnectionConfig(null, true, arg);
   }

   public FrmConnectionConfig(JFrame owner, boolean modal, String arg) {
      // The dialog is created without an owner window. The owner parameter is used only to
      // position it at setLocationRelativeTo.
      super((Dialog) null, "Sensor Connection Settings", modal);
      // The title-bar close disposes without calling close, so nothing is written and closed keeps
      // FD_CLOSED_CANCELLED.
      setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

      modbus_conn = (Conf.getConfigValueInt("sensor_modbus") == 1);
      modbus_port = Conf.getConfigValueInt("sensor_Port");
      modbus_addr[0] = Conf.getConfigValueInt("sensor_IP0");
      modbus_addr[1] = Conf.getConfigValueInt("sensor_IP1");
      modbus_addr[2] = Conf.getConfigValueInt("sensor_IP2");
      modbus_addr[3] = Conf.getConfigValueInt("sensor_IP3");

      txt_ip_00.setText(modbus_addr[0] + "");
      txt_ip_01.setText(modbus_addr[1] + "");
      txt_ip_02.setText(modbus_addr[2] + "");
      txt_ip_03.setText(modbus_addr[3] + "");
      txt_port.setText(modbus_port + "");

      final JPanel pnlButtons = new JPanel();
      btnCancel = new JButton("Cancel");
      btnSave = new JButton("Save");
      btnCancel.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            close(FD_CLOSED_CANCELLED, e);
         }
      });
      btnSave.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            close(FD_CLOSED_SAVE, e);
         }
      });
      pnlButtons.add(btnSave);
      pnlButtons.add(btnCancel);

      txt_ip_00.setHorizontalAlignment(JLabel.CENTER);
      txt_ip_01.setHorizontalAlignment(JLabel.CENTER);
      txt_ip_02.setHorizontalAlignment(JLabel.CENTER);
      txt_ip_03.setHorizontalAlignment(JLabel.CENTER);
      txt_port.setHorizontalAlignment(JLabel.CENTER);
      Dimension dimIP = new Dimension(64, 22);
      txt_ip_00.setMinimumSize(dimIP);
      txt_ip_01.setMinimumSize(dimIP);
      txt_ip_02.setMinimumSize(dimIP);
      txt_ip_03.setMinimumSize(dimIP);
      txt_port.setMinimumSize(new Dimension(64, 22));

      lblIP = new JLabel("Adress:", SwingConstants.RIGHT);
      lblPort = new JLabel("Port:", SwingConstants.RIGHT);

      rdoSerial = new JRadioButton("Serial Autodetect", !modbus_conn);
      rdoModbus = new JRadioButton("Modbus/TCP", modbus_conn);
      ButtonGroup bg = new ButtonGroup();
      bg.add(rdoSerial);
      bg.add(rdoModbus);
      rdoSerial.addActionListener(e -> selectionChanged(rdoModbus.isSelected()));
      rdoModbus.addActionListener(e -> selectionChanged(rdoModbus.isSelected()));
      // Action listeners fire only on user clicks, so this call sets the initial enabled state to
      // match the loaded mode.
      selectionChanged(rdoModbus.isSelected());

      final JPanel pnlCenter = new JPanel(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      pnlCenter.setBorder(BorderFactory.createTitledBorder("  Sensor Connection:  "));

      c.gridx = 0;
      c.gridy = 0;
      c.gridwidth = 1; // 1
      c.gridheight = 1; // 1
      c.insets = new Insets(2, 2, 2, 2);
      c.anchor = GridBagConstraints.WEST;
      pnlCenter.add(rdoSerial, c);
      c.gridy = 1;
      pnlCenter.add(rdoModbus, c);

      c.gridx = 0;
      c.gridy = 2;
      c.anchor = GridBagConstraints.BASELINE_TRAILING;
      pnlCenter.add(lblIP, c);
      // RELATIVE puts each octet field right after the previous component in row 2, filling
      // columns 1 to 4.
      c.gridx = GridBagConstraints.RELATIVE;
      pnlCenter.add(txt_ip_00, c);
      c.gridx = GridBagConstraints.RELATIVE;
      pnlCenter.add(txt_ip_01, c);
      c.gridx = GridBagConstraints.RELATIVE;
      pnlCenter.add(txt_ip_02, c);
      c.gridx = GridBagConstraints.RELATIVE;
      pnlCenter.add(txt_ip_03, c);

      c.gridx = 0;
      c.gridy = 3;
      c.anchor = GridBagConstraints.BASELINE_TRAILING;
      pnlCenter.add(lblPort, c);
      c.gridx = GridBagConstraints.RELATIVE;
      c.anchor = GridBagConstraints.BASELINE_LEADING;
      pnlCenter.add(txt_port, c);

      final JPanel pnlTop = new JPanel(new GridLayout(2, 1, 8, 0));
      pnlTop.add(new JLabel("Please edit the settings and " + arg + " the application after saving.\n", SwingConstants.CENTER));

      pnlTop.setBorder(BorderFactory.createEmptyBorder(12, 12, 0, 12));
      Container cp = this.getContentPane();
      cp.setLayout(new BorderLayout(16, 16));
      cp.add(pnlTop, BorderLayout.NORTH);
      cp.add(pnlCenter, BorderLayout.CENTER);
      cp.add(pnlButtons, BorderLayout.SOUTH);

      this.pack();
      // Overrides the packed size with a fixed 640 by 320.
      this.setSize(640, 320);
      this.setLocationRelativeTo(owner);
      this.setVisible(true);
   }

   /**
    * On invalid input, an error is shown, the field is focused and the method returns. The dialog
    * stays open, closed reads cancelled and nothing is written to Conf, though octets already
    * checked may be in modbus_addr.
    */
   private void close(int closer, ActionEvent e) {
      closed = closer;
      modbus_conn = rdoModbus.isSelected();
      if (closed == FD_CLOSED_SAVE) {
         JTextField[] txt = {txt_ip_00, txt_ip_01, txt_ip_02, txt_ip_03};
         // In serial mode the address and port are neither validated nor written, so their stored
         // values stay as they were.
         if (modbus_conn) {
            for (int j = 0; j < txt.length; j++) {
               try {
                  // parseUnsignedInt rejects empty text and a leading minus sign. Values over 255
                  // are sent to the same catch by the thrown Exception: "192" is accepted and
                  // "300" is rejected.
                  int i = Integer.parseUnsignedInt(txt[j].getText());
                  if ((i < 0) || (i > 255)) {
                     throw new Exception();
                  }
                  modbus_addr[j] = i;
               } catch (Exception ex) {
                  JOptionPane.showMessageDialog(this, "Invalid IP-Adress: " + txt[j].getText(), "IP-Adress Error", JOptionPane.ERROR_MESSAGE);
                  closed = FD_CLOSED_CANCELLED; // nothing was saved
                  txt[j].requestFocus();
                  txt[j].selectAll();
                  return;
               }
            }
            try {
               int i = Integer.parseUnsignedInt(txt_port.getText());
               // The port must be within 0 to 65535. For example, "502" is accepted and "70000" is
               // rejected.
               if ((i < 0) || (i > 65535)) {
                  throw new Exception();
               }
               modbus_port = i;
            } catch (Exception ex) {
               JOptionPane.showMessageDialog(this, "Invalid Port: " + txt_port.getText(), "Port Error", JOptionPane.ERROR_MESSAGE);
               closed = FD_CLOSED_CANCELLED; // nothing was saved
               txt_port.requestFocus();
               txt_port.selectAll();
               return;
            }
            System.out.println("setting sensor_modbus: " + (modbus_conn ? 1 : 0));
            System.out.println("setting modbus_addr: " + modbus_addr[0] + "." + modbus_addr[1] + "." + modbus_addr[2] + "." + modbus_addr[3]);
            System.out.println("setting modbus_port: " + modbus_port);

            // All keys are set in memory first, and the single Conf.save below persists them
            // together.
            Conf.setConfigValueInt("sensor_modbus", (modbus_conn ? 1 : 0));
            Conf.setConfigValueInt("sensor_Port", modbus_port);
            Conf.setConfigValueInt("sensor_IP0", modbus_addr[0]);
            Conf.setConfigValueInt("sensor_IP1", modbus_addr[1]);
            Conf.setConfigValueInt("sensor_IP2", modbus_addr[2]);
            Conf.setConfigValueInt("sensor_IP3", modbus_addr[3]);
         } else {
            System.out.println("setting sensor_modbus: " + (modbus_conn ? 1 : 0));
            Conf.setConfigValueInt("sensor_modbus", (modbus_conn ? 1 : 0));
         }
         Conf.save();
         System.out.println("Closed: SAVE");
      } else {
         System.out.println("Closed: CANCEL");
      }
      // Reached only after a successful save or a cancel. Validation failures return earlier and
      // keep the dialog open.
      this.dispose();
   }

   /**
    * Uses its parameter, not the field of the same name. The field changes only in close.
    */
   private void selectionChanged(boolean modbus_conn) {
      lblIP.setEnabled(modbus_conn);
      lblPort.setEnabled(modbus_conn);
      txt_ip_00.setEnabled(modbus_conn);
      txt_ip_01.setEnabled(modbus_conn);
      txt_ip_02.setEnabled(modbus_conn);
      txt_ip_03.setEnabled(modbus_conn);
      txt_port.setEnabled(modbus_conn);
   }

}
