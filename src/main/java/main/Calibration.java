/*
 * Keeps calibration points, each a target value with a stack of measurements whose mean and spread
 * are recomputed on every change, and fits a line or a quadratic through the active points. Static
 * methods change the shared state (points, selected, factor and the single-letter parameters) and
 * then call listChanged, which refreshes both Swing lists, refits, passes the equation to the
 * assistant tab and repaints. Stored values are in base units: input is divided by factor and
 * display multiplies by it. Methods that act on one point (add with two values, activate, rename,
 * clearMess) rely on selection having set selected first. The result is drawn by graph and saved
 * by finish.
 */
package main;

import data.QuadraticFit;
import data.Word;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import javax.swing.JOptionPane;

public class Calibration extends javax.swing.AbstractListModel<String> {
    /**
     * One measurement: the measured value and its accompanying phos reading, which phos() and the
     * raw-data file average.
     */
    class Messung {
        private double value, phos;

        private Messung(double value, double phos) {
            this.value = value;
            this.phos = phos;

        }
    }

    private java.util.Stack<Messung> mess = new java.util.Stack<>();
    private boolean active = true;
    /**
     * valueY is the target value; valueX and sdp are the mean and population SD of mess, kept
     * current by calc.
     */
    private double valueX, valueY, sdp;
    private static CalList selection;

    /**
     * soll arrives already divided by factor, so valueY is in base units.
     */
    private Calibration(double soll) {
        valueY = soll;
    }

    private void addM(double value, double phos) {
        mess.push(new Messung(value, phos));
        calc();
    }

    /**
     * Mean and population SD over all measurements. For values 1, 2 and 3, the mean is 2 and sdp
     * is sqrt(2/3), about 0.8165, which cut rounds to 0.816.
     */
    private void calc() {
        valueX = 0;
        for (Messung m : mess) {
            valueX += m.value;
        }
        valueX = valueX / mess.size();
        sdp = 0;
        for (Messung m : mess) {
            sdp += Math.pow((m.value - valueX), 2);
        }
        sdp = cut(Math.sqrt(sdp / mess.size()), 3);
    }

    @Override
    public int getSize() {
        return mess.size();
    }

    @Override
    public String getElementAt(int index) {
        // The value is shown in display units, with the locale decimal separator replacing the
        // dot.
        return (cut(mess.get(index).value * factor, 3) + "").replaceAll("\\.", Main.decimalSeparator);
    }

    @Override
    public String toString() {
        // Gives for example "x = 1.5; y = 2.0; SD = 0.1", or only the y part while there are no
        // measurements. An inactive point is wrapped in parentheses.
        String s = "y = " + cut(valueY * factor, 3);
        if (!mess.empty()) s = "x = " + cut(valueX * factor, 3) + "; " + s + "; SD = "
                + cut(sdp * factor, 3);

        if (!active) s = "(" + s + ")";
        return s.replaceAll("\\.", Main.decimalSeparator);
    }

    /**
     * Index into points of the point whose measurements are edited, or -1 for none.
     */
    private static int selected = -1;
    private static java.util.Stack<Calibration> points = new java.util.Stack<>();
    private static double factor = 1;
    /**
     * Fit coefficients, where y(x) = a + b*x + c*x²; c is 0 after a linear fit.
     */
    private static double a, b, c;

    /**
     * sd is NaN whenever too few points exist for the chosen fit. FitEquation, graph, y and finish
     * all test for this.
     */
    private static double
            d = 0, e = 0, f = .1, h = .1, g = 0, i, k = 0, sd = Double.NaN, r;

    private static String j = "-";
    private static boolean caliassAlgoLinear = true;

    private static String FitEquation() {
        if (Double.isNaN(sd)) return "";

        // R is appended only for the linear fit, because fitSqNew does not set r.
        String response = "y=" + cut(a, 2) + (b >= 0 ? "+" : "") + cut(b, 2) + "*x"
                + (caliassAlgoLinear ? "" : (c >= 0 ? "+" : "") + cut(c, 2) + "*x\u00b2")
                + "; SD=" + cut(sd, 3) + (caliassAlgoLinear ? ("; R=" + cut(r, 5)) : "");
        return response.replaceAll("\\.", Main.decimalSeparator);
    }

    /**
     * listChangedG keeps the current g instead of recomputing it from the points.
     */
    static void factor(double f) {
        factor = f;
        listChangedG();
    }

    static void setAlgoLinear(boolean b) {
        caliassAlgoLinear = b;
        listChangedG();
    }

    static void setD(double d) {
        Calibration.d = d;
        listChangedG();
    }

    /**
     * setF, setH, setG and add convert from display units to stored base units by dividing by
     * factor.
     */
    static void setF(double f) {
        Calibration.f = f / factor;
    }

    static void setH(double h) {
        Calibration.h = h / factor;
    }

    static void setG(double g) {
        listChanged(g / factor);
    }

    static void setJ(String j) {
        Calibration.j = j;
    }

    static void add(double soll) {
        points.push(new Calibration(soll / factor));
        listChanged();
    }

    /**
     * Ignored while no point is selected.
     */
    static void add(double value, double phos) {
        if (selected == -1) return;
        points.get(selected).addM(value, phos);
        listChanged();
    }

    static void activate() {
        points.get(selected).active = !(points.get(selected)).active;
        listChanged();
    }

    /**
     * Like add(double), the new target is converted to base units.
     */
    static void rename(double soll) {
        (points.get(selected)).valueY = soll / factor;
        listChanged();
    }

    static void clear() {
        selected = -1;
        points.clear();
        listChanged();
    }

    static void clear(int index) {
        // A removed selected point leaves nothing selected; a point removed before it moves it up.
        if (selected == index) selected = -1;
        else if (index < selected) selected--;
        points.remove(index);
        listChanged();
    }

    /**
     * Out-of-range indices are ignored. After removal, the point's mean and SD are recomputed.
     */
    static void clearMess(int index) {
        if ((selected == -1) || (points.get(selected).mess.size() <= index)) return;
        (points.get(selected)).mess.remove(index);
        (points.get(selected)).calc();
        listChanged();
    }

    static javax.swing.ListModel<String> getListModel() {
        return selection = new CalList();
    }

    /**
     * Also records the index as the selection. A negative index yields null, so no point list is
     * shown.
     */
    static javax.swing.ListModel<String> selection(int index) {
        selected = index;
        return (index >= 0) ? points.get(index) : null;
    }

    /**
     * Sets g and shows it in display units. It then notifies both lists of a full-range change
     * before refitting, so the lists and the fit reflect the latest edit. If the assistant tab's
     * function call returns true, f takes the new sd.
     */
    static void listChanged(double d) {
        Calibration.g = d;
        TabCalibrationAssitant.btnGueltigkeitsgrenze.setText(Word.word("obergrenze") + ": " + cut(d * factor, 3));
        if (selection != null) selection.fireContentsChanged(selection, 0, points.size() - 1);
        if (selected != -1) (points.get(selected)).fireContentsChanged(points
                .get(selected), 0, (points.get(selected)).mess.size() - 1);
        fit();
        if ((!Double.isNaN(sd)) && (TabCalibrationAssitant.function(FitEquation(), cut(sd, 3)))) f = sd;
        Main.repaint();
    }

    /**
     * g becomes the largest target among active points. It stays 0 when there are none, or when
     * every target is negative.
     */
    static void listChanged() {
        double d = 0;
        for (Calibration c : points)
            if (c.active && (c.valueY > d)) d = c.valueY;
        listChanged(d);
    }

    static void listChangedG() {
        listChanged(g);
    }

    private static class CalList extends javax.swing.AbstractListModel<String> {
        /**
         * Overridden only to make the protected method public, so the static listChanged can fire
         * it.
         */
        @Override
        public void fireContentsChanged(Object obj, int index0, int index1) {
            super.fireContentsChanged(obj, index0, index1);
        }

        @Override
        public int getSize() {
            return points.size();
        }

        @Override
        public String getElementAt(int index) {
            return points.elementAt(index).toString();
        }
    }

    /**
     * Rounds to s decimals: cut(1.23456, 2) = round(123.456)/100 = 1.23.
     */
    private static double cut(double d, double s) {
        double r = Math.pow(10, s);
        return Math.round(d * r) / r;
    }

    /**
     * Only active points with at least one measurement contribute their (mean, target) pair.
     */
    private static void fit() {
        java.util.Stack<Double[]> werteS = new java.util.Stack<>();
        for (Calibration c : points)
            if (c.active && !c.mess.empty()) werteS.push(new Double[]{c.valueX, c.valueY});
        double[][] werte = new double[werteS.size()][2];
        Double[] d;
        // Popping from the top fills the array from its last index down, so werte keeps the order
        // of points.
        for (int i = werte.length - 1; i >= 0; i--) {
            d = werteS.pop();
            werte[i][0] = d[0];
            werte[i][1] = d[1];
        }
        // A line needs at least 2 pairs and a quadratic at least 3; otherwise sd is set to NaN.
        if (caliassAlgoLinear && werte.length > 1) fitLin(werte);
        else if (!caliassAlgoLinear && werte.length > 2) fitSq(werte);
        else sd = Double.NaN;
    }

    /**
     * Ordinary least squares. For (1,2), (2,4) and (3,6): the means are 2 and 4, sum1 = 4 and sum2
     * = 2, so b = 2 and a = 0. sum3 = 8 gives r = 4/sqrt(16) = 1.
     */
    private static void fitLin(double[][] werte) {
        double n = werte.length, xStrich = 0, yStrich = 0;
        for (int i = 0; i < n; i++) {
            xStrich += werte[i][0];
            yStrich += werte[i][1];
        }
        xStrich = xStrich / n;
        yStrich = yStrich / n;
        double sum1 = 0, sum2 = 0, sum3 = 0;
        for (int i = 0; i < n; i++) {
            sum1 = sum1 + ((werte[i][0] - xStrich) * (werte[i][1] - yStrich));
            sum2 = sum2 + (Math.pow((werte[i][0] - xStrich), 2));
            sum3 = sum3 + (Math.pow((werte[i][1] - yStrich), 2));
        }
        b = sum1 / sum2;
        a = yStrich - (b * xStrich);
        c = 0;
        r = Math.abs(sum1 / Math.sqrt(sum2 * sum3));
        sum1 = 0;
        // Here sd is the root of the summed squared residuals, not divided by n as in fitSqNew.
        for (int i = 0; i < n; i++)
            sum1 = sum1 + (Math.pow(werte[i][0] * b + a - werte[i][1], 2));
        sd = Math.sqrt(sum1);
    }

    private static void fitSq(double[][] werte) {
        fitSqNew(werte);
    }

    private static void fitSqNew(double[][] werte) {
        double[] x = new double[werte.length];
        double[] y = new double[werte.length];
        for (int i = 0; i < werte.length; i++) {
            x[i] = werte[i][0];
            y[i] = werte[i][1];
        }
        QuadraticFit qfit = QuadraticFit.fit(x, y);
        // The coefficients are taken crosswise (a from qfit.c, c from qfit.a) so that y()
        // evaluates a + b*x + c*x².
        a = qfit.c;
        b = qfit.b;
        c = qfit.a;

        // The root-mean-square residual over all points.
        sd = 0;
        for (int i = 0; i < x.length; i++) {
            sd += Math.pow(a + b * x[i] + c * x[i] * x[i] - y[i], 2);
        }
        sd = Math.sqrt(sd / x.length);
        Main.log.fine("fitSq: a: " + a + "\tb: " + b + "\tc: " + c + "\tsd: " + sd);
    }

    static BufferedImage graph(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, width, height);
        // Starting the bounds at 0 keeps the origin inside the plot. Only points that have
        // measurements widen the range.
        double minX = 0, maxX = 0, minY = 0, maxY = 0;
        double w = width, h = height;
        for (Calibration c : points) {
            if (c.mess.empty()) continue;

            minX = Math.min(minX, c.valueX);
            maxX = Math.max(maxX, c.valueX);
            minY = Math.min(minY, c.valueY);
            maxY = Math.max(maxY, c.valueY);
        }
        minX -= 0.2;
        maxX += 0.2;
        minY -= 0.3;
        maxY += 0.2;
        // Both axes are made to use the same units per pixel by widening the narrower range. With
        // w = h = 100, x from -0.2 to 10.2 and y from -0.3 to 5.2, sx is 0.104 and sy is 0.055.
        // Each side of y is then widened by 2.45.
        double sx = (maxX - minX) / w, sy = (maxY - minY) / h;
        if (sx > sy) {
            double diff = (sx * h - (maxY - minY)) / 2;
            minY = minY - diff;
            maxY = maxY + diff;
        } else {
            double diff = (sy * w - (maxX - minX)) / 2;
            minX = minX - diff;
            maxX = maxX + diff;
        }
        // The last element flips the y axis, so larger values are drawn higher.
        double[] vx = new double[]{minX, maxX, w, 0};
        double[] vy = new double[]{minY, maxY, h, 1};

        g.setColor(Color.black);
        int anz = 10, x = koor(vx, 0), y;
        double pos;
        g.drawLine(x, 0, x, height);
        // Ten ticks, each placed at the middle of one tenth of the axis range. Labels are in
        // display units.
        for (int i = 0; i < anz; i++) {
            pos = ((maxY - minY) / anz * (i + 0.5) + minY);
            y = koor(vy, pos);
            g.drawLine(x, y, x + 2, y);
            g.drawString(show(cut(pos * factor, 2)), x + 6, y + 5);
        }
        // The x axis is drawn where y = 0, with its ticks placed the same way.
        y = koor(vy, 0);
        g.drawLine(0, y, width, y);
        for (int i = 0; i < anz; i++) {
            pos = ((maxX - minX) / anz * (i + 0.5) + minX);
            x = koor(vx, pos);
            g.drawLine(x, y, x, y + 2);
            g.drawString(show(cut(pos * factor, 2)), x - 10, y + 16);
        }

        Calibration c;
        int size = 8;
        for (int i = 0; i < points.size(); i++) {
            c = points.get(i);
            if (c.mess.empty()) continue;
            // The selected point is black, active points are green and inactive ones red.
            if (i == selected) g.setColor(Color.black);
            else if (c.active) g.setColor(Color.green);
            else g.setColor(Color.red);
            x = koor(vx, c.valueX);
            y = koor(vy, c.valueY);
            g.fillOval(x - size / 2, y - size / 2, size, size);
        }

        if (Double.isNaN(sd)) return image;
        g.setColor(Color.black);
        // The curve runs straight from the origin to (d, y(d)) and follows the fit from d up to
        // maxX.
        g.drawLine(koor(vx, 0), koor(vy, 0), koor(vx, d), koor(vy, y(d)));
        if (caliassAlgoLinear) g.drawLine(koor(vx, d), koor(vy, y(d)), koor(vx, maxX), koor(vy, y(maxX)));
        else {
            // The quadratic is sampled every three pixels' worth of x and joined by straight
            // segments.
            double step = (maxX - minX) / w * 3;
            int oldX = koor(vx, d), oldY = koor(vy, y(d));
            for (double i = d + step; i <= maxX; i += step) {
                x = koor(vx, i);
                y = koor(vy, y(i));
                g.drawLine(oldX, oldY, x, y);
                oldX = x;
                oldY = y;
            }
        }
        return image;
    }

    // var = {min, max, pixel size, 1 if the axis is flipped}
    private static int koor(double[] var, double value) {
        // With var = {0, 10, 101, 0}, a value of 5 maps to 5/10*100 = 50. When flipped, 0 maps to
        // pixel 100, the bottom row.
        double p = (value - var[0]) / (var[1] - var[0]) * (var[2] - 1);
        if (var[3] == 1) p = var[2] - 1 - p;
        return (int) Math.round(p);
    }

    private static double y(double x) {
        return Double.isNaN(sd) ? Double.NaN : (a + b * x + c * x * x);
    }

    /**
     * i becomes the mean phos over every measurement of every active point.
     */
    private static void phos() {
        i = 0;
        double z = 0;
        for (Calibration c : points) {
            if (!c.active) continue;
            for (Messung m : c.mess) {
                i += m.phos;
                ++z;
            }
        }
        i = i / z;
    }

    private static String show(double d) {
        return (d + "").replaceAll("\\.", Main.decimalSeparator);
    }

    /**
     * Nothing is written without a valid fit.
     */
    static void finish(String id, String name, String descr) {
        if (Double.isNaN(sd)) {
            JOptionPane.showMessageDialog(null, Word.word("too_few_points"));
            return;
        }

        javax.swing.JFileChooser fc = new javax.swing.JFileChooser();
        fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("Text Files", "txt"));
        fc.setCurrentDirectory(Main.GetDataDir());
        int returnVal;
        returnVal = fc.showSaveDialog(null);
        if (returnVal == javax.swing.JFileChooser.APPROVE_OPTION) {
            String fullFileName_CustCalib = fc.getSelectedFile().getAbsolutePath();
            // The extension is added when missing. The coefficient line is appended to the file
            // after a line break, not overwritten.
            if (!fullFileName_CustCalib.endsWith(".txt")) {
                fullFileName_CustCalib += ".txt";
            }
            Main.log.fine("saving custom calibrations to '" + fullFileName_CustCalib + "'");
            // phos() must run before the line is built, because the line includes i.
            phos();
            String channel = id + ";" + name;
            // The field order is id;name;a;b;c;d;e;f;g;h;i;j;k;descr, with numbers rounded to 5
            // decimals.
            channel += ";" + cut(a, 5);
            channel += ";" + cut(b, 5);
            channel += ";" + cut(c, 5);
            channel += ";" + cut(d, 5);
            channel += ";" + cut(e, 5);
            channel += ";" + cut(f, 5);
            channel += ";" + cut(g, 5);
            channel += ";" + cut(h, 5);
            channel += ";" + cut(i, 5);
            channel += ";" + j;
            channel += ";" + cut(k, 5);
            channel += ";" + descr;

            try {
                BufferedWriter w = new BufferedWriter(new FileWriter(fullFileName_CustCalib, true));
                w.newLine();
                w.write(channel);
                w.close();

                fc = new javax.swing.JFileChooser();
                fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("Excel Files", "csv"));
                File temp = new File(fullFileName_CustCalib);
                fc.setSelectedFile(new File(temp.getParent() + "/raw_data.csv"));
                fc.setCurrentDirectory(new File(temp.getParent()));
                returnVal = fc.showDialog(null, Word.word("save_rawdata"));
                // Cancelling here skips the raw data, but the coefficient line has already been
                // saved.
                if (returnVal != javax.swing.JFileChooser.APPROVE_OPTION) return;
                String fullFileName_RawData = fc.getSelectedFile().getAbsolutePath();
                if (!fullFileName_RawData.endsWith(".csv")) {
                    fullFileName_RawData += ".csv";
                }
                Main.log.fine("saving rawdata to             '" + fullFileName_RawData + "'");
                // Unlike the coefficient file, the CSV is overwritten.
                w = new BufferedWriter(new FileWriter(fullFileName_RawData));
                double phos;
                // One row per point, inactive ones included: target, the measured values, their
                // mean, the phos values, their mean, then the active flag, with "*" fields as
                // separators. Values are in base units.
                for (Calibration raw_c : points) {
                    w.write(show(raw_c.valueY) + ";*;");
                    for (Messung m : raw_c.mess) {
                        w.write(show(m.value) + ";");
                    }
                    w.write("*;" + show(raw_c.valueX) + ";*;");
                    phos = 0;
                    for (Messung messung : raw_c.mess) {
                        w.write(show(messung.phos) + ";");
                        phos += messung.phos;
                    }
                    phos /= raw_c.mess.size();
                    w.write("*;" + show(phos) + ";*;" + (raw_c.active ? "true" : "false"));
                    w.newLine();
                }
                // The SD line and the coefficient line close the file.
                w.write("SD = " + show(sd) + (caliassAlgoLinear ? (";R = " + show(r)) : ""));
                w.newLine();
                w.write(channel);
                w.close();
            } catch (Exception e) {
                Main.error(Word.word("error_message_file_write_error"), e);
            }
        }
    }
}
