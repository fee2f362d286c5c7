/*
 * Drives a sensor over Modbus TCP through static state shared by all methods, chiefly the
 * connection in sensor_con and the channel list in device_calibrations. connect builds the address
 * from configuration, checks a fixed register pattern and then reads the serial number, interface
 * version, filter set and firmware text. startMeasure polls measurement registers, averages them,
 * applies the selected channel's calibration and post-calibration, and hands the result to
 * Device.dispatch_measure. requestStatusData pushes device status into the main status bar.
 * Channel calibrations are collected by the upload methods, written to device.cal, and read back
 * by loadCalibrationsFromDevice, which must run before a measurement uses the channel list.
 */
package komm;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.io.ModbusTransaction;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteCoilRequest;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;
import com.ghgande.j2mod.modbus.procimg.InputRegister;

import data.Conf;
import data.Formula;
import data.ModbusHelper;
import data.Word;

import fenster.Fortschritt;

import gnu.io.SerialPort;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.logging.Logger;

import main.Main;

import objects.Channel;
import objects.Measure;

public class Komm_Modbus
{
    /**
     * Ignores its argument and always returns 0.
     */
    public static int setChannel(int c)
    {
        return 0;
    }

    /**
     * Always returns 0.
     */
    public static int getChannel()
    {
        return 0;
    }

    public static final Logger log = Main.log;
    private static int tries = 0;

    /**
     * Upper bound on connection attempts made by connect; each attempt opens a fresh
     * TCPMasterConnection.
     */
    private static final int tries_max = 2;
    private static SerialPort cp;
    private static OutputStream os;
    static ArrayDeque<String> arr = new ArrayDeque<>();
    static byte echo = -1;
    static HashSet<MeasureListener> measureListeners = new HashSet<>();
    static MeasureListener master;

    static boolean is_referencing = false;
    /**
     * Set only by connect: cleared at its start and set true once the test pattern and identity
     * registers were read. disconnect leaves it unchanged.
     */
    static boolean sensor_connected = false;
    /**
     * Created by connect and used by every register read and coil write below; methods called
     * before a connect attempt find it null.
     */
    static TCPMasterConnection sensor_con;  //the connection
    // modbus info
    public static String filterset;
    /**
     * Decoded in connect from two registers as an IEEE float and widened to double;
     * getInterfaceVersion hides it while not connected.
     */
    public static Double interface_version;
    public static String version_firmware;
    public static long measure_for_ms = 1;
    private static boolean calmode_enabled = false;

    public static String connected_to()
    {
        // Still returns the old address after disconnect, because sensor_con is kept; only a
        // never-created connection gives "---".
        if(sensor_con != null)
            return sensor_con.getAddress().toString();
        return "---";
    }

    /**
     * connects & returns the serial number
     *
     * @return the serial number, -1 if no connection could be established
     */
    public static int connect()
    {
        log.info("modbus connect ");
        // Stays -1 unless the identity registers are read, so a failed attempt returns -1.
        int serialnumber = -1;
        sensor_connected = false;
        // Builds a dotted address from four separate integer config keys, one per octet.
        String sensor_ip = Conf.getConfigValueInt("sensor_IP0") + ".";
        sensor_ip = sensor_ip + Conf.getConfigValueInt("sensor_IP1") + ".";
        sensor_ip = sensor_ip + Conf.getConfigValueInt("sensor_IP2") + ".";
        sensor_ip = sensor_ip + Conf.getConfigValueInt("sensor_IP3") + "";

        int sensor_port = Conf.getConfigValueInt("sensor_Port");

        int tries = 0;
        // The pre-increment makes the loop run at most tries_max times and stop early as soon as
        // sensor_connected is set.
        while(++tries <= tries_max && !sensor_connected)
        {
            log.info("Connecting to " + sensor_ip + ":" + sensor_port);
            log.info("try " + tries);
            Fortschritt.displayMessage(Word.word("connect_trying_to_connect") + sensor_ip + ":" + sensor_port);
            try
            {
                sensor_con = new TCPMasterConnection(Inet4Address.getByName(sensor_ip));
                sensor_con.setPort(sensor_port);
                sensor_con.connect();

                log.severe("Connection established");
                // The TCP connect alone is not trusted as proof; a host that does not answer
                // within 5000 ms skips to the next attempt without the 2 s pause used after
                // exceptions.
                if(!sensor_con.getAddress().isReachable(5000))
                {
                    log.fine("  " + sensor_con.getAddress().getHostAddress() + " is not reachable");
                    log.info("  failed: Modbus-Connection is not available");
                    continue;
                } else
                {
                    log.finer("  " + sensor_con.getAddress().getHostAddress() + " is reachable");
                }
            } catch(Exception ex)
            {
                log.severe("Connection failed: " + ex);
                // Pauses before retrying only when opening the connection threw.
                Main.wait_ms(2000);
                continue;
            }

            try
            {
                ModbusTCPTransaction read_test = new ModbusTCPTransaction(sensor_con);
                // Fixed values compared one by one with the nine input registers read from 0x80;
                // any difference aborts this attempt.
                int res_expected[] =
                {
                    0x8000, 0xFC18, 0xAB12, 0xFEDC, 0xBA98, 0x89AB, 0xCDEF, 0x3E20, 0xFF00
                };

                ReadInputRegistersRequest read_ir_req = new ReadInputRegistersRequest();
                read_ir_req.setUnitID(1);
                read_ir_req.setReference(0x80);
                read_ir_req.setWordCount(9);
                read_test.setRequest(read_ir_req);
                read_test.execute();
                ReadInputRegistersResponse read_ir_res = (ReadInputRegistersResponse)read_test.getResponse();

                int i = 0;
                for(InputRegister register : read_ir_res.getRegisters())
                {
                    if(res_expected[i] != register.getValue())
                    {
                        log.fine("  reading test data failed - received: " + register.getValue() + " expected: " + res_expected[i]);
                        log.info("  failed: Modbus-Connection is not available");
                        // Thrown so the shared catch below logs it and moves on to the next
                        // attempt.
                        throw new Exception("  reading test data failed");
                    }
                    ++i;
                }
                log.info("  reading test data ok: Modbus-Connection available");

                read_ir_req.setReference(0x90);
                read_ir_req.setWordCount(4);
                read_test.setRequest(read_ir_req);
                read_test.execute();
                read_ir_res = (ReadInputRegistersResponse)read_test.getResponse();
                InputRegister reg[] = read_ir_res.getRegisters();
                // Register 0 of the block at 0x90 holds the serial number as an unsigned 16-bit
                // value.
                serialnumber = reg[0].getValue();
                // Registers 1 and 2 form a float with the high word first: the first register is
                // shifted into the upper 16 bits and OR-ed with the second.
                interface_version = (double) Float.intBitsToFloat((reg[1].toUnsignedShort() << 16)
                                                            | reg[2].toUnsignedShort());
                // Only the first two bytes of register 3 are used, decoded as ISO-8859-1.
                filterset = new String(reg[3].toBytes(), 0, 2, "ISO-8859-1");

                int blob_type = 0;
                int blob_len = 0;
                read_ir_req.setReference(0x94);
                read_ir_req.setWordCount(2);
                read_test.setRequest(read_ir_req);
                read_test.execute();
                read_ir_res = (ReadInputRegistersResponse)read_test.getResponse();
                InputRegister reg_fw[] = read_ir_res.getRegisters();
                blob_type = reg_fw[0].getValue();
                blob_len = reg_fw[1].getValue();
                // Firmware text is read only when the block at 0x94 reports type 1; otherwise
                // version_firmware keeps whatever an earlier connect stored.
                if(blob_type == 1)
                {
                    read_ir_req.setReference(0x100);
                    // Words needed for blob_len bytes plus one spare word; for blob_len 10 this
                    // reads 6 words, i.e. 12 bytes.
                    read_ir_req.setWordCount(blob_len / 2 + 1);
                    read_test.setRequest(read_ir_req);
                    read_test.execute();
                    read_ir_res = (ReadInputRegistersResponse)read_test.getResponse();
                    byte resp[] = read_ir_res.getMessage();
                    // The first message byte is taken as a length; the string spans the following
                    // bytes, one fewer than that value, and is trimmed.
                    version_firmware = new String(resp, 1, resp[0] - 1, "ISO-8859-1").trim();

                }
            } catch(Exception ex)
            {
                log.info("  exception: " + ex.getLocalizedMessage());
                log.info("  failed: Modbus-Connection is not available");
                // Any failure while reading the test pattern or the identity blocks counts as a
                // failed attempt and retries.
                continue;
            }

            log.info("Serial:      " + serialnumber);
            log.info("Firmware:    " + version_firmware + "");
            log.info("Menuversion: " + String.format("%.2f", interface_version).replace(",", "."));
            log.info("Devicetype:  " + (Device.isNGO(serialnumber) ? "NGO" : "NG2"));
            log.info("filterset:   " + filterset);

            if(serialnumber != -1)
            {
                log.info("Connected via " + sensor_ip + ":" + sensor_port);
                Fortschritt.displayMessage("Connected via " + sensor_ip + ":" + sensor_port);
                sensor_connected = true;

                break; // connection complete, exit driving tries
            } else
            {
                sensor_connected = false;
                log.info("No Oilsensor at " + sensor_ip + ":" + sensor_port);
            }
        }
        // Reports the failure to the user once, after all attempts, not after each one.
        if(!sensor_connected)
        {
            log.info("Connection to " + sensor_ip + ":" + sensor_port + " failed ");
            Main.error(Word.word("error_message_no_connection_to_unit"), null);
        }

        return sensor_connected ? serialnumber : -1;
    }

    /**
     * closes the modbus connection
     */
    public static void disconnect()
    {
        // Called before any connect, the null connection raises an exception that this catch
        // reports through Main.error.
        try
        {
            if(sensor_con.isConnected())
                sensor_con.close();
        } catch(Exception e)
        {
            Main.error("Could not disconnect", e);
        }
    }

    /**
     * checks if anything is available to read
     *
     * @return t/f
     */
    public static boolean available()
    {
        // Returns false while not connected, whatever is queued in arr.
        if(!sensor_connected)
            return false;

        return !arr.isEmpty();
    }

    private static boolean waitForRefEnd()
    {
        int timeout = 100; //in sek.
        log.finest(". waitForRefEnd: wait...");

        while(true)
        {
            if(!isReferencing())
            {
                log.finest(". waitForRefEnd: exit ok");
                return true;
            }
            try
            {
                Thread.sleep(2000);
            } catch(InterruptedException ex)
            {
                log.severe(ex + "");
            }

            timeout -= 2;
            if(timeout <= 0)
            {
                log.fine(". waitForRefEnd: exit T-Out");
                return false;
            }
            log.finest(". waitForRefEnd: wait...");
        }
    }

    /**
     * extractPCMenuVersion
     *
     * parses the pc menu version
     *
     * @param pcmenu_str version string
     * @return the parsed version, 0 if it cannot be parsed
     */
    private static double extractPCMenuVersion(String pcmenu_str)
    {
        double result = 0.0;
        try
        {
            result = Double.parseDouble(pcmenu_str);
        } catch(Exception e)
        {
            log.finer("parseDouble( version_pcmenu ) failed for " + pcmenu_str);
            log.finer("defaulting pcmenu-version to 0 for older firmwares");
        }
        return result;
    }

    private static String extractFWVersion(String version_firmware)
    {

        int pos = Math.max(version_firmware.indexOf("Firmwareversion: "),
                           version_firmware.indexOf("firmware version: "));

        return version_firmware.substring(pos + "Firmwareversion: ".length()).trim();
    }

    /**
     * The parameter hides the static field of the same name. Any Modbus exception during sampling
     * returns early, so no measurement is dispatched for that call.
     */
    public static void startMeasure(long measure_for_ms)
    {
        log.finer("Request Modbus Measurement");

        ReadInputRegistersRequest read_ir_req = new ReadInputRegistersRequest();
        ModbusTCPTransaction read_values = new ModbusTCPTransaction(sensor_con);
        read_ir_req.setUnitID(1);
        Measure m = Measure.createEmptyMeasure();
        m.brightness = 0.0;
        m.value = 0.0;

        log.finer("measure_for_ms: " + measure_for_ms);
        // Number of samples taken at roughly one per 17 ms (ceil of 1000/60): 1000 ms gives 1000 /
        // 17 = 58 samples, while any value below 17 gives 0 and is raised to 1 on the next line.
        long sum_cnt = measure_for_ms / (long)Math.ceil(1000.0 / 60.0);
        sum_cnt = sum_cnt > 0 ? sum_cnt : 1;
        log.finer("sum cnt: " + sum_cnt);

        for(int i = 0; i < sum_cnt; ++i)
        {
            // read channel calibrated values
            {
                // The first 11 input registers hold float pairs; pairs 0-1, 2-3, 4-5 and 9-10 are
                // summed into value, eoil, water and brightness, and registers 6-8 are read but
                // not used.
                read_ir_req.setReference(0x0000);
                read_ir_req.setWordCount(11);
                read_values.setRequest(read_ir_req);
                try
                {
                    read_values.execute();
                } catch(ModbusException ex)
                {
                    log.severe("ModbusException " + ex);
                    return;
                }
                InputRegister register_values[] = ((ReadInputRegistersResponse)read_values.getResponse()).getRegisters();
                // Each float is built with the high word first, as in connect, and added to a
                // running sum that is divided after the loop.
                m.value += Float.intBitsToFloat((register_values[0].toUnsignedShort() << 16)
                                                | register_values[1].toUnsignedShort());
                m.eoil += Float.intBitsToFloat((register_values[2].toUnsignedShort() << 16)
                                               | register_values[3].toUnsignedShort());
                m.water += Float.intBitsToFloat((register_values[4].toUnsignedShort() << 16)
                                                | register_values[5].toUnsignedShort());
                m.brightness += Float.intBitsToFloat((register_values[9].toUnsignedShort() << 16)
                                                     | register_values[10].toUnsignedShort());
            }
            // read raw transmission values
            {
                // The 20 registers from 0x0400 start with four float pairs summed into t0 to t3.
                read_ir_req.setReference(0x0400);
                read_ir_req.setWordCount(20);
                read_values.setRequest(read_ir_req);
                try
                {
                    read_values.execute();
                } catch(ModbusException ex)
                {
                    log.severe("ModbusException " + ex);
                    return;
                }
                InputRegister register_trans[] = ((ReadInputRegistersResponse)read_values.getResponse()).getRegisters();
                m.t0 += Float.intBitsToFloat((register_trans[0].toUnsignedShort() << 16)
                                             | register_trans[1].toUnsignedShort());
                m.t1 += Float.intBitsToFloat((register_trans[2].toUnsignedShort() << 16)
                                             | register_trans[3].toUnsignedShort());
                m.t2 += Float.intBitsToFloat((register_trans[4].toUnsignedShort() << 16)
                                             | register_trans[5].toUnsignedShort());
                m.t3 += Float.intBitsToFloat((register_trans[6].toUnsignedShort() << 16)
                                             | register_trans[7].toUnsignedShort());
                // Computed from the running sums on every pass. The ratio of two products of sums
                // equals the ratio of the averages, because the n-squared factors cancel, so the
                // last pass already gives the averaged result and xy is not divided below.
                m.xy = Math.log(Math.abs((m.t0 * m.t3) / (m.t2 * m.t1)));
            }
            // Skips the pause after the last sample so the call does not wait needlessly.
            if(i + 1 < sum_cnt)
                Main.wait_ms(16); //give device time to update measurement data
        }
        m.value /= sum_cnt;
        m.eoil /= sum_cnt;
        m.water /= sum_cnt;
        m.brightness /= sum_cnt;
        m.t0 /= sum_cnt;
        m.t1 /= sum_cnt;
        m.t2 /= sum_cnt;
        m.t3 /= sum_cnt;

        m.channel = "-";
        m.calID = "-";
        // Overwrites m.value with the channel-calibrated oil value, so the averaged raw value read
        // from registers 0-1 is discarded here.
        applyChannelCalibration(m);

        m.mType = Measure.measureType.MEASURE_EMULSION;
        // Post-calibration is applied after channel calibration, each value with its own constant.
        m.value = Formula.applyPostCalibration(m.value, Formula.CALIB_OIL);
        m.eoil = Formula.applyPostCalibration(m.eoil, Formula.CALIB_EOIL);
        m.water = Formula.applyPostCalibration(m.water, Formula.CALIB_WATER);

        Device.dispatch_measure(m, "ModbusMeasure");
    }

    /**
     * calculates the calibrated value for this measurement
     *
     * @param m
     */
    public static void applyChannelCalibration(Measure m)
    {
        // linear for 0 < xy <= con[3], quadratic polynomial otherwise

        int sel_channel_idx = Main.cboChannel.getSelectedIndex();
        // Uses the combo box's selected index directly as the list index, so device_calibrations
        // must already be filled and match the combo entries in the same order.
        Channel sel_channel = device_calibrations.get(sel_channel_idx);
        double[] con = sel_channel.getConsts();
        m.channel = sel_channel.getValues()[1];
        m.calID = sel_channel.getValues()[0];

        int is_overload = 0;
        // xy is exactly 0 only when the transmission ratio is 1; this case is reported as too
        // bright and takes the polynomial branch, giving con[0].
        if(m.xy == 0)
            is_overload = 1;

        double oel;

        // The linear branch passes through the origin and reaches con[0] + con[1]*con[3] at xy =
        // con[3]. Example: with con[0]=1, con[1]=2, con[3]=4, xy=2 gives (2 + 0.25)*2 = 4.5, and
        // xy=4 gives 9.
        if(m.xy <= 0 || m.xy > con[3])
            oel = con[0] + con[1] * m.xy + con[2] * m.xy * m.xy;
        else
            oel = (con[1] + con[0] / con[3]) * m.xy;

        // Negative results from either formula are clamped to zero.
        if(oel < 0)
            oel = 0.0;

        m.value = oel;
        m.commentUnit = "";
        // The trailing space in "too bright " lets both notes appear together when both conditions
        // hold.
        if(is_overload != 0)
            m.commentUnit += "too bright ";
        // con[6] is the threshold above which the film is reported as too thick.
        if(oel > con[6])
            m.commentUnit += "film too thick";
    }

    public static void startReference()
    {
        log.finer("Request Reference");

        // A reference already in progress is not restarted.
        if(Main.APP_DEVICE.isReferencing())
            return;

        try
        {
            // Writes coil 5 and then coil 0, each with two retries and a 200 ms pause between
            // them; a failure of either write returns before any status refresh.
            WriteCoilRequest rq = new WriteCoilRequest(5, true);
            rq.setUnitID(1);
            ModbusTransaction tr = new ModbusTCPTransaction(sensor_con);
            tr.setRequest(rq);
            tr.setRetries(2);
            tr.execute();
            Main.wait_ms(200);
            rq = new WriteCoilRequest(0, true);
            rq.setUnitID(1);
            tr = new ModbusTCPTransaction(sensor_con);
            tr.setRequest(rq);
            tr.setRetries(2);
            tr.execute();
        } catch(ModbusException ex)
        {
            log.severe("ModbusException " + ex);
            return;
        }
        Main.APP_DEVICE.requestStatusData();
        Fortschritt.displayMessage(Word.word("check"));
        // Polls every 500 ms with no upper bound, so the caller is blocked until the device stops
        // reporting a reference run.
        while(Main.APP_DEVICE.isReferencing())
        {
            Main.wait_ms(500);
        }
        Fortschritt.close();
        Main.APP_DEVICE.requestStatusData();
    }

    public static void addMeasureListener(MeasureListener l)
    {
        // Being a HashSet, adding the same listener twice keeps a single entry.
        measureListeners.add(l);
        log.finer("measureListeners: " + measureListeners.size());
        log.finer("measureListeners: " + measureListeners);
    }

    public static void removeMeasureListener(MeasureListener l)
    {
        measureListeners.remove(l);
        log.finer("measureListeners: " + measureListeners.size());
        log.finer("measureListeners: " + measureListeners);
    }

    public static boolean ContinousMeasurementsEnabled()
    {
        log.finest("Request ContinousMeasurementsEnabled");
        // Reads discrete contact 5 through ModbusHelper; requestStatusData uses it to decide
        // whether to show brightness.
        return ModbusHelper.GetContact(sensor_con, 5);
    }

    public static boolean isRefOK()
    {
        log.finest("Request isRefOK");
        // Contact 1 is shown in the status bar as a valid or invalid reference.
        return ModbusHelper.GetContact(sensor_con, 1);
    }

    public static boolean isReferencing()
    {
        log.finest("Request isReferencing");
        // Contact 8 is polled by startReference until it clears.
        return ModbusHelper.GetContact(sensor_con, 8);
    }

    public static boolean connected()
    {
        return sensor_connected;
    }

    /**
     * format and check the sn
     *
     * @param sn serial number as text
     * @return the first three digits as number, 4000 for "nagelneu", 0 if invalid
     */
    public static int ConvertAndCheckSerialNumber(String sn)
    {
        // sn must not be null, since a NullPointerException is not among the caught exception
        // types.
        log.fine("ConvertAndCheckSerialNumber '" + sn + "'");

        int SN = -1;
        try
        {
            //accept serial numbers starting with 3-6
            if(((sn.startsWith("3") || sn.startsWith("4") || sn.startsWith("5") || sn.startsWith("6"))
                && (Character.isDigit(sn.charAt(1))
                    && Character.isDigit(sn.charAt(2))
                    && Character.isDigit(sn.charAt(3)))))
            {
                sn = sn.substring(0, 3);
                SN = Integer.parseInt(sn);
            } else if(sn.equals("nagelneu"))
            {
                log.info("This Oelsensor is '" + sn + "'");
                SN = 4000;
            } //new sensor
            else
            {
                // Thrown so that invalid text shares the same return-0 path as strings too short
                // to index.
                throw new NumberFormatException("invalid serialnumber: '" + sn + '"');
            }
            return SN;
        } catch(NumberFormatException | IndexOutOfBoundsException nfe)
        {
            log.info("This is not an Oelsensor: '" + sn + "'");
            return 0;
        }
    }

    static Double getInterfaceVersion()
    {
        // Returns null while not connected, so callers must handle a null Double.
        return connected() ? interface_version : null;
    }

    /**
     * Four-slot ring buffer that smooths brightness readings in requestStatusData; mean_bright_i
     * is -1 until the first reading fills every slot.
     */
    static float mean_bright[] = new float[4];
    static int mean_bright_i = -1;
    /**
     * Reused both for the newest reading and as the sum of the buffer average.
     */
    static float mean_bright_temp;
    static ArrayList<Channel> device_calibrations;

    /**
     * Reads 64 registers from 0x20 in one request, then makes extra round trips for each contact
     * check and for brightness. A Modbus failure in the first read returns before the status bar
     * is changed.
     */
    static void requestStatusData()
    {
        log.finest("Request Status Data MB");
        ReadInputRegistersRequest read_ir_req = new ReadInputRegistersRequest();
        ModbusTCPTransaction read_values = new ModbusTCPTransaction(sensor_con);

        read_ir_req.setUnitID(1);
        {
            read_ir_req.setReference(0x20);
            read_ir_req.setWordCount(0x40);
            read_values.setRequest(read_ir_req);
            try
            {
                read_values.execute();
            } catch(ModbusException ex)
            {
                log.severe("ModbusException " + ex);
                return;
            }
        }
        InputRegister register_values[] = ((ReadInputRegistersResponse)read_values.getResponse()).getRegisters();
        // Offsets into the block: last error at 0, lamp voltage at 3, board voltage at 4 and
        // temperature at 5, each unsigned 16-bit.
        final int lasterr = register_values[0].toUnsignedShort();
        final int v_lamp = register_values[3].toUnsignedShort();
        final int v_main = register_values[4].toUnsignedShort();
        final int t_main = register_values[5].toUnsignedShort();
        final int temp1 = register_values[6].toUnsignedShort();
        final int temp2 = register_values[7].toUnsignedShort();
        final float mins[] =
        {
            Float.intBitsToFloat((register_values[16].toUnsignedShort() << 16)
                                 | register_values[17].toUnsignedShort()),
            Float.intBitsToFloat((register_values[18].toUnsignedShort() << 16)
                                 | register_values[19].toUnsignedShort())
        };

        Main.mainStatusBar.set(v_lamp + "", "Lamp:", Main.mainStatusBar.LAMPVOLT);
        Main.mainStatusBar.set(v_main + "", "Board:", Main.mainStatusBar.BOARDVOLT);
        Main.mainStatusBar.set(t_main + "", "Temp:", Main.mainStatusBar.TEMP);

        Main.mainStatusBar.set(lasterr + "", "Error:", Main.mainStatusBar.LSTERROR);
        Main.mainStatusBar.set(Main.APP_DEVICE.getFilterset(), "Filters:", Main.mainStatusBar.FILTERSET);
        Main.mainStatusBar.set(String.format("%d", Main.APP_DEVICE.SN), "Serial:", Main.mainStatusBar.SERIALNR);

        // The referencing state takes priority; the validity flag is only queried when no
        // reference is running.
        if(isReferencing())
        {
            Main.mainStatusBar.set("In Progress", "Ref:", Main.mainStatusBar.REF_OK);
        } else
        {
            Main.mainStatusBar.set(isRefOK() ? "Valid" : "Invalid", "Ref:", Main.mainStatusBar.REF_OK);
        }
        if(ContinousMeasurementsEnabled())
        {
            mean_bright_temp = ModbusHelper.GetInputRegisterFloat32(sensor_con, 9);

            // on first use fill the whole ring buffer with the current value
            if(mean_bright_i < 0)
            {
                for(int i = 0; i < mean_bright.length; ++i)
                    mean_bright[i] = mean_bright_temp;
                mean_bright_i = 0;
            }

            // Overwrites the oldest slot and advances modulo 4. Example: a first reading of 2.0
            // fills [2,2,2,2]; a second reading of 6.0 gives [2,6,2,2] and an average of 3.0.
            mean_bright[mean_bright_i] = mean_bright_temp;
            mean_bright_i = (mean_bright_i + 1) % mean_bright.length;
            mean_bright_temp = 0;
            for(int i = 0; i < mean_bright.length; ++i)
                mean_bright_temp += mean_bright[i] / mean_bright.length;
            Main.mainStatusBar.set(String.format("%.02f", mean_bright_temp), "Brt: ", Main.mainStatusBar.BRIGHTNESS);
        } else
        {
            // Clears the brightness field when continuous measurements are off; the ring buffer is
            // kept, not reset.
            Main.mainStatusBar.set("", "", Main.mainStatusBar.BRIGHTNESS);
        }
    }

    /**
     * enter emulsion mode
     */
    static void enterEmulsionMode()
    {
        log.fine("enterEmulsionMode");
    }

    /**
     * leave emulsion mode
     */
    static void leaveEmulsionMode()
    {
        log.fine("leaveEmulsionMode");
    }

    static void setCalmode(boolean b)
    {
        if(b)
        {
            calmode_enabled = true;
        } else
        {
            calmode_enabled = false;
        }
    }

    /**
     * Despite the name, reads only the local device.cal file written by uploadCalibrationFinalize:
     * a serialized list of strings, each parsed back into a Channel.
     */
    public static void loadCalibrationsFromDevice()
    {
        log.fine("Reading Channels ");
        // Closes the progress display before file access begins.
        Fortschritt.close();
        ArrayList<String> device_calibration_strings = new ArrayList<>();
        try
        {
            String filein = Main.GetDataDirPath() + File.separator + "device.cal";
            log.fine("Reading from " + filein);
            FileInputStream fis = new FileInputStream(filein);
            ObjectInputStream ois = new ObjectInputStream(fis);
            device_calibration_strings = (ArrayList<String>)ois.readObject();
            ois.close();
            fis.close();
        } catch(Exception ex)
        {
            // Any read or cast failure leaves the list empty, which leads to the single default
            // test channel below.
            log.finer("Reading Channel Failed: " + ex);
        }

        int k = 0;
        int numChannels = device_calibration_strings.size();
        {
            device_calibrations = new ArrayList<>();
            // The name and id arrays are sized by stored entries, at least one for the test
            // channel. Entries that fail to parse leave null slots at the end, while
            // device_calibrations only holds the parsed ones.
            Measure.channel_names = new String[Math.max(numChannels, 1)];
            Measure.channel_ids = new String[Math.max(numChannels, 1)];

            if(numChannels < 1)
            {
                log.fine("No Channels from file, creating default test channel");
                numChannels = 1;
                Measure.channel_names[0] = "Test";
                Measure.channel_ids[0] = "ID0100";
                device_calibrations.add(Channel.createTestChannel());
                // Returns early, so the test channel is the only entry in both device_calibrations
                // and the name and id arrays.
                return;
            }

            for(String st : device_calibration_strings)
                try
                {
                    Channel tmp = new Channel(st, true);
                    device_calibrations.add(tmp);
                    Measure.channel_names[k] = tmp.getValues()[1];
                    // k advances only for entries that parsed, so names and ids stay aligned with
                    // device_calibrations.
                    Measure.channel_ids[k++] = tmp.getValues()[0];
                } catch(Exception ex)
                {
                    log.fine("Calibration data contains invalid values: " + st);
                }
        }
    }

    /**
     * uploadCalibrationPrepare
     *
     * Prepare the upload of channels
     *
     */
    static void uploadCalibrationPrepare()
    {
        log.fine("Prepare");

        device_calibrations = new ArrayList<>();
    }

    /**
     * uploadCalibrationFinalize
     *
     * stores the uploaded channel data in the data directory
     */
    static void uploadCalibrationFinalize()
    {
        log.fine("Finalize");

        ArrayList<String> device_calibration_strings = new ArrayList<>();
        for(Channel channel : device_calibrations)
            device_calibration_strings.add(channel.toString());
        try
        {
            String fileout = Main.GetDataDirPath() + File.separator + "device.cal";
            log.fine("Storing in " + fileout);

            FileOutputStream fos = new FileOutputStream(fileout);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(device_calibration_strings);
            oos.close();
            fos.close();

        } catch(IOException ex)
        {
            log.severe("Finalizing Channel Upload Failed " + ex);
        }
    }

    /**
     * uploadCalibration
     *
     * @param channel_idx
     * @param cali
     */
    static void uploadCalibration(int channel_idx, Channel cali)
    {
        String[] values = cali.getValues();
        log.fine("Upload Channel " + values[1]
                 + " ID: " + values[0]);
        device_calibrations.add(cali);
    }
}
