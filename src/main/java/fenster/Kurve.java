/*
 * Shows a live graph of incoming measurement values in a single window. open() builds the window,
 * or brings an existing one to the front and resets its data. It then registers a listener that
 * passes each measure to add(), which pushes the value onto the shared static stack, tracks the
 * running maximum and repaints. On each paint the panel drops the oldest values to fit the width
 * and scales the y axis to the larger of the data maximum and the configured limits, plus a
 * margin. It then draws limit lines, graded axis labels and the samples as points and/or a line,
 * while window moves and resizes are written back to configuration.
 */
package fenster;

import data.Conf;
import data.Word;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Stack;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import komm.MeasureListener;

import main.Main;

import objects.Measure;

/**
 * requires javax.swing
 */
public class Kurve
{
	private static final int FONT_SIZE = 15;
	private static final int INDICES_HEIGHT = 40;
	private static final int INDICES_X = 10;
	private static final int INDICES_OFFSET = 6;
	private static final int BORDER = 100;
	private static final int POINT_SIZE = 3;
	private static final double RANGE = 0.09;
	/**
	 * Non-null exactly while the window is open, which opened() reports and open() uses to avoid
	 * building a second window.
	 */
	public static JFrame frameKurve;
	
	private static JCheckBox chkPoints;
	private static JCheckBox chkLine;
	private static JLabel lblUnit;
	private static JButton btnGrenzeUnten;
	private static JButton btnGrenzeOben;
	
	/**
	 * Oldest sample sits at index 0 and new ones are pushed onto the end, so removing index 0
	 * discards the oldest; clear() replaces the whole stack.
	 */
	private static Stack<Double> values;
	/**
	 * Largest value added since the last clear; it starts at 0, so all-negative data leaves it at
	 * 0.
	 */
	private static double value_max;
	/**
	 * Refreshed by maxGrenze() at the start of every paint that has samples.
	 */
	private static double maxGrenze;
	
	private static MeasureListener ml;
	
	public static void open() {
		if (frameKurve != null) {
			frameKurve.toFront();
			clear();
			return;
		}
		
		frameKurve = new JFrame(Word.word("graph_title"));
		frameKurve.setName("Kurve");
		
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		
		int x = Conf.getConfigValueInt("graph_posx");
		int y = Conf.getConfigValueInt("graph_posy");
		int w = Conf.getConfigValueInt("graph_width");
		int h = Conf.getConfigValueInt("graph_height");
		
		// A stored window that would reach past the screen edge is pulled back to 20 px, e.g.
		// x=1800 with w=400 on a 1920 px screen gives 2200 > 1920, so x becomes 20.
		if ((x + w) > screenSize.width) {
			x = 20;
		}
		if ((y + h) > screenSize.height) {
			y = 20;
		}
		
		frameKurve.setBounds(x, y, w, h);
		
		frameKurve.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// The listener is removed first because add() calls frameKurve.repaint(), which
				// would fail once the field below is null.
				Main.APP_DEVICE.removeMeasureListener(ml);
				frameKurve.dispose();
				frameKurve = null;
			}
		});
		
		frameKurve.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Conf.setConfigValue("graph_width", frameKurve.getWidth());
				Conf.setConfigValue("graph_height", frameKurve.getHeight());
			}
			
			public void componentMoved(ComponentEvent e) {
				Conf.setConfigValue("graph_posx", frameKurve.getBounds().x);
				Conf.setConfigValue("graph_posy", frameKurve.getBounds().y);
			}
		});
		
		JPanel pnlHead = new JPanel();
		pnlHead.setLayout(new BoxLayout(pnlHead, BoxLayout.LINE_AXIS));
		
		lblUnit = new JLabel(Word.word("unit") + ": -");
		chkPoints = new JCheckBox(Word.word("graph_points"), true);
		chkLine = new JCheckBox(Word.word("graph_line"), false);
		
		ActionListener al = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				frameKurve.repaint();
			}
		};
		
		chkPoints.addActionListener(al);
		chkLine.addActionListener(al);
		
		JButton btnSetLimits = new JButton(Word.word("btn_SetLimits", "Set Limits..."));
		btnSetLimits.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				FrameSettings frmLimits = new FrameSettings(Main.frameMain, true);
				if (frmLimits.closed == FrameSettings.LF_CLOSED_OK) {
				}
			}
		});
		btnSetLimits.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		JButton clear = new JButton(Word.word("clear"));
		clear.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Kurve.clear();
			}
		});
		
		pnlHead.add(lblUnit);
		pnlHead.add(new JLabel("   "));
		pnlHead.add(chkPoints);
		pnlHead.add(new JLabel("   "));
		pnlHead.add(chkLine);
		pnlHead.add(new JLabel("   "));
		pnlHead.add(btnSetLimits);
		pnlHead.add(new JLabel("   "));
		pnlHead.add(clear);
		
		pnlHead.revalidate();
		
		final JPanel graphic = new JPanel() {
			
			private double max;
			
			// Maps a value to a pixel row: max maps to 0 (top) and 0 maps to h (bottom). With
			// nothing above 0 to scale by, max is 0 and every value sits at the bottom.
			private int y(double value, double h) {
				if (max == 0) return (int) h;
				return (int) (((max - value) / max) * h);
			}
			
			@Override
			public void paintComponent(Graphics g) {
				double h = this.getHeight();
				double w = this.getWidth();
				
				g.setColor(Color.white);
				g.fillRect(0, 0, (int) w, (int) h);
				
				// With no samples only the white background is drawn.
				if (values.size() < 1) {
					return;
				}
				
				// Keeps fewer samples than 80% of the panel width in pixels, e.g. w=500 allows at
				// most 399, dropping the oldest first.
				while (values.size() >= (int) (w * 0.8)) {
					values.remove(0);
				}
				
				maxGrenze();
				// The top margin grows with width: a maximum of 10 at w=1000 gives d = 10 * 0.09 *
				// 1 = 0.9, so the axis reaches 10.9.
				double d = (Math.max(value_max, maxGrenze) * RANGE) * w / 1000;
				
				max = Math.max(value_max, maxGrenze) + d;
				
				Font currentFont = g.getFont();
				g.setFont(new Font(currentFont.getFontName(), currentFont.getStyle(), FONT_SIZE));
				
				double step = 0.01;
				// k is the pixel height of one label step. Steps start at 0.01 and are multiplied
				// by 5 and 2 in turn (0.01, 0.05, 0.1, 0.5, 1, ...) until one step is taller than
				// the panel.
				double k = h / max * step;
				boolean next = true;
				
				g.setColor(FrameSettings.LimitColors[Conf.getConfigValueInt("grenze_messwert_color")]);
				Double grenze_messwert_unten = Conf.getConfigValue("grenze_messwert_unten");
				
				if (!grenze_messwert_unten.isNaN()) {
					// From here the variable holds a pixel row rather than the limit value, and
					// the sample loop below compares against that row.
					grenze_messwert_unten = (double) y(grenze_messwert_unten, h);
					g.drawLine(BORDER, grenze_messwert_unten.intValue(), (int) w, grenze_messwert_unten.intValue());
				}
				
				Double grenze_messwert_oben = Conf.getConfigValue("grenze_messwert_oben");
				if (!grenze_messwert_oben.isNaN()) {
					grenze_messwert_oben = (double) y(grenze_messwert_oben, h);
					g.drawLine(BORDER, grenze_messwert_oben.intValue(), (int) w, grenze_messwert_oben.intValue());
				}
				
				// axis labels for each step size; wider spacing gives darker labels
				do {
					// At k = 40 px the ratio is 1, giving intensity 0 (black); at k = 20 px,
					// 0.5^2.5 ≈ 0.177 gives intensity 210 (light gray), so dense fine steps fade.
					int intensity = 255 - Math.min(255, (int) (255 * Math.pow(k / INDICES_HEIGHT, 2.5)));
					g.setColor(new Color(intensity, intensity, intensity));
					
					for (double i = 1; (i * k) < h; i++) {
						double y = h - i * k;
						double v = i * step;
						// Each label is rounded to two decimals, and the dot is swapped for the
						// application's decimal separator.
						g.drawString(((Math.round(v * 100) / 100.0) + "").replaceAll("\\.", Main.decimalSeparator), INDICES_X, (int) y + INDICES_OFFSET);
					}
					
					step *= next ? 5 : 2;
					next = !next;
					k = h / max * step;
				} while (!(k > h));
				
				// step is reused here as the horizontal pixel spacing between samples across the
				// area right of BORDER.
				step = (w - BORDER) / values.size();
				
				int last_X = 0;
				int last_Y = 0;
				
				for (int i = 0; i < values.size(); i++) {
					
					int x = (int) (i * step) + BORDER;
					int y = y(values.get(i), h);
					
					g.setColor(FrameSettings.LimitColors[Conf.getConfigValueInt("value_color_messwert")]);
					
					if (chkPoints.isSelected()) {
						// Point diameter grows with spacing, then is forced even and capped at 16.
						// Spacing 25 gives 3 * (5 - 1) = 12, while spacing 4 gives 3 * (2 - 1) =
						// 3, which is bumped to 4.
						int size = Math.max((int) (POINT_SIZE * ((Math.pow(step, 0.5)) - 1.0)), 1);
						
						if (size % 2 == 1) {
							size++;
						}
						
						if (size > 16)
							size = 16;
						
						// When the line is also shown, points are drawn hollow so the line stays
						// visible through them.
						if (chkLine.isSelected()) {
							g.drawOval(x - size / 2, y - size / 2, size, size);
						} else {
							g.fillOval(x - size / 2, y - size / 2, size, size);
						}
					}
					// The first sample has no predecessor, so last_X/last_Y are only used from i =
					// 1 on.
					if (chkLine.isSelected() && i > 0) {
						g.drawLine(x, y, last_X, last_Y);
					}
					
					last_X = x;
					last_Y = y;
					
					g.setColor(FrameSettings.LimitColors[Conf.getConfigValueInt("grenze_messwert_color")]);
					
					// A larger y is lower on screen, so this fills a bar from the lower limit line
					// down to a sample below it.
					if ((!grenze_messwert_unten.isNaN()) && y > grenze_messwert_unten.intValue()) {
						g.fillRect(x - 1, grenze_messwert_unten.intValue(), 2, y - grenze_messwert_unten.intValue());
					}
					// Fills a bar from a sample above the upper limit line down to that line.
					if ((!grenze_messwert_oben.isNaN()) && y < grenze_messwert_oben.intValue()) {
						g.fillRect(x - 1, y + 1, 2, grenze_messwert_oben.intValue() - y);
					}
				}
			}
		};
		JSplitPane p = new JSplitPane(JSplitPane.VERTICAL_SPLIT, pnlHead, graphic);
		// A zero-size, disabled divider fixes the split between header and graph.
		p.setDividerSize(0);
		p.setEnabled(false);
		frameKurve.add(p);

		// Must run before the window is shown, because the first paint reads values, which is
		// still null on the very first open.
		clear();
		frameKurve.setVisible(true);
		ml = new MeasureListener() {
			@Override
			public void receive_measure(Measure m) {
				Kurve.add(m);
			}
		};
		Main.APP_DEVICE.addMeasureListener(ml);
	}
	
	/**
	 * Tears down the window like the close button does, and may be called when no window is open.
	 */
	public static void close() {
		Main.APP_DEVICE.removeMeasureListener(ml);
		if (frameKurve != null)
			frameKurve.dispose();
		frameKurve = null;
	};
	
	/**
	 * Requires an open window, since it uses lblUnit, values and frameKurve; the unit label always
	 * shows the unit of the latest measure.
	 */
	public static void add(Measure m) {
		if (m.value > value_max) {
			value_max = m.value;
		}
		values.push(m.value);
		lblUnit.setText(Word.word("unit") + ": " + m.unit);
		frameKurve.repaint();
	}
	
	/**
	 * Resets both the samples and value_max so the y scale shrinks back to fit new data.
	 */
	private static void clear() {
		values = new Stack<Double>();
		value_max = 0;
		frameKurve.repaint();
	}
	
	/**
	 * An unset (NaN) limit counts as 0, and the result is the larger of the two configured limits.
	 */
	private static void maxGrenze() {
		
		double grenzeUnten = Conf.getConfigValue("grenze_messwert_unten");
		double grenzeOben = Conf.getConfigValue("grenze_messwert_oben");
		maxGrenze = Math.max(Double.isNaN(grenzeUnten) ? 0 : grenzeUnten, Double.isNaN(grenzeOben) ? 0 : grenzeOben);
	}
	
	public static boolean opened() {
		return frameKurve != null;
	}
}
