/*
 * Shows a single static progress window with a rotating grey wheel and one message line, and
 * disables the main frame while it is open. displayMessage() opens the window on first use and
 * replaces the message. open() builds the frame and the wheel triangles. It also starts a thread
 * that advances the shared stripe counter and paints about twelve times a second. close() stops
 * that thread through the run flag, re-enables the main frame and disposes the window. The next
 * displayMessage() then opens a new one.
 */
package fenster;

import data.Word;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import main.Main;

/**
 * Frame to show the progress. English: Frame to indicate the progress
 */
public class Fortschritt {

    private static Color colors[];
    private static Polygon[] triangles;
    private static final int anzahlStreifen = 12;

    private static JFrame frameProgress;
    private static final int frameProgress_width = 320;
    private static final int frameProgress_height = 200;

    private static volatile Thread threadProgress;
    private static String message;

    /**
     * Shared by the animation thread and paint(); it picks which shade each triangle gets, and it
     * also sets the initial shading in initTriangles().
     */
    private static int streifen = 0;
    private static volatile boolean run; // Wird false, sobald close() aufgerufen wird

    /**
     * Builds and shows the frame. On the very first call the early paint() does nothing because
     * colors is still null; initTriangles() runs only then.
     */
    private static void open() {
        frameProgress = new JFrame(Word.word("main_title").replace("NGO", "NG").replace("NG2", "NG"));
        frameProgress.setSize(frameProgress_width, frameProgress_height);
        frameProgress.setBackground(Color.white); // Hintergrund Weiß
        frameProgress.setResizable(false);

        frameProgress.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        try {
            frameProgress.setIconImage((new ImageIcon("bin/res/Infralytic.png")).getImage());
        } catch (Exception e1) {
        }

        if (Main.frameMain != null) {
            frameProgress.setLocationRelativeTo(Main.frameMain);
        } else {
            frameProgress.setLocationRelativeTo(null);
        }
        frameProgress.setVisible(true);
        Main.wait_ms(200);
        paint(frameProgress.getGraphics());
        if (triangles == null) {
            initTriangles();
        }

        // keep the progress frame in front
        if (!Main.APP_DEBUG) {
            // Outside debug mode, losing activation or focus brings the frame back to the front.
            frameProgress.addWindowListener(new WindowAdapter() {

                public void windowDeactivated(WindowEvent e) {
                    if (frameProgress != null) {
                        frameProgress.toFront();
                    }
                }

                public void windowLostFocus(WindowEvent e) {
                    if (frameProgress != null) {
                        frameProgress.toFront();
                    }
                }
            }
                    );
        }

        // Advances the shading one stripe per frame, about 12 frames a second (83 ms), until
        // close() clears run or a newer animation thread replaces this one.
        threadProgress = new Thread(new Runnable() {
            public void run() {
                // The identity check ends a thread as soon as a later open() starts another one.
                while (run && threadProgress == Thread.currentThread()) {
                    streifen = (streifen + 1) % anzahlStreifen;
                    JFrame frame = frameProgress;
                    if (frame != null) {
                        Graphics g = frame.getGraphics();
                        paint(g);
                        if (g != null) g.dispose();
                    }
                    try {
                        Thread.sleep(1000 / 12); // Pause zw. Bildwechsel
                    } catch (InterruptedException ie) {
                        System.err.println("ie: " + ie);
                    }
                }
            }
        }
        );
        // run is set before start(), so the new thread's first loop check sees true.
        run = true;
        threadProgress.start();
        // The main frame takes no input until close() enables it again.
        if (Main.frameMain != null) {
            Main.frameMain.setEnabled(false);
        }
    }

    /**
     * manual paint helper method for the event based wait mask
     *
     * @param g
     */
    public static void paint(Graphics g) {
        if (g == null || colors == null) {
            return;
        }
        try {
            for (int i = 0; i < anzahlStreifen; i++) {
                // Triangle i takes shade (streifen + i) mod 12. Each tick therefore moves the
                // pattern one triangle toward lower indices, which turns it clockwise on screen.
                g.setColor(colors[(streifen + i) % anzahlStreifen]);
                g.fillPolygon(triangles[i]);
            }
            g.setColor(Color.black);
            if (frameProgress != null && message != null) {
                g.drawString(message, (frameProgress_width - SwingUtilities.computeStringWidth(g.getFontMetrics(), message)) / 2, 160);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Fortschrittanzeiger schließen. English: Close Progress Bar
     */
    public static void close() {
        run = false;
        try {
            // Without a main frame this call fails; the exception is caught and logged at finer
            // level.
            Main.frameMain.setEnabled(true);
        } catch (Exception e) {
            Main.log.finer(e.getMessage());
        }
        if (frameProgress != null) {
            Graphics g = frameProgress.getGraphics();
            g.clearRect(0, 0, frameProgress_width, frameProgress_height);
            Main.wait_ms(100);
            g.dispose();
        }
        if (frameProgress != null) {
            frameProgress.dispose();
        }
        frameProgress = null;
    }

    /**
     * Message anzeigen. English: Message to display
     *
     * @param message
     */
    public static void displayMessage(String message) {
        if (message == null) {
            return;
        }
        if (frameProgress == null) {
            open();
        }
        Fortschritt.message = message;
        // Clearing the whole frame removes the old text. The wheel and the new message return on
        // the thread's next paint.
        Graphics g = frameProgress.getGraphics();
        g.clearRect(0, 0, frameProgress_width, frameProgress_height);
        g.dispose();
    }


    private static void initTriangles() {
        triangles = new Polygon[anzahlStreifen];
        colors = new Color[anzahlStreifen];
        int x0 = 160; // X-Koordinate Mitte (320/2). English: X-coordinate center
        int y0 = 80; // Y-Koordinate Mitte
        // Radius 38 pixels around the point (160, 80), with the message line below at y 160.
        int radius = (y0 / 2) - 2;

        double wd = Math.PI / 18; // half width of a stripe: 10 degrees in radians

        for (int i = 0; i < anzahlStreifen; i++) {
            // Shades run from about 21 up to 255 in twelve equal steps. The brightest one is white
            // and vanishes on the white background, which leaves a gap in the wheel.
            int c = (int) ((255.0 / anzahlStreifen) * (((i + streifen) % anzahlStreifen) + 1));
            colors[i] = new Color(c, c, c);

            // Triangle i is centred at i times 30 degrees and is 20 degrees wide. Negating the
            // angle turns screen rows, which grow downward, into counterclockwise placement.
            double w0 = (i / (double) anzahlStreifen) * 2 * Math.PI;
            double w1 = w0 - wd;
            double w2 = w0 + wd;
            int[] x = new int[3];
            int[] y = new int[3];
            x[0] = x0;
            y[0] = y0;
            x[1] = x0 + (int) (Math.cos(-w1) * radius);
            y[1] = y0 + (int) (Math.sin(-w1) * radius);
            x[2] = x0 + (int) (Math.cos(-w2) * radius);
            y[2] = y0 + (int) (Math.sin(-w2) * radius);
            triangles[i] = new Polygon(x, y, 3);
        }
    }
}
