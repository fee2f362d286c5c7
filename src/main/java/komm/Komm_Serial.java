/*
 * Drives a line-based text protocol with a sensor over a serial port through the gnu.io library.
 * connect() lists the serial ports and tries the stored port first. It opens each port at 57600
 * 8N1, starts an EinleseThread_Serial and probes with base() until a valid serial number answers.
 * Commands go out one byte at a time through write(), which waits a bounded time for the write and
 * then for the echo. Replies collect in the shared deque arr and are taken with read() and
 * available(), or dropped with clear(). All state is static, so only one port is driven at a time,
 * and most commands assume connect() has succeeded.
 */
package komm;

import data.Conf;
import data.Word;

import fenster.Fortschritt;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.RXTXVersion;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Stack;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.logging.Level;
import java.util.logging.Logger;

import main.Main;
import main.TabEmulsion;

import objects.Channel;
import objects.Measure;

public class Komm_Serial {

    /**
     * Menu version from the 'v' reply, parsed as a double; it becomes 0.0 when the reply is
     * missing or not numeric. Set by base().
     */
    public static Double interface_version;
    /**
     * Text after the firmware tag in the 'V' reply, or "N/A" when no reply came within 1 s or the
     * reply holds no tag.
     */
    public static String version_firmware;
    public static final Logger log = Main.log;

    /**
     * How long write(byte) waits for echo to return to ECHO_OK after each byte; a value of 10 or
     * less turns the echo check off.
     */
    private static final int ECHO_WAIT = 1000;  //[ms]
    /**
     * Number of full passes over all serial ports in connect().
     */
    private static final int MAX_RETRIES = 2;
    /**
     * Handshake with the helper thread in write(byte): set before it starts, and cleared either by
     * the helper after one write or by the caller on timeout.
     */
    private static boolean nonBlockingWrite_run = false;
    private static Byte nonBlockingWrite_b = null;
    /**
     * Same handshake for the helper thread in closeCommPort().
     */
    private static boolean nonBlockingClose_run = false;

    /**
     * The open port, or null when none is open; connected_to() and closeCommPort() read it without
     * a null check.
     */
    private static SerialPort cp = null;
    static InputStream is;
    private static OutputStream os;
    /**
     * Reply lines in arrival order; read() takes the oldest and clear() drops them all. The read
     * thread adds to it while the caller's thread polls it.
     */
    static ConcurrentLinkedDeque<String> arr = new ConcurrentLinkedDeque<String>();
    /**
     * Last non-CR byte sent whose echo is still awaited; ECHO_OK means nothing is pending, and
     * write(byte) waits until echo holds that value again.
     */
    static byte echo = -1;
    final static byte ECHO_OK = -1;
    /**
     * Set true just before each read thread starts, and false in disconnect() and after a failed
     * probe.
     */
    static boolean run = true;
    /**
     * While true, isReferencing() reports it, write(String) waits up to about 100 s in
     * waitForRefEnd(), and write(byte) refuses to send.
     */
    static boolean Selbstest = false;
    static boolean filter_whitespace = true;
    /**
     * True from a successful openPort() until disconnect() or a failed probe; it gates
     * available(), read() and write(byte).
     */
    static boolean com_connected = false;
    /**
     * Ends the retry loop in connect() once base() returns a serial number.
     */
    static boolean sensor_connected = false;

    /**
     * Sends 'X', then the channel number with CR, pausing 50 ms after each, and drops the one
     * reply line that follows.
     */
    public static void setChannel(int c) {
        write("X", 50);
        writeEnter(c + "", 50);
        read();
    }

    public static int getChannel() {

        int temp = -1;
        // Old replies are cleared so the first line read answers 'x'. A reply that is not an
        // integer, or null after a read timeout, makes parseInt throw, which leaves -1.
        clear();
        write("x");
        try {
            temp = Integer.parseInt(read());
            log.finer("read channel:   " + temp);
        } catch (NumberFormatException e) {
        }

        return temp;
    }

    /**
     * Reads channel metadata: 'm' returns the highest channel index, and 'n' returns one line per
     * channel with fields split by ';', field 1 the ID and field 2 the name.
     */
    public static void loadCalibrationsFromDevice() {

        if (write("m") == false) {
            Main.error("Sending problem", null);
        }
        String nC = read();
        // The reply is the highest index, so "3" gives 4 channels, indices 0 to 3.
        int i, numChannels = Integer.parseInt(nC) + 1;

        if (write("n") == false) {
            Main.error("Sending problem", null);
        }
        Stack<String> names = new Stack<String>();
        Stack<String> IDs = new Stack<String>();
        try {
            for (i = 0; i < numChannels; i++) {
                // A line with fewer than three fields throws here; like any failure in this block,
                // it disconnects and ends the program with exit code 42.
                String[] infos = read().split(";");
                names.push(infos[2]);
                IDs.push(infos[1]);
            }
            Measure.channel_names = new String[numChannels];
            Measure.channel_ids = new String[numChannels];
            // After the first loop i equals numChannels. Popping from the end puts the k-th
            // received line at index k in both arrays, so the arrays keep arrival order.
            for (i--; i >= 0; i--) {
                Measure.channel_names[i] = names.pop();
                Measure.channel_ids[i] = IDs.pop();
            }

        } catch (Exception e) {
            System.err.println("error: " + e);
            e.printStackTrace();
            disconnect();
            System.exit(42);
        }
    }

    /**
     * cp is null before connect() and after a failed probe, so call this only while connected.
     */
    public static String connected_to() {
        return cp.toString();
    }

    /**
     * Returns the serial number from the first port where base() gets a valid answer, or -1 after
     * MAX_RETRIES passes over all ports; the index of the winning port is saved as
     * stored_com_port.
     */
    public static int connect() {
        //Enumerate the Ports
        log.finer("Enumerating Ports...");
        // Enumerated before RXTXVersion is first used: gnu.io (nrjavaserial) must load its native
        // part through CommPortIdentifier, or its driver fails to initialise.
        Enumeration<CommPortIdentifier> enuPorts = CommPortIdentifier.getPortIdentifiers();
        log.info("RXTX-Version:       " + RXTXVersion.getVersion());

        log.info("RXTX-NativeVersion: " + RXTXVersion.getVersion());

        String error = "";
        int serialnumber = -1;
        sensor_connected = false;

        // lstPorts_try is the probe order, while lstPorts_org keeps enumeration order, so the
        // saved index refers to enumeration order rather than probe order.
        ArrayList<CommPortIdentifier> lstPorts_try = new ArrayList<CommPortIdentifier>();
        ArrayList<CommPortIdentifier> lstPorts_org = new ArrayList<CommPortIdentifier>();

        log.info("Ports found: ");
        int cpi_count = 0;
        while (enuPorts.hasMoreElements()) {
            CommPortIdentifier cpi_ = enuPorts.nextElement();
            if (cpi_.getPortType() != CommPortIdentifier.PORT_SERIAL) {
                log.info("Skipping non-serial port " + cpi_.getName());
                continue;
            }
            log.info(cpi_count + "   " + cpi_.getName() + " ");
            lstPorts_try.add(cpi_);
            lstPorts_org.add(cpi_);
            cpi_count++;
        }

        // try the stored port first
        double stored_com_port = Conf.getConfigValue("stored_com_port");
        log.fine("Stored Port#: " + stored_com_port);
        // Moves the stored port to the front: with ports A, B, C and stored index 2, the probe
        // order becomes C, A, B. An index out of range leaves the order unchanged.
        if ((stored_com_port >= 0) && (stored_com_port < lstPorts_try.size())) {
            log.info("Stored Port:  " + lstPorts_try.get((int) stored_com_port).getName());
            CommPortIdentifier cpi_temp = lstPorts_try.remove((int) stored_com_port);
            lstPorts_try.add(0, cpi_temp);
        }

        for (CommPortIdentifier lstPort : lstPorts_try) {
            log.finest("Port:  " + lstPort + " - " + lstPort.getName());
        }

        int tries = 0;
        // Incrementing tries before the comparison gives at most MAX_RETRIES passes, here 2; each
        // pass stops at the first port that answers.
        while ((++tries <= MAX_RETRIES) && (!sensor_connected)) {
            log.info("Connecting to device, try no. " + tries);
            LOOP_PORTS:
            for (CommPortIdentifier cpi : lstPorts_try) {

                log.info("Opening port " + cpi.getName());
                Fortschritt.displayMessage(Word.word("connect_trying_to_connect") + cpi.getName());
                error = openPort(cpi);
                // openPort returns the empty string on success and an error text otherwise.
                if (!error.equals("")) {
                    log.severe("" + error);
                    continue;
                } else {
                    com_connected = true;
                }

                /**
                 * Run the read thread. *
                 */
                EinleseThread_Serial einlese = new EinleseThread_Serial();
                run = true; // a disconnect before has cleared it
                einlese.start();

                // base() needs the read thread already running, because it waits for reply lines
                // in arr.
                serialnumber = base();
                if (serialnumber == -1) {
                    // Failed probe: stop the reader, close both streams and the port, and reset cp
                    // and com_connected so the next port starts from a clean state.
                    run = false;
                    try {
                        is.close();
                    } catch (IOException ex) {
                        log.warning("is.close() failed: " + ex);
                    }
                    try {
                        os.close();
                    } catch (IOException ex) {
                        log.warning("os.close() failed: " + ex);
                    }

                    log.finer(".. closeCommPort();");

                    if (!closeCommPort()) {
                        log.finer(".. closeCommPort() timed out");
                    }

                    log.finer(".. cp = null;");

                    cp = null;
                    com_connected = false;
                    einlese = null;
                    run = true;

                    log.info("No Oilsensor at port " + cpi.getName() + ". Trying next port...");
                } else {
                    log.info("Connected via " + cpi.getName());
                    Fortschritt.displayMessage("Connected via " + cpi.getName());
                    // Index in enumeration order, so the reordering in the next call finds the
                    // same port.
                    stored_com_port = lstPorts_org.indexOf(cpi);
                    sensor_connected = true;
                    break LOOP_PORTS;
                }
            }
        }

        // com_connected can only be true here if some port answered base(), because a failed probe
        // resets it.
        if (com_connected == false) {
            log.info("All ports tried");
            Main.error(Word.word("error_message_no_connection_to_unit"), null);
        } else {
            log.fine("storing port " + lstPorts_org.get((int) stored_com_port).getName() + " " + lstPorts_org.get((int) stored_com_port));
            Conf.setConfigValue("stored_com_port", stored_com_port);
        }
        return com_connected == true ? serialnumber : -1;
    }

    /**
     * Pauses 1 s, opens the port with a 3 s timeout, sets 57600 baud, 8 data bits, 1 stop bit and
     * no parity, then fills is and os. Returns "" on success, otherwise a short error text for the
     * log.
     */
    private static String openPort(CommPortIdentifier cpi) {
        Main.wait_ms(1000);
        try {
            /**
             * open Port *
             */
            cp = (SerialPort) cpi.open("SensorTool", 3000);
        } catch (PortInUseException e) {
            return "Port In Use";
        } catch (Exception e) {
            log.info("Exception: " + e);
            return "Exception: " + e;
        }
        log.fine(". open port: " + cp.getName());

        try {
            /**
             * setup connection parameters *
             */
            log.fine(". set params: " + cp.getName());
            cp.setSerialPortParams(57600, 8, 1, SerialPort.PARITY_NONE);
        } catch (UnsupportedCommOperationException e) {
            closeCommPort();
            return "Unsupported Comm Operation";
        } catch (Exception e) {
            log.info("Exception: " + e);
            return "Exception: " + e;
        }

        try {
            log.fine(". open streams: " + cp.getName());
            is = cp.getInputStream();
            os = cp.getOutputStream();
        } catch (IOException e) {
            closeCommPort();
            return "Input/Output Error";
        } catch (Exception e) {
            log.info("Exception: " + e);
            return "Exception: " + e;
        }
        if (is == null || os == null) {
            closeCommPort();
            log.info("Input/Output Error: can't get i/o - streams");
            return "Input/Output Error";
        }
        return "";
    }

    /**
     * Closes cp in a helper thread and polls every 100 ms. After 2000 ms (20 polls) it gives up
     * and returns false, while the helper may still be blocked in close(). cp must be set, since
     * its name is logged before the wait.
     */
    static synchronized boolean closeCommPort() {
        Thread nonBlockingClose = new Thread() {
            @Override
            public void run() {
                while (nonBlockingClose_run && cp != null) {
                    cp.close();
                    nonBlockingClose_run = false;
                }
            }
        };
        nonBlockingClose_run = true;

        nonBlockingClose.start();
        int timeout_nonBlockingClose = 2000;
        log.finest("... closing port " + cp.getName());
        while (nonBlockingClose_run) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                log.warning("Can't get no sleep... " + e);
            }
            timeout_nonBlockingClose -= 100;
            if (timeout_nonBlockingClose <= 0) {
                nonBlockingClose_run = false;
                log.fine(". TimeOut closing port " + cp.toString());
                return false;
            }
        }
        log.finest("... success closing port " + cp.getName());
        return true;
    }

    /**
     * Probes for a sensor. It enters the PC menu with 'qqq' and 'pc' plus CR and sets silent mode
     * with 'l'. It then reads the menu version with 'v', the firmware with 'V', and asks for the
     * serial number with 's'. Returns the serial number or -1.
     */
    private static int base() {

        log.fine("Initializing Communication");
        int err = 0;
        int wait = 0;
        String answer;
        if (!writeEnter("qqq")) {                        // init menu
            err = 1;
        } else if (!writeEnter("pc")) {                  // PC-Menu
            err = 2;
        } else if (!write("l")) {                        // SilentMode on
            err = 3;
        } else {
            // The first 'v' reply is read and thrown away, then clear() empties arr, so the reply
            // to the second 'v' is the first line waiting.
            write("v");
            read();
            clear();
            Main.wait_ms(200);

            if (write("v")) {
                wait = 0;
                // Polls every 50 ms for up to 1000 ms (20 polls); wait stays below 1000 only if a
                // line arrived.
                while (!available()) {
                    Main.wait_ms(50);
                    wait += 50;
                    if (wait >= 1000) {
                        log.fine(". TimeOut waiting for a response: v");
                        break;
                    }
                }

                // get interface_version
                String interface_version_str;
                if (wait < 1000) {
                    interface_version_str = read();
                } else {
                    interface_version_str = "N/A";
                }
                // A missing reply ("N/A") or a non-numeric one becomes 0.0.
                interface_version = extractPCMenuVersion(interface_version_str);
                if (!write("V")) {                        // Get version
                    err = 5;
                } else {
                    wait = 0;
                    while (!available()) {
                        Main.wait_ms(50);
                        wait += 50;
                        if (wait >= 1000) {
                            log.fine(". TimeOut waiting for a response: V");
                            break;
                        }
                    }
                    if (wait < 1000) {
                        log.fine(". extracting FW-Version");
                        version_firmware = read();
                        version_firmware = extractFWVersion(version_firmware);

                    } else {
                        version_firmware = "N/A";
                    }

                    clear();

                    Main.wait_ms(100);
                    if (!write("s")) {                    // serial Number
                        err = 6;
                    }
                }
            } else {
                err = 4;
            }
        }

        // err is only logged; whatever happened, the method still waits for a reply to 's' and
        // judges that reply.
        log.fine(". result: " + err);

        wait = 0;
        while (!available()) {
            Main.wait_ms(50);
            wait += 50;
            if (wait >= 1000) {
                log.fine(". TimeOut waiting for a response: s");
                return -1;
            }
        }

        answer = read();
        log.finer(". we got an answer: '" + answer + "'");

        int SN = -1;
        try {
            // Accepts a reply that starts with 3 to 6, is followed by three digits and parses as
            // an int. "4123" gives 4123; "4x" and "3" both end in a caught exception and give -1,
            // the latter because charAt(1) is out of range.
            if ((answer.startsWith("3") || answer.startsWith("4") || answer.startsWith("5") || answer.startsWith("6"))
                    && Character.isDigit(answer.charAt(1)) && Character.isDigit(answer.charAt(2)) && Character.isDigit(answer.charAt(3))) {
                SN = Integer.parseInt(answer);
            } else if (answer.equals("nagelneu")) {
                log.info("This Oelsensor is '" + answer + "'");
                SN = 4000; // placeholder SN for a brand-new device
            } else {
                throw new NumberFormatException("invalid serialnumber: '" + answer + '"');
            }
        } catch (NumberFormatException | IndexOutOfBoundsException nfe) {
            log.info("This is not an Oelsensor: '" + answer + "'");
        }

        log.info("Serial:      " + SN);
        log.info("Firmware:    " + version_firmware + "");
        log.info("Menuversion: " + String.format("%.2f", interface_version).replace(",", ".") + "");	 // use a dot as decimal separator
        log.info("Devicetype:  " + (Device.isNGO(SN) ? "NGO" : "NG2"));
        return SN;
    }

    /**
     * Sends 'g' (the same byte setCalmode(false) sends), 'o' and 'q', 50 ms apart, then stops the
     * reader and closes the streams and the port. Does nothing when not connected.
     */
    public static void disconnect() {
        if (com_connected == false) {
            return;
        }
        write("g");
        Main.wait_ms(50);
        write("o");
        Main.wait_ms(50);
        write("q");
        Main.wait_ms(50);

        run = false;

        try {
            is.close();
            os.close();
            closeCommPort();
        } catch (Exception e) {
            Main.error("Couldn't disconnect", e);
        }
        com_connected = false;
    }

    /**
     * False while disconnected, even if lines are still queued.
     */
    public static boolean available() {
        if (com_connected == false) {
            return false;
        }
        return !arr.isEmpty();
    }

    /**
     * Returns the oldest reply line, waiting in 50 ms steps for up to 5000 ms (100 steps). Returns
     * null when not connected or on timeout; a timeout is also reported through Main.error.
     */
    public static String read() {
        if (com_connected == false) {
            return null;
        }
        long time = 0;
        while (arr.isEmpty()) {
            try {
                Thread.sleep(50);
                time += 50;
            } catch (Exception e) {
            }
            if (time >= 5000) {
                log.warning("read: timeout waiting for response");
                Main.error(Word.word("error_message_no_response"), null);
                return null;
            }
        }
        return arr.pollFirst();
    }

    public static void clear() {
        arr.clear();
    }

    /**
     * Waits while isReferencing() is true, checking every 2 s. timeout counts seconds, so 100
     * allows 50 checks, about 100 s, before returning false.
     */
    private static boolean waitForRefEnd() {
        int timeout = 100; // *1s
        log.finest(". waitForRefEnd: wait...");
        while (isReferencing()) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
                Logger.getLogger(Komm_Serial.class.getName()).log(Level.SEVERE, null, ex);
            }
            timeout -= 2;
            if (timeout <= 0) {
                log.fine(". waitForRefEnd: exit T-Out");
                return false;
            }
            log.finest(". waitForRefEnd: wait...");
        }
        log.finest(". waitForRefEnd: exit ok");
        return true;
    }

    /**
     * Sends s, then sleeps the given milliseconds even if sending failed; the result is that of
     * write(s).
     */
    public static boolean write(String s, int sleep) {
        boolean result;
        result = write(s);
        log.finer("sleep " + sleep);
        try {
            Thread.sleep(sleep);
        } catch (InterruptedException ex) {
            log.finer("sleep FAILED! " + ex.toString());
        }
        return result;
    }

    /**
     * Waits once per string for a reference run to end, then sends the bytes in the default
     * charset one by one, stopping at the first byte that fails.
     */
    public static boolean write(String s) {
        log.finest(". write('" + s + "')");
        waitForRefEnd();

        for (byte b : s.getBytes()) {
            if (write(b) == false) {
                return false;
            }
        }
        return true;
    }

    public static boolean writeEnter(String s, int sleep) {
        boolean result;
        // Because of &&, the carriage return (13) is sent only if the text went through; the pause
        // follows either way.
        result = write(s) && write((byte) 13);
        log.finer("sleep " + sleep);
        try {
            Thread.sleep(sleep);
        } catch (InterruptedException ex) {
            log.finer("sleep FAILED! " + ex.toString());
        }
        return result;
    }

    public static boolean writeEnter(String s) {
        log.finer(". writeEnter(" + s + ") sent");
        return write(s) && write((byte) 13);
    }

    /**
     * Runnable that keeps writing b to os while running is true; an IOException is logged and the
     * loop goes on.
     */
    class NonBlockingWrite implements Runnable {

        boolean running = true;
        OutputStream os;
        Byte b;

        public NonBlockingWrite(OutputStream os, Byte b) {
            this.os = os;
            this.b = b;
        }

        @Override
        public void run() {
            while (running && os != null && b != null) {
                try {
                    os.write(b);
                } catch (IOException ex) {
                    log.severe(ex.toString());
                }
            }
        }
    }

    /**
     * Sends one byte under two bounds: the write itself runs in a helper thread polled every 50 ms
     * for up to 500 ms, then the method waits up to ECHO_WAIT ms for echo to return to ECHO_OK.
     * Returns false when disconnected, during Selbstest, or on either timeout.
     */
    private static boolean write(byte b) {
        log.finest(". write(b:" + b + ")");
        if (!com_connected || Selbstest) {
            log.finer(". not connected || ref");
            return false;
        }

        try {
            /**
             * write in a separate thread, guarded by a timeout *
             */
            if (b != 13) {
                echo = b;
                log.finest(". set echo to " + b);
            }
            Thread nonBlockingWrite = new Thread() {
                @Override
                public void run() {
                    while (nonBlockingWrite_run && os != null && nonBlockingWrite_b != null) {
                        try {
                            os.write(nonBlockingWrite_b);
                            nonBlockingWrite_run = false;
                            nonBlockingWrite_b = null;
                        } catch (IOException ex) {
                            log.severe(ex.toString());
                            nonBlockingWrite_run = false;
                            nonBlockingWrite_b = null;
                        }
                    }
                }
            };
            // The flag and the byte are static and shared with the helper, which clears both after
            // one write or after an IOException.
            nonBlockingWrite_run = true;
            nonBlockingWrite_b = b;
            nonBlockingWrite.start();
            int timeout_nonBlockingWrite = 500;
            while (nonBlockingWrite_run) {
                Thread.sleep(50);
                timeout_nonBlockingWrite -= 50;
                if (timeout_nonBlockingWrite <= 0) {
                    nonBlockingWrite_run = false;
                    log.fine(". TimeOut writing to " + cp.toString());
                    return false;
                }
            }

            if (ECHO_WAIT > 10) {
                int wait = 0;
                while (echo != ECHO_OK) {
                    try {
                        if (wait >= ECHO_WAIT) {
                            // On echo timeout, echo is reset so the next byte starts with nothing
                            // pending.
                            echo = ECHO_OK;
                            log.fine(". no echo");
                            return false;
                        }
                        Thread.sleep(50);
                        wait += 50;
                    } catch (Exception e) {
                    }
                }
                log.finest(" .echoWait: " + wait + "  e: " + echo);
            }

        } catch (Exception e) {
            log.severe("Sending problem: " + e);
            Main.error("Sending problem", e);
        }

        if (b == 13) /**
                 * big delay after each enter *
                 */ {
            try {
                Thread.sleep(150);
            } catch (Exception e) {
                log.severe("Exception: " + e);
            }
        }
        return true;
    }

    public static boolean isReferencing() {
        return Selbstest;
    }

    public static boolean connected() {
        return com_connected;
    }

    public static void filter_spaces(boolean spaces) {
        filter_whitespace = spaces;
    }

    /**
     * Sends 'o', 'o', 'O' and then the output status with CR, each followed by a pause of
     * TabEmulsion.t_sleep ms. A configured status of zero or less is replaced by 224. Queued
     * replies are dropped at the end.
     */
    public static void enterEmulsionMode() {
        log.fine("enterEmulsionMode");
        write("o", TabEmulsion.t_sleep);
        write("o", TabEmulsion.t_sleep);
        write("O", TabEmulsion.t_sleep);
        int out_stat = Conf.getConfigValueInt("emulsion_output_status");
        if (out_stat <= 0) {
            out_stat = 224;
        }
        log.fine("setting out_stat to " + out_stat);
        writeEnter(out_stat + "", TabEmulsion.t_sleep);
        clear();
    }

    /**
     * Parses the 'v' reply as a double; anything unparsable, including "N/A", yields 0.0.
     */
    private static double extractPCMenuVersion(String pcmenu_str) {
        double result = 0.0;

        try {
            result = Double.parseDouble(pcmenu_str);
        } catch (Exception e) {
            log.finer("parseDouble( version_pcmenu ) failed for " + pcmenu_str);
            log.finer("defaulting pcmenu-version to 0 for older firmwares");
        }
        return result;
    }

    /**
     * Returns the trimmed text after the firmware tag and accepts either spelling; Math.max picks
     * the tag that was found, since indexOf returns -1 for the other. "Firmwareversion: 1.2" gives
     * "1.2", and a reply without a tag gives "N/A".
     */
    private static String extractFWVersion(String version_firmware) {
        int pos = Math.max(version_firmware.indexOf("Firmwareversion: "), version_firmware.indexOf("firmware version: "));
        if (pos < 0) {
            log.finer("No Firmwareversion-Tag found");
            return "N/A";
        }
        return version_firmware.substring(pos + "Firmwareversion: ".length()).trim();
    }

    /**
     * This method, readRing, requestStatusData and startReference each drop queued replies first,
     * so the next read() returns the answer to their own command.
     */
    public static void startMeasure() {
        log.finer("Request Serial Measurement");
        clear();
        write("e");
    }

    public static void readRing() {
        log.finer("Read Ring");
        clear();
        write("r");
    }

    public static void requestStatusData() {
        log.finest("Request Status Data");
        clear();
        write("i");
    }

    public static void startReference() {
        log.finer("Request Reference");
        clear();
        write("R");
    }

    static Double getInterfaceVersion() {
        return interface_version;
    }

    /**
     * Waits 1.2 s and drops queued lines before sending 'o', then drops whatever arrived during
     * the pause after it.
     */
    static void leaveEmulsionMode() {
        log.info("leaveEmulsionMode");
        Main.wait_ms(1200);
        clear();
        write("o", TabEmulsion.t_sleep);
        clear();
    }

    /**
     * Only logs an error; n is ignored and nothing is sent.
     */
    static void setSumCount(int n) {
        log.severe("Not supported by Device");
    }

    /**
     * On sends 'G' and consumes one reply line; off sends 'g' and drops all queued lines.
     */
    static void setCalmode(boolean b) {
        if (b == true) { // send on
            write("G");
            read();
        } else { // send off
            write("g");
            clear();
        }
    }

    static void uploadCalibrationPrepare() {
        write("t");
    }

    static void uploadCalibrationFinalize() {
        write("T");
    }

    /**
     * Uploads a single calibration to the device.
     *
     * @param channel_idx
     * @param cali
     */
    static void uploadCalibration(int channel_idx, Channel cali) {
        // values must hold at least 13 entries: index 0 the measure time, 1 the stored sum, and 2
        // to 12 the eleven coefficients.
        String[] values;
        values = cali.getValues();

        write("M");                        // upload a single calibration
        writeEnter(channel_idx + "");           // this channel
        // Each field sent with CR is followed by read(), which consumes one reply line so replies
        // do not pile up in arr; 'M' and 'K' get no read() of their own.
        read();
        writeEnter("X" + channel_idx);	   // SEND which calibration
        read();
        writeEnter("I" + values[0]);	   // measuretime
        read();
        writeEnter("N" + values[1]);	   // sum stored
        read();
        write("K");                        // start uploading coefficients
        // Sends values[2] through values[12], reading one reply after each.
        for (int j = 0; j < 11; j++) {
            writeEnter(values[j + 2]);
            read();
        }
    }
}
