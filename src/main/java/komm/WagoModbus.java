/*
 * Sends measured values to a Modbus I/O module over UDP. Init reads the enable flags and the
 * address from configuration, opens a connection and can verify it with Test. Test checks
 * reachability, compares a fixed register pattern and logs device details. A successful Init
 * stores the connection in the shared static field and sets the availability flag. OutputMeasure
 * then maps configured measurands onto four current and four voltage channels, scales each to
 * 0..0x7fff and writes it through SetWagoChannel, so Init must succeed before any output happens.
 */
package komm;

import com.ghgande.j2mod.modbus.io.ModbusUDPTransaction;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterRequest;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterResponse;
import com.ghgande.j2mod.modbus.net.UDPMasterConnection;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

import data.Conf;

import fenster.DlgSettingsWago;

import java.awt.Component;
import java.net.Inet4Address;

import main.Main;

import objects.Measure;

public class WagoModbus
{

  /**
   * Set from configuration by Init; as a static boolean it stays false until Init runs, so
   * OutputMeasure skips output before then.
   */
  static public boolean wago_enabled;
  /**
   * Becomes true only after a connect (and the test, if requested) succeeds; OutputMeasure writes
   * only when this is true and wago_con is non-null.
   */
  static public boolean wago_available;

  static public UDPMasterConnection wago_con = null;

  static public boolean Init(boolean test)
  {

    if (Conf.getConfigValueInt("wago_module_available") != 1) return false;
    String ip = Conf.getConfigValueInt("wago_IP0") + ".";
    ip += Conf.getConfigValueInt("wago_IP1") + ".";
    ip += Conf.getConfigValueInt("wago_IP2") + ".";
    ip += Conf.getConfigValueInt("wago_IP3") + "";
    int port = Conf.getConfigValueInt("wago_Port");

    return Init(test, ip, port);
  }

  /**
   * Returns early on a missing module, a disabled module or a connect error, leaving any previous
   * wago_con and wago_available unchanged; only a failed test clears them.
   */
  static public boolean Init(boolean test, String wago_addr, int wago_port)
  {

    if (Conf.getConfigValueInt("wago_module_available") != 1) return false;
    wago_enabled = Conf.getConfigValueInt("wago_enabled") == 1;
    if (!wago_enabled)
    {
      Main.log.info("Wago I/O is not enabled!");
      return false;
    }

    UDPMasterConnection wago_con_local;

    try
    {
      // Name resolution and connect errors both land in the catch below and make Init return
      // false.
      wago_con_local = new UDPMasterConnection(Inet4Address.getByName(wago_addr));
      wago_con_local.setPort(wago_port);
      wago_con_local.connect();
    } catch (Exception ex)
    {
      Main.log.severe("Wago I/O is NOT available: " + ex);
      return false;
    }

    if (test)
    {
      // A failed test clears the shared connection and the availability flag, so OutputMeasure
      // skips output. A passed test goes on to use the tested connection.
      if (!Test(wago_con_local))
      {
        wago_con_local.close();
        wago_con = null;
        wago_available = false;
        Main.log.severe("Test failed: Wago I/O is NOT available!");
        return false;
      }
    }
    wago_con = wago_con_local;
    wago_available = true;
    Main.log.fine("Wago I/O is initialized ");

    return true;

  }

  /**
   * The parameter shadows the static field, so Test checks the connection it is given, which Init
   * passes before publishing it.
   */
  static public boolean Test(UDPMasterConnection wago_con)
  {

    if (wago_con == null) return false;

    Main.log.info("Trying to connect to Wago I/O at IP: " + wago_con.getAddress().getHostAddress() + " Port: " + wago_con.getPort());
    try
    {
      // Waits up to 5000 ms for the host to answer before any Modbus traffic is sent.
      if (!wago_con.getAddress().isReachable(5000))
      {
        Main.log.fine("  " + wago_con.getAddress().getHostAddress() + " is not reachable");
        Main.log.info("  failed: Wago I/O is not available");
        return false;
      } else
      {
        Main.log.finer("  " + wago_con.getAddress().getHostAddress() + " is reachable");

        ModbusUDPTransaction trans_read_test = new ModbusUDPTransaction(wago_con);
        // Register values read back must match this sequence in order; the first mismatch fails
        // the test.
        int[] res_expected = {0x0000, 0xffff, 0x1234, 0xaaaa, 0x5555, 0x7fff, 0x8000, 0x3fff, 0x4000};
        // Reads 9 registers starting at address 8192 (0x2000), one per expected value.
        trans_read_test.setRequest(new ReadMultipleRegistersRequest(8192, 9));
        trans_read_test.execute();
        ReadMultipleRegistersResponse res_read_test = (ReadMultipleRegistersResponse) trans_read_test.getResponse();
        int i = 0;
        for (Register register : res_read_test.getRegisters())
        {
          if (res_expected[i++] != register.getValue())
          {
            Main.log.fine("  reading test data failed - received: " + register.getValue() + " expected: " + res_expected[i - 1]);
            Main.log.info("  failed: Wago I/O is not available");
            return false;
          }
        }
        Main.log.fine("  reading test data ok");

        // Three registers, each formatted as four hex digits, are joined into the 12-digit value
        // logged as the MAC address.
        trans_read_test.setRequest(new ReadMultipleRegistersRequest(0x1031, 3));
        trans_read_test.execute();
        res_read_test = (ReadMultipleRegistersResponse) trans_read_test.getResponse();
        String data = "";
        for (Register register : res_read_test.getRegisters())
        {
          data += String.format("%04x", register.getValue());
        }
        Main.log.fine("  mac address: " + data);

        trans_read_test.setRequest(new ReadMultipleRegistersRequest(0x2011, 1));
        trans_read_test.execute();
        res_read_test = (ReadMultipleRegistersResponse) trans_read_test.getResponse();
        for (Register register : res_read_test.getRegisters())
        {
          // Formats a single register as a zero-padded three-digit decimal, e.g. 5 becomes "005".
          data = String.format("%03d", register.getValue());
        }
        Main.log.fine("  controller-series: " + data);

        trans_read_test.setRequest(new ReadMultipleRegistersRequest(0x2012, 1));
        trans_read_test.execute();
        res_read_test = (ReadMultipleRegistersResponse) trans_read_test.getResponse();
        for (Register register : res_read_test.getRegisters())
        {
          data = String.format("%03d", register.getValue());
        }
        Main.log.fine("  controller-code:   " + data);

        trans_read_test.setRequest(new ReadMultipleRegistersRequest(0x2030, 8));
        trans_read_test.execute();
        data = "";
        res_read_test = (ReadMultipleRegistersResponse) trans_read_test.getResponse();
        for (Register register : res_read_test.getRegisters())
        {
          // Zero registers are left out, so only non-zero module codes appear in the log.
          if (register.getValue() > 0) data += String.format("%3d ", register.getValue());
        }
        Main.log.fine("  modules:           " + data);

      }
    } catch (Exception ex)
    {
      // Any exception from the transactions, including a failed response cast, ends the test with
      // false.
      Main.log.fine("  exception: " + ex.getLocalizedMessage());
      Main.log.info("  failed: Wago I/O is not available");
      return false;
    }

    Main.log.info("  success: Wago I/O is available");
    return true;

  }

  /**
   * Reads the channel settings from configuration on every call, so setting changes apply to the
   * next measurement without a new Init.
   */
  static public void OutputMeasure(Measure m)
  {

    if (!wago_enabled)
    {
      Main.log.finer("Wago I/O disabled - Skipping");
      return;
    }

    if (wago_available && wago_con != null)
    {
      try
      {
        // Reconnects a dropped connection before writing; a reconnect failure aborts the whole
        // output.
        if (!wago_con.isConnected()) wago_con.connect();
      } catch (Exception ex)
      {
        Main.log.severe("Modbus-Output failed: " + ex);
        return;
      }

      if (!wago_con.isConnected())
      {
        Main.log.severe("Modbus-Output failed: no connextion");
        return;
      }

      double val_oi = m.value;
      double val_ew = m.water;
      double val_eo = m.eoil;
      double val_br = m.brightness;
      double val_t0 = m.t0;
      double val_t1 = m.t1;
      double val_t2 = m.t2;
      double val_t3 = m.t3;

      double val_in;
      double val_out;
      int measurand;
      int ref;
      double bot;
      double top;
      // err holds the last clamp: 2 below the range, 3 above it. It is reset before each group of
      // four channels, not per channel, so the debug output shows the latest clamp in the group.
      int err = 0;
      boolean skip;

      err = 0;
      skip = false;
      for (int i = 0; i < 4; i++)
      {
        skip = false;

        // Keys are indexed 0 to 3, one set per current-output slot.
        measurand = Conf.getConfigValueInt("wago_mA_measurand_" + i);
        ref = Conf.getConfigValueInt("wago_mA_channel_" + i);
        top = Conf.getConfigValue("wago_mA_top_" + i);
        bot = Conf.getConfigValue("wago_mA_bottom_" + i);

        // Codes 1 to 8 select a measured value; 9 writes a constant input of 0; any other code
        // skips the slot.
        switch (measurand)
        {
          case 1:
            val_in = val_oi;
            break;
          case 2:
            val_in = val_ew;
            break;
          case 3:
            val_in = val_eo;
            break;
          case 4:
            val_in = val_t0;
            break;
          case 5:
            val_in = val_t1;
            break;
          case 6:
            val_in = val_t2;
            break;
          case 7:
            val_in = val_t3;
            break;
          case 8:
            val_in = val_br;
            break;
          case 9:
            val_in = 0;
            break;
          default:
            val_in = 0;
            skip = true;
            break;
        }

        // scale the measured value from bot..top to the register range 0..0x7fff
        val_out = 0x7fff * (val_in - bot) / (top - bot); 
        
        // Example with bot 0 and top 100: an input of 50 gives 0x7fff*50/100 = 16383.5, and an
        // input of 120 would give more than 0x7fff, so it is clamped and err becomes 3.
        if (val_out < 0) { val_out = 0; err = 2; } 
        if (val_out > 0x7fff) { val_out = 0x7fff; err = 3; } 
        
        if (Conf.getConfigValueInt("developer_mode") > 0)
        {
          System.out.printf("A-Ch. %d:   ref: %d   mrd: %25s   bot: %5.2f   top: %5.2f     val in: %6.3f   val out: %8.2f    skip: %s   err: %d\n", i, ref, DlgSettingsWago.getMeasurands().elementAt(measurand) + " (" + measurand + ")", bot, top, val_in, val_out, (skip ? "y" : "n"), err);
        }

        // Math.round turns 16383.5 into 16384; after clamping, the result always fits the 0..32767
        // range of the register.
        if (!skip) SetWagoChannel(ref, Math.round((float) val_out));

      }

      err = 0;
      skip = false;
      for (int i = 0; i < 4; i++)
      {
        skip = false;

        // Same mapping and scaling as the current loop, but read from the voltage-output keys.
        measurand = Conf.getConfigValueInt("wago_V_measurand_" + i);
        ref = Conf.getConfigValueInt("wago_V_channel_" + i);
        top = Conf.getConfigValue("wago_V_top_" + i);
        bot = Conf.getConfigValue("wago_V_bottom_" + i);

        switch (measurand)
        {
          case 1:
            val_in = val_oi;
            break;
          case 2:
            val_in = val_ew;
            break;
          case 3:
            val_in = val_eo;
            break;
          case 4:
            val_in = val_t0;
            break;
          case 5:
            val_in = val_t1;
            break;
          case 6:
            val_in = val_t2;
            break;
          case 7:
            val_in = val_t3;
            break;
          case 8:
            val_in = val_br;
            break;
          case 9:
            val_in = 0;
            break;
          default:
            val_in = 0;
            skip = true;
            break;
        }

        // scale the measured value from bot..top to the register range 0..0x7fff
        val_out = 0x7fff * (val_in - bot) / (top - bot); 

        // Clamping keeps the written value within 0..0x7fff even when the input lies outside
        // bot..top.
        if (val_out < 0) { val_out = 0; err = 2; } 
        if (val_out > 0x7fff) { val_out = 0x7fff; err = 3; } 

        if (Conf.getConfigValueInt("developer_mode") > 0)
        {
          System.out.printf("V-Ch. %d:   ref: %d   mrd: %25s   bot: %5.2f   top: %5.2f     val in: %6.3f   val out: %8.2f    skip: %s   err: %d\n", i, ref, DlgSettingsWago.getMeasurands().elementAt(measurand) + " (" + measurand + ")", bot, top, val_in, val_out, (skip ? "y" : "n"), err);
        }

        if (!skip) SetWagoChannel(ref, Math.round((float) val_out));

      }

    } else
    {
      Main.log.finer("No Wago I/O Connection available - Skipping");
      return;
    }

  }

  /**
   * Holds the time of the previous write in milliseconds; it is used only for the elapsed-time log
   * in SetWagoChannel.
   */
  static public long wago_last = 0;

  /**
   * Writes without a parent component, which keeps per-write logging quiet.
   */
  static public boolean SetWagoChannel(int channel, int value)
  {

    return SetWagoChannel(channel, value, null);
  }

  /**
   * parent only switches on the extra fine/finer log lines; the write is the same either way.
   */
  static public boolean SetWagoChannel(int channel, int value, Component parent)
  {

    if (parent != null) Main.log.fine("Sending value " + value + " to channel " + channel);

    if (wago_last == 0)
    {
      Main.log.finest("wago last: 0");
      wago_last = System.currentTimeMillis();
    } else
    {
      // Logs the time since the previous write, then stores the current time, e.g. a previous
      // write at 1000 and now 1250 logs 250.
      wago_last = System.currentTimeMillis() - wago_last;
      Main.log.finest("wago last: " + wago_last);
      wago_last = System.currentTimeMillis();
    }

    try
    {
      // Assumes wago_con is set; a null connection throws here, and the catch turns that into a
      // false return.
      if (!wago_con.isConnected()) wago_con.connect();

      ModbusUDPTransaction trans = new ModbusUDPTransaction(wago_con);
      // The channel number is used directly as the Modbus register address for a single-register
      // write.
      trans.setRequest(new WriteSingleRegisterRequest(channel, new SimpleRegister(value)));
      trans.execute();

      WriteSingleRegisterResponse res = (WriteSingleRegisterResponse) trans.getResponse();

      if (parent != null) Main.log.finer("  status   id:  " + res.getTransactionID() + "  fc:  " + res.getFunctionCode() + "  ref: " + res.getReference());

    } catch (Exception ex)
    {
      Main.log.fine("  exception: " + ex.getLocalizedMessage());
      Main.log.fine("  failed");
      return false;
    }

    if (parent != null) Main.log.fine("  success");
    return true;
  }

}
