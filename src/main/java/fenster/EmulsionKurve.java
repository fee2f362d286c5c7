/*
 * Shows a live chart window of the three readings each Measure carries: oil value, water and
 * emulsified oil. receive_measure() passes each Measure to add(). add() updates running minima and
 * maxima and works out the vertical bounds from the ticked series. It then pushes the values onto
 * three parallel stacks and repaints. The inner Graph panel trims the oldest values to fit the
 * width and scales the y-axis to the larger of the data maximum and the configured limits. It then
 * draws the limit lines, a shaded label grid and each ticked series, with bars where a point
 * crosses its limits. Window geometry is read from Conf and written back to it on closing.
 */
package fenster;

import data.Conf;
import data.Word;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Stack;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import komm.Device;
import komm.MeasureListener;

import main.Main;

import objects.Measure;

/**
 * Graph zur grafischen Darstellung der einzelnen Messwerte. English: Graphic
 * representation of the measurements
 */
public class EmulsionKurve extends JFrame implements MeasureListener {

    private JCheckBox chkPoints; // Check Box: Punkte anzeigen. English: Show dots
    private JCheckBox chkLine; // Check Box: Linie zeichnen. English: Draw line
    private JCheckBox chkValue; // Check Box: Messwert (Oel) anzeigen. English: Show the oil value
    private JCheckBox chkWater; // Check Box: Water
    private JCheckBox chkEOil; // Check Box: Emulgated oil (emulgiertes Oel)
    private JLabel lblUnit; // Label showing the unit of the measurements
    private JButton btnClear; // Button to clear all points from the graph

    private static final int FONT_SIZE = 12; // Normale Schriftgröße. English: Font size
    private static final int FONT_SIZE_SMALL = 10; // Kleine Schriftgröße. English: Small font
    private static final int INDICES_HEIGHT = 40; // Top height of the indices numbers
    private static final int INDICES_X = 10; // Left position of the indices numbers
    private static final int INDICES_OFFSET = FONT_SIZE / 2; // INDICES Y-OFFSET

    private static final int MARGIN_LEFT = 80;

    private static final int POINT_SIZE = 3; // Grundgröße der Messwert-Marker. English: Default size of the measurement markers
    private static final int POINT_SIZE_MAX = 8; // Maximum size of the measurement markers
    private static final double RANGE = 0.09; // Range added on the top of the graph in relation to 1000px:
    // wird oben als Luft dazugerechnet, wenn der Plot zu nahe am Rand steht

    private Stack<Double> values_oil;
    /**
     * The three stacks are pushed and trimmed together, so one index points to the same
     * measurement in each, and the size of values_oil stands for all three.
     */
    private Stack<Double> values_eoil;
    private Stack<Double> values_water;

    // current graph boundary
    private double value_max = 1.0;
    private double value_min = 0.0;

    // min/max of each value
    private double value_max_o = 0.0;
    /**
     * Running extremes per series start at 0, so each min stays at or below 0 and each max at or
     * above 0. clear() does not reset them, so they carry over past a clear.
     */
    private double value_min_o = 0;
    private double value_max_w = 0.0;
    private double value_min_w = 0;
    private double value_max_e = 0.0;
    private double value_min_e = 0;

    private double grenze_max;

    private JToolBar pnlHead;

    /**
     * Builds the window from stored geometry, adds the toolbar and the Graph panel, and shows the
     * frame at once. Closing is handled by the listener below rather than by Swing's default close
     * action.
     */
    public EmulsionKurve(String title) {
        super(title);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setName("EmulsionKurve");
        int x = Conf.getConfigValueInt("graph_posx");
        int y = Conf.getConfigValueInt("graph_posy");
        int w = Conf.getConfigValueInt("graph_width");
        int h = Conf.getConfigValueInt("graph_height");
        // A stored position that would push the frame past the screen edge falls back to 20 pixels
        // from the corner; the size is kept.
        if ((x + w) > screenSize.width) {
            x = 20;
        }
        if ((y + h) > screenSize.height) {
            y = 20;
        }
        setBounds(x, y, w, h);
        // This placement replaces the x and y just set: the frame is positioned relative to the
        // main frame when there is one, otherwise relative to the screen.
        if (Main.frameMain != null) {
            setLocationRelativeTo(Main.frameMain);
        } else {
            setLocationRelativeTo(null);
        }

        // clear() creates the stacks here, before the toolbar and Graph exist, because
        // paintComponent reads values_oil from its first paint.
        clear();

        setLayout(new BorderLayout());

        add(getToolBar(), BorderLayout.NORTH);

        Graph graph = new Graph();

        add(graph);
        setVisible(true);

        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // On closing, the current bounds are saved under the same four keys the constructor reads,
        // and then close() unregisters and disposes the frame.
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                Conf.setConfigValue("graph_posx", e.getWindow().getBounds().x);
                Conf.setConfigValue("graph_posy", e.getWindow().getBounds().y);
                Conf.setConfigValue("graph_width", e.getWindow().getSize().width);
                Conf.setConfigValue("graph_height", e.getWindow().getSize().height);
                close();
            }

            @Override
            public void windowClosed(WindowEvent e) {
            }
        });
    }

    /**
     * Unregisters from Device first, so no further measurements reach add() on a disposed frame.
     */
    public void close() {
        Device.removeMeasureListener(this);
        setVisible(false);
        dispose();
    }

    /**
     * Messwert zum Graphen hinzufügen. English: Add a measurement to the graph
     *
     * @param m
     */
    public void add(Measure m) {
        // An empty stack means the first value since start or since clear(), so the bounds restart
        // at 0 to 1.
        if (values_oil.isEmpty()) {
            value_min = 0;
            value_max = 1;
        }
        // aktueller Messwert. English: current measurement
        value_min_o = m.value < value_min_o ? m.value : value_min_o;
        value_max_o = m.value > value_max_o ? m.value : value_max_o;
        value_min_w = m.water < value_min_w ? m.water : value_min_w;
        value_max_w = m.water > value_max_w ? m.water : value_max_w;
        value_min_e = m.eoil < value_min_e ? m.eoil : value_min_e;
        value_max_e = m.eoil > value_max_e ? m.eoil : value_max_e;

        // The bounds start from 0 to 1 and widen only by the ticked series. Example: water max
        // 3.2, emulsified oil max 0.7, both ticked, gives value_max 3.2; with only emulsified oil
        // ticked it stays 1. Toggling a checkbox only repaints, so the bounds follow the new
        // selection with the next measurement.
        value_min = 0;
        value_max = 1;
        if (chkValue.isSelected()) {
            value_min = value_min < value_min_o ? value_min : value_min_o;
            value_max = value_max > value_max_o ? value_max : value_max_o;
        }
        if (chkWater.isSelected()) {
            value_min = value_min < value_min_w ? value_min : value_min_w;
            value_max = value_max > value_max_w ? value_max : value_max_w;
        }
        if (chkEOil.isSelected()) {
            value_min = value_min < value_min_e ? value_min : value_min_e;
            value_max = value_max > value_max_e ? value_max : value_max_e;

        }
        // Wert hinzufügen
        values_oil.push(m.value);
        values_eoil.push(m.eoil);
        values_water.push(m.water);

        // The unit label always shows the unit of the latest measurement.
        lblUnit.setText(Word.word("unit") + ": " + m.unit);
        repaint();
    }

    // alle Messwerte löschen
    // clear all stored values
    private void clear() {
        // value_max drops to 0 here, but the next add() restores the 0 to 1 start, so the
        // empty-state message is what shows meanwhile.
        values_oil = new Stack<Double>();
        values_eoil = new Stack<Double>();
        values_water = new Stack<Double>();
        value_max = 0;
        repaint();
    }

    @Override
    public void receive_measure(Measure measure) {
        // Forwards each received Measure unchanged to add().
        add(measure);
    }

    public void updateGraph() {
        repaint();
    }

    /**
     * Returns the largest of the six configured limits, so the y-scale can also fit limit lines
     * that lie above the data. A NaN limit counts as 0 here, while painting skips NaN limits
     * entirely.
     */
    private double getGrenzeMax() {
        Double grenze_messwert_unten = Conf.getConfigValue("grenze_messwert_unten");
        Double grenze_messwert_oben = Conf.getConfigValue("grenze_messwert_oben");
        Double grenze_water_unten = Conf.getConfigValue("grenze_water_unten");
        Double grenze_water_oben = Conf.getConfigValue("grenze_water_oben");
        Double grenze_eoil_unten = Conf.getConfigValue("grenze_eoil_unten");
        Double grenze_eoil_oben = Conf.getConfigValue("grenze_eoil_oben");

        // in case of using NaN we use 0.0 for calculations
        grenze_messwert_unten = grenze_messwert_unten.isNaN() ? 0.0 : grenze_messwert_unten;
        grenze_messwert_oben = grenze_messwert_oben.isNaN() ? 0.0 : grenze_messwert_oben;
        grenze_water_unten = grenze_water_unten.isNaN() ? 0.0 : grenze_water_unten;
        grenze_water_oben = grenze_water_oben.isNaN() ? 0.0 : grenze_water_oben;
        grenze_eoil_unten = grenze_eoil_unten.isNaN() ? 0.0 : grenze_eoil_unten;
        grenze_eoil_oben = grenze_eoil_oben.isNaN() ? 0.0 : grenze_eoil_oben;

        // Starting from the upper water limit and folding in all six values with Math.max gives
        // the overall maximum. If all limits are negative, the result is the largest negative one.
        double max = grenze_water_oben;
        max = Math.max(max, grenze_water_oben);
        max = Math.max(max, grenze_water_unten);
        max = Math.max(max, grenze_eoil_oben);
        max = Math.max(max, grenze_eoil_unten);
        max = Math.max(max, grenze_messwert_oben);
        max = Math.max(max, grenze_messwert_unten);
        return max;
    }

    /**
     * Creates all toolbar controls and stores them in the fields that add() and Graph read. The
     * constructor therefore needs this call before any measurement arrives.
     */
    private JToolBar getToolBar() {
        lblUnit = new JLabel(Word.word("unit") + ": " + "-");
        chkPoints = new JCheckBox(Word.word("graph_points"), true);
        chkLine = new JCheckBox(Word.word("graph_line"), false);

        // One listener shared by the five checkboxes; it only repaints, and the series bounds are
        // left as they are.
        ActionListener chk_AL = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateGraph();
            }
        };

        chkPoints.addActionListener(chk_AL);
        chkLine.addActionListener(chk_AL);
        btnClear = new JButton(Word.word("clear"));
        btnClear.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                clear();
            }
        });

        chkValue = new JCheckBox(Word.word("value", "Oil"), false);
        chkWater = new JCheckBox(Word.word("chkEmulsionGraphWater", "Water"), true);
        chkEOil = new JCheckBox(Word.word("chkEmulsionGraphEOil", "Oil Part"), true);
        // The checkbox backgrounds start in the limit colours from the shared colour table;
        // paintComponent sets them to the value colours on every paint.
        chkValue.setBackground(FrameSettings.LimitColors[Conf.getConfigValueInt("grenze_messwert_color")]);
        chkWater.setBackground(FrameSettings.LimitColors[Conf.getConfigValueInt("grenze_water_color")]);
        chkEOil.setBackground(FrameSettings.LimitColors[Conf.getConfigValueInt("grenze_eoil_color")]);
        chkValue.setForeground(Color.WHITE);
        chkWater.setForeground(Color.WHITE);
        chkEOil.setForeground(Color.WHITE);
        chkValue.addActionListener(chk_AL);
        chkWater.addActionListener(chk_AL);
        chkEOil.addActionListener(chk_AL);

        final JButton btnSetLimits = new JButton(Word.word("btn_SetLimits", "Set Limits..."));
        btnSetLimits.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The result check has an empty body, so the graph picks up new limits and colours
                // only on its next repaint, which rereads them from Conf.
                FrameSettings frmLimits = new FrameSettings(Main.frameMain, true);
                if (frmLimits.closed == FrameSettings.LF_CLOSED_OK) {
                }
            }
        });
        btnSetLimits.setAlignmentX(Component.LEFT_ALIGNMENT);

        pnlHead = new JToolBar();
        pnlHead.setPreferredSize(new Dimension(450, 40));
        pnlHead.setOpaque(false);
        pnlHead.setFloatable(false);
        // The separator widths reuse the layout constants as gap sizes.
        pnlHead.addSeparator(new Dimension(INDICES_OFFSET, 24));
        pnlHead.add(lblUnit);
        pnlHead.addSeparator(new Dimension(INDICES_X, 24));
        pnlHead.add(chkPoints);
        pnlHead.add(chkLine);
        pnlHead.addSeparator(new Dimension(INDICES_X, 24));
        pnlHead.add(btnClear);
        pnlHead.addSeparator(new Dimension(5, 24));
        pnlHead.add(btnSetLimits);
        pnlHead.addSeparator(new Dimension(5, 24));
        pnlHead.add(chkValue);
        pnlHead.add(chkWater);
        pnlHead.add(chkEOil);

        pnlHead.revalidate();
        // Sets every toolbar child, separators included, to a plain font style while keeping its
        // size.
        for (Component component : pnlHead.getComponents()) {
            component.setFont(component.getFont().deriveFont(Font.PLAIN));
        }

        return pnlHead;
    }

    /**
     * Draws the chart from the outer frame's stacks and bounds. max is set in each paint before
     * y() or drawGraph() use it.
     */
    class Graph extends JPanel {

        private double max;
        private double graph_width;
        private double graph_height;


        // y-Koordinate ermitteln relativ zum max. English: determine the
        // y-coordinate, relative to maximum
        private int y(double value, double h) {
            // Maps a value to a pixel row with max at the top and 0 at the bottom. Example: max 2,
            // value 0.5, h 400 gives (1.5 / 2) * 400 = 300. Values above max land above the panel
            // and negative ones below it.
            return (int) (((max - value) / max) * h);
        }

        /**
         * Graphische Messdatendarstellung. English: graphic
         * data-representation
         */
        @Override
        public void paintComponent(Graphics g) {

            final Font currentFont = g.getFont();

            // The panel's current size drives both scales, so resizing the window rescales the
            // whole chart.
            graph_width = getWidth();
            graph_height = getHeight();

            g.setColor(Color.white);
            g.fillRect(0, 0, (int) graph_width, (int) graph_height);

            final Color color_messwert = FrameSettings.LimitColors[Conf.getConfigValueInt("value_color_messwert")];
            final Color color_water = FrameSettings.LimitColors[Conf.getConfigValueInt("value_color_water")];
            final Color color_eoil = FrameSettings.LimitColors[Conf.getConfigValueInt("value_color_eoil")];
            final Color color_limit_messwert = FrameSettings.LimitColors[Conf.getConfigValueInt("grenze_messwert_color")];
            final Color color_limit_water = FrameSettings.LimitColors[Conf.getConfigValueInt("grenze_water_color")];
            final Color color_limit_eoil = FrameSettings.LimitColors[Conf.getConfigValueInt("grenze_eoil_color")];

            // Value colours are reread from Conf on each paint, so a change made in the settings
            // shows on the next repaint.
            chkValue.setBackground(color_messwert);
            chkWater.setBackground(color_water);
            chkEOil.setBackground(color_eoil);

            // With no data the panel shows a centred message and stops, so nothing below runs on
            // empty stacks.
            if (values_oil.isEmpty()) { // kein Messwert
                g.setColor(Color.black);
                g.setFont(currentFont.deriveFont(Font.BOLD, FONT_SIZE));
                String tempstr = "No Data To Display";
                g.drawString(tempstr, (int) graph_width / 2 - SwingUtilities.computeStringWidth(g.getFontMetrics(), tempstr) / 2, (int) graph_height / 2);
                return;
            }

            // drop the oldest values when there are more than fit into the width
            while (values_oil.size() >= (int) (graph_width * 0.8)) { // Platz für X Punkte
                // Removing the oldest entry from all three stacks together keeps them aligned.
                // Example: a width of 500 gives a limit of 400, so at most 399 values remain.
                values_oil.remove(0);
                values_eoil.remove(0);
                values_water.remove(0);
            }

            // add some space above the highest value or limit, scaled with the width
            double d = (Math.max(value_max, getGrenzeMax()) * RANGE * graph_width) / 1000;
            // Headroom grows with the panel width. Example: base 2, width 800 gives d = 2 * 0.09 *
            // 800 / 1000 = 0.144, so max is 2.144.
            max = Math.max(value_max, getGrenzeMax()) + d;

            // default Schriftart für Zeichnen der Koordinaten ("Indizes"). English:
            // indices
            g.setFont(currentFont.deriveFont((float) FONT_SIZE));

            // k is the pixel spacing between labels for the step d_min.
            double d_min = 0.01;
            double k = (graph_height / max) * d_min;
            boolean next = true;

            // Unlike getGrenzeMax, the raw values are kept here, so a NaN limit draws neither a
            // line nor the crossing bars.
            Double grenze_messwert_unten = Conf.getConfigValue("grenze_messwert_unten");
            Double grenze_messwert_oben = Conf.getConfigValue("grenze_messwert_oben");
            Double grenze_water_unten = Conf.getConfigValue("grenze_water_unten");
            Double grenze_water_oben = Conf.getConfigValue("grenze_water_oben");
            Double grenze_eoil_unten = Conf.getConfigValue("grenze_eoil_unten");
            Double grenze_eoil_oben = Conf.getConfigValue("grenze_eoil_oben");

            // Grenzen zeichnen. English: drawing the limits
            if (chkValue.isSelected()) {
                // A limit line is drawn only while its series is ticked, and it runs from the left
                // margin to the right edge.
                g.setColor(color_limit_messwert);
                if (!grenze_messwert_unten.isNaN()) {
                    g.drawLine(MARGIN_LEFT, y(grenze_messwert_unten, graph_height),
                            (int) graph_width, y(grenze_messwert_unten, graph_height));
                }
                if (!grenze_messwert_oben.isNaN()) {
                    g.drawLine(MARGIN_LEFT, y(grenze_messwert_oben, graph_height),
                            (int) graph_width, y(grenze_messwert_oben, graph_height));
                }
            }

            if (chkWater.isSelected()) {
                g.setColor(color_limit_water);
                if (!grenze_water_unten.isNaN()) {
                    g.drawLine(MARGIN_LEFT, y(grenze_water_unten, graph_height),
                            (int) graph_width, y(grenze_water_unten, graph_height));
                }

                if (!grenze_water_oben.isNaN()) {
                    g.drawLine(MARGIN_LEFT, y(grenze_water_oben, graph_height),
                            (int) graph_width, y(grenze_water_oben, graph_height));
                }
            }

            if (chkEOil.isSelected()) {
                g.setColor(color_limit_eoil);
                if (!grenze_eoil_unten.isNaN()) {
                    g.drawLine(MARGIN_LEFT, y(grenze_eoil_unten, graph_height),
                            (int) graph_width, y(grenze_eoil_unten, graph_height));
                }

                if (!grenze_eoil_oben.isNaN()) {
                    g.drawLine(MARGIN_LEFT, y(grenze_eoil_oben, graph_height),
                            (int) graph_width, y(grenze_eoil_oben, graph_height));
                }
            }
            // Zeichnen der Indizes (Grundgitter). English: drawing of the indices (basic
            // grid)
            do {
                // Grauwert abhängig vom Abstand der Indizes
                int intensity = 255 - Math.min(255, (int) (255.0 * Math.pow((k / INDICES_HEIGHT), 2.5)));

                // The grid is drawn as labels only. Each pass uses a grey that darkens as the
                // spacing nears INDICES_HEIGHT. Example: height 400, max 2. Step 0.01 is 2 pixels
                // apart and nearly white, step 0.1 is 20 pixels apart with grey 210, and step 0.5
                // is 100 pixels apart and black. Coarser passes overwrite finer labels at the same
                // rows.
                g.setColor(new Color(intensity, intensity, intensity));

                // Labels start at the first step above 0 and stop below the top edge; 0 itself
                // gets no label.
                for (double i = 1; i * k < graph_height; i++) {
                    double axis_y = graph_height - (i * k);
                    double axis_v = i * d_min;
                    // Dezimalformat bereinigen (Punkt durch den Dezimaltrenner ersetzen)
                    // cleaning the decimal format (dot replaced by the decimal separator)
                    String tempstr = (Math.round(axis_v * 100.0) / 100.0) + "0";
                    // The dot index is taken before the separator is swapped and still matches
                    // afterwards as long as the separator is one character.
                    int dot = tempstr.indexOf('.');
                    tempstr = tempstr.replaceAll("\\.", Main.decimalSeparator);
                    // Every double prints with at least one digit on each side of the dot, so with
                    // the appended "0" the string is at least 4 characters long. Below 100 it is
                    // cut to 4 characters: 0.05 gives "0.050", cut to "0.05". 1.0 gives "1.00".
                    // 10.0 gives "10.0". From 100 on only the whole number is kept: "100", "10000".
                    tempstr = tempstr.substring(0, dot < 3 ? INDICES_HEIGHT / 10 : dot);
                    g.drawString(tempstr, INDICES_X, (int) (axis_y + INDICES_OFFSET));
                }
                // switch scale
                d_min *= (next ? 5 : 2);
                // Steps alternate times 5 and times 2: 0.01, 0.05, 0.1, 0.5, 1, 5, 10 and so on.
                // The loop ends once one step is taller than the panel.
                next = !next;
                k = (graph_height / max) * d_min;
            } while (!(k > graph_height));

            // Statistik (Anzahl Messwerte)
            g.setFont(currentFont.deriveFont((float) FONT_SIZE_SMALL));
            g.setColor(Color.GRAY);
            // Min and Max are the current bounds from add(), not the extremes of the visible
            // points.
            String tempstr = "   Count: " + values_oil.size() + "  Min: " + value_min + "  Max: " + value_max;
            int str_width = SwingUtilities.computeStringWidth(g.getFontMetrics(), tempstr);
            g.drawString(tempstr, (int) graph_width - INDICES_X - str_width, (int) graph_height - INDICES_X);

            // Series are drawn in a fixed order, so emulsified oil lies on top of water and water
            // on top of the oil value.
            if (chkValue.isSelected()) {
                drawGraph(values_oil, g, color_messwert, color_limit_messwert, grenze_messwert_unten, grenze_messwert_oben);
            }
            if (chkWater.isSelected()) {
                drawGraph(values_water, g, color_water, color_limit_water, grenze_water_unten, grenze_water_oben);
            }
            if (chkEOil.isSelected()) {
                drawGraph(values_eoil, g, color_eoil, color_limit_eoil, grenze_eoil_unten, grenze_eoil_oben);
            }
        }

        /**
         * Spreads the values evenly from the left margin to the right edge, with the oldest on the
         * left. It draws markers and connecting lines as ticked, and bars where a point lies
         * beyond a limit.
         */
        private void drawGraph(Stack<Double> values, Graphics g, Color colorValues, Color colorLimits, Double grenze_unten, Double grenze_oben) {
            // Abstand von Punkten
            // distance between points
            double step = (graph_width - MARGIN_LEFT) / values.size();
            // The last point is only used from the second value on, so its 0 start is never drawn.
            int last_X = 0, last_Y = 0;

            for (int i = 0; i < values.size(); i++) {
                g.setColor(colorValues);
                int point_x = (int) (i * step) + MARGIN_LEFT; // floor
                int point_y = y(values.get(i), graph_height);

                // Kreis zeichnen

                if (chkPoints.isSelected()) {
                    // Marker size grows with the square root of the spacing, is made even and is
                    // capped at 8. Example: step 4 gives 3 * (2 - 1) = 3, then 4. Step 16 gives 9,
                    // then 10, capped to 8. Step 1 gives 0, raised to 1, then 2, so markers are at
                    // least 2 pixels.
                    int point_size = Math.max(
                            (int) (POINT_SIZE * (Math.pow(step, 0.5) - 1)), 1);

                    // ungerade Größe auf gerade aufrunden
                    // round an odd size up to an even one
                    if (point_size % 2 == 1) {
                        point_size++;
                    }

                    if (point_size > POINT_SIZE_MAX) {
                        point_size = POINT_SIZE_MAX;
                    }
                    // With lines on, markers are drawn hollow so the line stays visible through
                    // them.
                    if (chkLine.isSelected()) {
                        g.drawOval(point_x - point_size / 2, point_y - point_size / 2, point_size, point_size);
                    } else {
                        g.fillOval(point_x - point_size / 2, point_y - point_size / 2, point_size, point_size);
                    }
                }
                if (chkLine.isSelected()) {
                    if (i > 0) {
                        // Verbindungsstriche (Linie)
                        g.drawLine(point_x, point_y, last_X, last_Y);
                    }
                }
                last_X = point_x;
                last_Y = point_y;

                // Berühren wir hier eine Grenze?
                // Do we touch a boundary here?
                g.setColor(colorLimits);

                // Pixel rows grow downward, so a larger y is a lower value. Below the lower limit,
                // a 2-pixel bar fills from the limit line down to the point.
                if (!grenze_unten.isNaN() && point_y > y(grenze_unten, graph_height)) {
                    g.fillRect(point_x, y(grenze_unten, graph_height), 2, point_y - y(grenze_unten, graph_height));
                }
                // Above the upper limit, the bar runs from just under the point down to the limit
                // line, marking how far the value exceeds it.
                if (!grenze_oben.isNaN() && point_y < y(grenze_oben, graph_height)) {
                    g.fillRect(point_x, point_y + 1, 2, y(grenze_oben, graph_height) - point_y);
                }
            }
        }

    }

}
