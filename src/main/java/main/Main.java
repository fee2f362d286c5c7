/*
 * Starts a Swing desktop frontend for a measuring device: it parses command-line flags, sets up
 * logging to a timestamped file and the console, loads configuration and language words, and
 * probes the Modbus I/O link before building the main window. init creates the device object, the
 * tabbed frame, the status bar and any timers enabled in the configuration. end tears these down,
 * and refresh calls end(false) then init(false) to rebuild the window without leaving the JVM. A
 * tab change listener moves the device between modes: it resets start buttons, closes curve
 * windows, enters or leaves emulsion mode, and installs a calibration listener only while the
 * calibration tab is selected. Much of this state lives in public static fields that other classes
 * read and write directly.
 */
package main;

import data.Conf;
import data.Word;

import fenster.Fortschritt;
import fenster.FrmConnectionConfig;
import fenster.Kurve;
import fenster.PnlStatusBar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;

import komm.Device;
import komm.Komm_Serial;
import komm.Periodicals;
import komm.WagoModbus;

import objects.Measure;
import objects.TableData;

public class Main {

    // <editor-fold defaultstate="collapsed" desc="Private Fields">
    public static Device APP_DEVICE;       // Geräteclass und Interfaceingang
    /**
     * Turned on by -mc or by config sensor_modbus == 1; when true the device is built without
     * serial, periodicals use the _mb interval, and calibration reads xy and t0/t3 from each
     * measure.
     */
    public static boolean APP_MODBUS_CONN = false;             //Modbus
    /**
     * Only the starting level; main replaces it from the -v flags or, failing those, from config
     * loglevel.
     */
    public static Level APP_LOGLEVEL = Level.INFO;     // loglevel
    /**
     * Only when true does main switch to Nimbus with its own grey colors; otherwise the default
     * look and feel stays.
     */
    public static boolean APP_ALPHA = false;                     // zeigt Dialoge etc. nicht mit Systemeigenen Skins an

    public static boolean APP_DEBUG = false;

    public static boolean LANG_DEBUG = false;
    /**
     * APP_TITLE, APP_VERSION and APP_REVISION are printed by version() and logged at startup.
     */
    private final static String APP_TITLE = "Infralytic IOS Frontend";
    private final static String APP_VERSION = "2021-10-06";
    private final static String APP_REVISION = "0001";
    public static String APP_MAIN_TITLE;
    public static final double QUADRATFUSSFAKTOR = 92.90304;            // Umrechnungsfaktor von m^2 zu ft^2
    public static final int NACHKOMMASTELLEN = 3;                       // Nachkommastellen zum Speichern der Daten
    /**
     * main strips this logger's handlers and adds its own, so every record is written through
     * myLogFormatter.
     */
    public final static Logger log = Logger.getLogger(Main.class.getName());     // zum loggen
    public static JFrame frameMain;                                     // Hauptfenster

    private static JTabbedPane mainTabs;
    public static JComboBox<String> cboChannel;
    public static JComboBox<Integer> cboFrequence;
    public static JButton btnAutomeasure, btnMeasure;
    public static TableData tblMessungen;
    /**
     * Not assigned here; it must be set before applyDecimalSeparator is called.
     */
    public static String decimalSeparator;
    public static boolean autoscroll = false;
    public static boolean EmulsionMode = false;

    /**
     * Width of the class.method column in log lines; myLogFormatter widens it to the longest name
     * seen so far and never shrinks it.
     */
    static int log_maxlen = 28;
    private static JSplitPane tabCaliManagement, tabEmulsion;
    public static JSplitPane tabData;

    public static PnlStatusBar mainStatusBar;

    /**
     * Both timers stay null when their feature is disabled in config; end stops them if present.
     */
    public static Timer TimerPeriodicals;
    public static Timer TimerAutoref;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Bootstrap">
    /**
     * Bootstrap the application, load data
     * @param args
     * @throws java.lang.Exception
     */
    public static void main(String[] args) throws Exception {
        // Set by -v, -vv or -vvv so the config loglevel read later does not replace the level
        // chosen on the command line.
        boolean loglevel_override = false;

        log.setLevel(APP_LOGLEVEL);

        // Flags are handled in order: -h and -version print and exit at once, so flags after them
        // are ignored; -c runs the connection dialog and exits; unknown arguments are skipped.
        for (String s : args) {
            switch (s) {
                case "-h", "-help", "--help" -> usage();
                case "-version", "--version" -> version();
                case "-mc", "--modbus_connect" -> APP_MODBUS_CONN = true;
                case "-c" -> {
                    FrmConnectionConfig.main(new String[]{"start"});
                    System.exit(0);
                }
                case "-v" -> {
                    log.setLevel(Level.FINE);
                    loglevel_override = true;
                }
                case "-vv" -> {
                    log.setLevel(Level.FINER);
                    loglevel_override = true;
                }
                case "-vvv" -> {
                    log.setLevel(Level.FINEST);
                    loglevel_override = true;
                }
                case "-d" -> APP_DEBUG = true;
                case "-DL" -> LANG_DEBUG = true;
                default -> {
                }
            }
        }

        // If no installed look and feel is named Nimbus the loop ends without change; only a
        // failure while setting it prints the message.
        try {
            if (APP_ALPHA) {
                for (javax.swing.UIManager.LookAndFeelInfo lookandfeel_info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                    if ("Nimbus".equals(lookandfeel_info.getName())) {
                        Color APP_FORE_COLOR = new Color(192, 192, 192);
                        Color APP_BACK_COLOR = new Color(232, 232, 232);
                        javax.swing.UIManager.setLookAndFeel(lookandfeel_info.getClassName());
                        javax.swing.UIManager.put("nimbusBlueGrey", APP_FORE_COLOR);
                        javax.swing.UIManager.put("control", APP_BACK_COLOR);
                        break;
                    }
                }
            }
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException | javax.swing.UnsupportedLookAndFeelException e) {
            System.out.println("Nimbus is not available, you can set the GUI to another look and feel.");
        }


        // <editor-fold defaultstate="collapsed" desc="Logging">
        log.setUseParentHandlers(false);
        // Old handlers are removed, and parent handlers were switched off above, so each record is
        // printed once by the console handler added here.
        Handler[] logHandler = log.getHandlers();

        for (Handler lh : logHandler) {
            log.removeHandler(lh);
        }

        // Gives file names of the form log/frontend-yyyy.MM.dd-HHmmss.log; if the log directory
        // cannot be opened, the FileHandler constructor throws IOException and main ends.
        String logFileDatePattern = "yyyy.MM.dd-HHmmss";
        DateTimeFormatter logFileDateTimeFormatter = DateTimeFormatter.ofPattern(logFileDatePattern);
        Handler logFile = new FileHandler("log/frontend-" + logFileDateTimeFormatter.format(LocalDateTime.now()) + ".log");
        logFile.setFormatter(new myLogFormatter());
        // Handlers accept every level, so the logger's own level alone decides what is written.
        logFile.setLevel(Level.ALL);

        Handler logConsole = new ConsoleHandler();
        logConsole.setFormatter(new myLogFormatter());
        logConsole.setLevel(Level.ALL);

        log.addHandler(logFile);
        log.addHandler(logConsole);

        log.info("Logging starts");
        log.info(APP_TITLE + " - Version " + APP_VERSION + " rev. " + APP_REVISION);
        log.info("Working-Directory: " + System.getProperty("user.dir"));
        // </editor-fold>

        Conf.load("data/default.ini");

        // Config loglevel 0 to 3 maps to INFO, FINE, FINER and FINEST; any other value falls back
        // to INFO.
        if (!loglevel_override) {
            switch (Conf.getConfigValueInt("loglevel")) {
                case 0 -> log.setLevel(Level.INFO);
                case 1 -> log.setLevel(Level.FINE);
                case 2 -> log.setLevel(Level.FINER);
                case 3 -> log.setLevel(Level.FINEST);
                default -> log.setLevel(Level.INFO);
            }
        }

        log.info("Loglevel: " + log.getLevel().getName());
        log.info("");

        Word.load(Conf.getConfigValueInt("language"));
        WagoModbus.Init(false);
        WagoModbus.wago_available = WagoModbus.Test(WagoModbus.wago_con);
        // Each measure the device reports is passed on to the Modbus output.
        APP_DEVICE.addMeasureListener(m -> WagoModbus.OutputMeasure(m));
        // The config can only switch Modbus on; it never turns off a -mc given on the command
        // line.
        if (Conf.getConfigValueInt("sensor_modbus") == 1) {
            APP_MODBUS_CONN = true;
        }
        log.info("Connection Method: " + ((APP_MODBUS_CONN) ? "MODBUS" : "SERIAL"));

        init(true);
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Init">
    private static void init(boolean global) {
        // Must run first: the title, the tab set and the status bar below all depend on
        // connected() and SN of this device.
        APP_DEVICE = new Device(!APP_MODBUS_CONN, global); // Schnittstellenklasse und Geräteklasse wird benötigt zum Laden
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        frameMain = new JFrame();                                       // Hauptfenster
        frameMain.setName("main");

        // A missing or unreadable icon is ignored and the frame keeps the default icon.
        try {
            frameMain.setIconImage(new ImageIcon("bin/res/Infralytic.png").getImage());
        } catch (Exception e) {
        }

        // <editor-fold defaultstate="collapsed" desc="frameMain: Config">
        // Standartmaße des Fensters
        int x = Conf.getConfigValueInt("main_posx");
        int y = Conf.getConfigValueInt("main_posy");
        int w = Conf.getConfigValueInt("main_width");
        int h = Conf.getConfigValueInt("main_height");
        // A saved position that would push the window past the screen edge is reset to 20; e.g.
        // screen width 1920, x 1500, w 600 gives 2100 > 1920, so x becomes 20, while the width
        // itself is kept.
        x = (x + w > screenSize.width) ? 20 : x;
        y = (y + h > screenSize.height) ? 20 : y;
        frameMain.setBounds(x, y, w, h);

        if (Conf.getConfigValueInt("main_maximize") > 0) {
            frameMain.setExtendedState(javax.swing.JFrame.MAXIMIZED_BOTH);
        }

        // Every resize and move writes the geometry back into Conf so the next init can restore
        // it; a resize also recalculates the data tab dividers.
        frameMain.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                Conf.setConfigValue("main_width", frameMain.getWidth());
                Conf.setConfigValue("main_height", frameMain.getHeight());
                TabData.setDividers(false);
            }

            @Override
            public void componentMoved(ComponentEvent e) {
                Conf.setConfigValue("main_posx", frameMain.getBounds().x);
                Conf.setConfigValue("main_posy", frameMain.getBounds().y);
            }
        });


        frameMain.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                log.finer("frameMain closing");
                end(true);
            }
        });
        // </editor-fold>    

        APP_MAIN_TITLE = Word.word("main_title").replace("NG2", "NG").replace("NGO", "NG");
        frameMain.setTitle(APP_MAIN_TITLE + ((APP_DEVICE.connected()) ? "" : " - offline"));

        mainTabs = new JTabbedPane();
        mainTabs.addTab(Word.word("setup"), TabSetup.Create());
        // SN -1 marks a device without a serial number; then only the setup and channel tabs are
        // added, so tab indices differ between the two cases.
        if (APP_DEVICE.SN != -1) {
            tabData = TabData.Create(global);
            mainTabs.addTab(Word.word("datahandling"), tabData);
        }
        tabCaliManagement = TabCalibrationManagement.Create();
        mainTabs.addTab(Word.word("channelhandling"), tabCaliManagement);

        if (APP_DEVICE.SN != -1) {
            mainTabs.addTab(Word.word("calibration"), TabCalibrationAssitant.Create());
        }

        if (APP_DEVICE.SN != -1) {
            // The emulsion tab is built only when enabled; otherwise tabEmulsion is not assigned
            // here, and the autostart check at the end of init tests it for null.
            if (Conf.getConfigValueInt("emulsion_enabled") == 1) {
                tabEmulsion = TabEmulsion.Create(global);
            }
            if (Conf.getConfigValueInt("emulsion_enabled") == 1) {
                mainTabs.addTab(Word.word("emulsion_tab", "Emulsion"), tabEmulsion);
            }
        }

        mainTabs.addChangeListener(new javax.swing.event.ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Emulsion is recognized by the literal title "Emulsion", while calibration and
                // data tabs are matched against their translated words.
                String tab_title = mainTabs.getTitleAt(mainTabs.getSelectedIndex());

                // On every tab change the start buttons go back to "start" in black and the curve
                // windows are closed before the new tab is handled.
                if (btnAutomeasure != null) {
                    btnAutomeasure.setText(Word.word("start"));
                    btnAutomeasure.setForeground(Color.black);
                }

                if (TabEmulsion.btnEmulsionFire != null) {
                    TabEmulsion.btnEmulsionFire.setText(Word.word("start"));
                    TabEmulsion.btnEmulsionFire.setForeground(Color.black);
                    TabEmulsion.btnEmulsionFireBig.setText(Word.word("start"));
                    TabEmulsion.btnEmulsionFireBig.setForeground(Color.black);
                }

                Kurve.close();
                if (TabEmulsion.frameEKurve != null) {
                    TabEmulsion.frameEKurve.close();
                }

                // <editor-fold defaultstate="collapsed" desc="Verlassen/Betreten Emulsionsmode">
                if (tab_title.equals("Emulsion")) {
                    log.finer("Enter Emulsion Mode");
                    // enterEmulsionMode reports success; on failure the selection jumps to index
                    // 0, which fires this listener again and, with EmulsionMode false, leaves
                    // nothing to undo.
                    EmulsionMode = TabEmulsion.enterEmulsionMode();
                    if (!EmulsionMode) {
                        mainTabs.setSelectedIndex(0);
                    }
                } else {
                    if (EmulsionMode) {
                        log.finer("Leave Emulsion Mode");
                        TabEmulsion.leaveEmulsionMode();
                        EmulsionMode = false;
                    }
                }
                // </editor-fold>

                // Verhalten beim Betreten/Verlassen der Kalibrierung
                if (tab_title.equals(Word.word("calibration"))) {
                    log.finer("Enter Calibration Tab");

                    // Messinger bei Kalibrierung für Lineare Regression
                    APP_DEVICE.setMaster(new komm.MeasureListener() {
                        @Override
                        public void receive_measure(Measure m) {
                            if (TabCalibrationAssitant.lstPoints.getSelectedIndex() == -1) {
                                return;
                            }

                            if (APP_MODBUS_CONN == false) {
                                // Serial measures carry the point values as text in index and
                                // commentUser, which Double.parseDouble converts; non-numeric text
                                // throws NumberFormatException.
                                Calibration.add(Double.parseDouble(m.index), Double.parseDouble(m.commentUser));
                            } else {
                                double xy = m.xy;
                                // Modbus measures give the ratio of t0 to t3; e.g. t0 = 2.0 and t3
                                // = 4.0 add the point (xy, 0.5).
                                double phos = m.t0 / m.t3;
                                log.fine("adding " + xy + " , " + phos);
                                Calibration.add(xy, phos);
                            }
                        }
                    });
                } else {
                    // Any other tab removes the calibration master, so measures stop being
                    // collected as points.
                    APP_DEVICE.clearMaster();
                }

                // <editor-fold defaultstate="collapsed" desc="Verhalten beim betreter der Datenverwaltung">
                if (tab_title.equals(Word.word("datahandling"))) {
                    log.finer("Enter Data Tab");
                    APP_DEVICE.enterDataTab();
                }
                // </editor-fold>
            }

        });

        frameMain.setLayout(new BorderLayout());

        mainStatusBar = new PnlStatusBar();
        // The status bar shows the connection target and serial number, or only "No Connection"
        // when offline.
        if (APP_DEVICE.connected()) {
            mainStatusBar.set("Connected to: " + APP_DEVICE.connected_to(), "", mainStatusBar.CONN);
            mainStatusBar.set("Serial: " + APP_DEVICE.SN, "", mainStatusBar.SERIALNR);

        } else {
            mainStatusBar.set("No Connection", "", mainStatusBar.CONN);
        }

        // Added without a constraint, so the tabs fill the BorderLayout center.
        frameMain.add(mainTabs);

        frameMain.add(mainStatusBar, BorderLayout.SOUTH);

        // <editor-fold defaultstate="collapsed" desc="Timers">
        // <editor-fold defaultstate="collapsed" desc="AutoRef">
        if (Conf.getConfigValueInt("autoref_enabled") == 1) {
            int autoref_interval = Conf.getConfigValueInt("autoref_interval_m");

            // The interval is given in minutes and converted to milliseconds; e.g. 15 gives 15 *
            // 1000 * 60 = 900000 ms. A tick is skipped while a reference is already running.
            TimerAutoref = new javax.swing.Timer((autoref_interval * 1000 * 60), e -> {
                if (!APP_DEVICE.isReferencing()) {
                    log.fine("Reference on Timer");
                    if(APP_DEVICE != null)
                        APP_DEVICE.startReference();
                }
            });

            // The first reference runs only after one full interval, not at startup.
            TimerAutoref.setInitialDelay(TimerAutoref.getDelay());
            TimerAutoref.start();

            log.fine("AutoRef Enabled");
            log.fine("AutoRef Interval: " + autoref_interval + "m");
        } else {
            log.fine("AutoRef Disabled");
        }
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="Periodicals">
        if (Conf.getConfigValueInt("periodicals_enabled") == 1) {
            log.fine("Periodicals Enabled");

            // Interval in seconds, read from a separate key for each connection method; the first
            // run comes 3 seconds after start.
            int periodicals_interval = (APP_MODBUS_CONN)
                    ? Conf.getConfigValueInt("periodicals_interval_mb")
                    : Conf.getConfigValueInt("periodicals_interval_ser");

            TimerPeriodicals = new Timer(periodicals_interval * 1000, new Periodicals());

            TimerPeriodicals.setInitialDelay(3000);
            TimerPeriodicals.start();

            log.fine("Periodicals Interval: " + periodicals_interval + "s");
        } else {
            log.fine("Periodicals Disabled");
        }
        // </editor-fold>
        // </editor-fold>

        frameMain.setVisible(true);
        // The progress display is closed only once the main window is visible.
        Fortschritt.close();

        // Initial divider layout uses true; the resize listener uses false.
        TabData.setDividers(true);

        // Autostart needs emulsion enabled, autostart set and the tab created; selecting the tab
        // fires the change listener, which enters emulsion mode before any autofire.
        if (Conf.getConfigValueInt("emulsion_enabled") == 1 && Conf.getConfigValueInt("emulsion_autostart") == 1 && tabEmulsion != null) { // Emulsion Autostart
            log.fine("Autostart Emulsion Mode");
            mainTabs.setSelectedComponent(tabEmulsion);
            if (Conf.getConfigValueInt("emulsion_autofire") == 1) {
                // Blocks the calling thread for one second before the fire button is clicked.
                wait_ms(1000);
                log.fine("Autostart Measures");
                TabEmulsion.btnEmulsionFire.doClick();
            }
        }
    }
    // </editor-fold>

    public static void wait_ms(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            log.severe(ex.toString());
        }
    }

    public static String applyDecimalSeparator(double in) {
        // The double is turned into text by concatenation, e.g. 1.5 becomes "1.5".
        return applyDecimalSeparator(in + "");
    }

    public static String applyDecimalSeparator(String in) {
        // With a separator other than a comma, commas are replaced by it; with a comma, dots
        // become commas, e.g. "1.5" becomes "1,5". The dot is escaped because replaceAll takes a
        // regular expression.
        if (!decimalSeparator.equals(",")) {
            return in.replaceAll(",", decimalSeparator);
        } else {
            return in.replaceAll("\\.", decimalSeparator);
        }
    }

    public static File GetDataDir() {
        return new File(GetDataDirPath());
    }

    public static String GetDataDirPath() {
        // Returns the data subfolder of the working directory when it is a readable directory,
        // else the working directory itself.
        File test = new File(System.getProperty("user.dir") + File.separator + "data");

        if (test.isDirectory() && test.canRead()) {
            return System.getProperty("user.dir") + File.separator + "data";
        }
        return System.getProperty("user.dir");
    }

    public static File GetApplicationDir() {
        return new File(System.getProperty("user.dir"));
    }

    /**
     * Prints the help text and ends the JVM, so no later argument is processed.
     */
    private static void usage() {
        System.out.println("Commandline options are:");
        System.out.println("");

        System.out.println("-h|-help|--help       show this usage information and exit");
        System.out.println("-version|--version    show version information and exit");
        System.out.println("-v                    output information to console and logfile");
        System.out.println("-vv                   output more information to console and logfile");
        System.out.println("-vvv                  output even more information to console and logfile");
        System.out.println("");

        System.out.println("-mc|--modbus_connect  connect to the sensor via modbus");
        System.out.println("");

        System.out.println("-c                    configure the sensor connection");
        System.out.println("");

        System.exit(0);
    }

    private static void version() {
        System.out.println(APP_TITLE);
        System.out.println("");
        System.out.print("Version:    ");
        System.out.println(APP_VERSION);
        System.out.print("Revision:   ");
        System.out.println(APP_REVISION);
        System.out.println("");

        System.out.println("");
        System.exit(0);
    }

    /**
     * While true, error() returns at once, without logging or a dialog.
     */
    public static boolean error_is_expected = false;

    /**
     * Shows a modal choice: 0 or a closed dialog (-1) continues, 1 disconnects serial and exits, 2
     * opens the connection dialog with "restart" and then exits. Exit is the preselected option.
     */
    public static void error(String message, Exception e) {
        if (error_is_expected) {
            return;
        }

// <editor-fold defaultstate="collapsed" desc="Buttons, Nachricht, Fensteranmeldung, log">
        Object[] options = {
            Word.word("error_button_n_o", "Ignore Error"),
            Word.word("error_button_yes", "Exit Program"),
            Word.word("error_button_config", "Configure Connection")};

        String error_title = Word.word("error_title", "An Error Occured");
        log.severe(message + " : " + e);

        // An undecorated zero-size frame gives the dialog an owner centered on the screen; it is
        // disposed once the user has answered.
        JFrame frmError = new JFrame();
        frmError.setTitle(error_title);
        frmError.setUndecorated(true);
        frmError.setSize(0, 0);
        frmError.setVisible(true);
        frmError.setLocationRelativeTo(null);
        // </editor-fold>

        int answer = JOptionPane.showOptionDialog(
                frmError,message, error_title,
                JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE,
                null, options, options[1]);
        // a closed dialog returns -1, which has no matching option
        log.fine(" User selected " + answer + ": " + (answer >= 0 ? options[answer] : ""));

        frmError.dispose();

        // Closes any progress display so it does not stay open behind the dialog or after exit.
        Fortschritt.close();

        if (answer == 1) {
            Komm_Serial.disconnect();
            log.info("Exiting");
            System.exit(0);
        }

        if (answer == 2) {
            log.info("Open Config Dialog");
            fenster.FrmConnectionConfig.main(new String[]{"restart"});
            System.exit(0);
        }

        log.info("Continuing");
    }

    static void repaint() {
        frameMain.repaint();
    }

    /**
     * Stops emulsion mode, curve windows and timers, then disposes the frame; only with global
     * true does it disconnect serial and exit the JVM.
     */
    private static void end(boolean global) {
        log.fine("Window close...");

        if (btnAutomeasure != null) {
            btnAutomeasure.setText(Word.word("start"));
            btnAutomeasure.setForeground(Color.black);
        }

        if (TabEmulsion.btnEmulsionFire != null) {
            TabEmulsion.btnEmulsionFire.setText(Word.word("start"));
            TabEmulsion.btnEmulsionFire.setForeground(Color.black);
            TabEmulsion.btnEmulsionFireBig.setText(Word.word("start"));
            TabEmulsion.btnEmulsionFireBig.setForeground(Color.black);
        }

        if (Kurve.opened()) {
            Kurve.close();
        }
        if (TabEmulsion.frameEKurve != null) {
            TabEmulsion.frameEKurve.close();
        }

        if (EmulsionMode) {
            TabEmulsion.leaveEmulsionMode();
        }

        if (global) {
            Komm_Serial.disconnect();
        }

        // init() starts new timers as configured.
        if (TimerAutoref != null) TimerAutoref.stop();
        if (TimerPeriodicals != null) TimerPeriodicals.stop();

        frameMain.dispose();
        // frameMain is null until the next init, so repaint() may only be called after init has
        // run.
        frameMain = null;

        if (global) {
            log.finer("logmaxlen: " + log_maxlen);
            log.fine("Exiting...");
            log.fine("");
            System.exit(0);
        }
    }

    /**
     * Rebuilds the whole window while the JVM and serial link stay up; the measure titles are
     * rebuilt between end and init.
     */
    public static void refresh() {
        end(false);
        Measure.titles = Measure.titles(); // the words may have been loaded anew
        init(false);
    }

    // <editor-fold defaultstate="collapsed" desc="Extra Functions">
    public static JPanel wrapWithPanel(Component... cs) {
        JPanel p = new JPanel();

        for (Component c : cs) {
            p.add(c);
        }

        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        return p;
    }

    public static JPanel wrapp(Component... cs) {
        JPanel p = new JPanel();

        for (Component c : cs) {
            p.add(c);
        }

        return p;
    }

    public static void addRedBorder(javax.swing.JComponent c) {
        c.setBorder(BorderFactory.createLineBorder(Color.red, 1));
    }
    // </editor-fold>

    static class myLogFormatter extends Formatter {
        @Override
        public String format(LogRecord record) {
            DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String temp = record.getSourceClassName() + "." + record.getSourceMethodName();
            if (temp.length() > Main.log_maxlen) {
                Main.log_maxlen = temp.length();
            }

            StringBuilder builder = new StringBuilder(1000);
            builder.append(df.format(new Date(record.getMillis()))).append(" [ ");
            builder.append(String.format("%1$-" + Main.log_maxlen + "s", temp));
            builder.append("] [");
            builder.append(String.format("%1$7s", record.getLevel()));
            builder.append("] - ");
            builder.append(formatMessage(record));
            builder.append("\n");

            return builder.toString();
        }
    }
}
