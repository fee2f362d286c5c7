/*
 * Stand-in for the oil-film sensor on its serial line. It is not the device: it answers the
 * commands that komm.Komm_Serial sends, the way komm.EinleseThread_Serial reads them, and computes
 * every value from its current sample (transmissions t0..t3, settable) and the coefficients of the
 * selected channel, which an upload replaces. socat (Debian package) makes the pty pair: the program
 * opens one end through RXTX, this stand-in the other.
 *
 *   java stubs/SerialSensor.java /tmp/ttySENSOR
 *   java -Djava.library.path=/usr/lib/jni -Dgnu.io.rxtx.SerialPorts=/tmp/ttySENSOR -jar target/frontend.jar
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

public class SerialSensor {
	/** The sample under the sensor: four transmissions. */
	public volatile double t0 = 2000, t1 = 1500, t2 = 1400, t3 = 1800;
	public volatile int serial = 3456;
	public volatile double version = 2.05;
	public volatile String unit = "g/m2";
	public volatile long referenceMillis = 1500;
	/** Every byte received, in order. */
	public final StringBuffer received = new StringBuffer();

	public volatile boolean calibrationMode, emulsionOutput, referenceValid;
	public volatile int selected;
	public volatile List<Channel> channels = new ArrayList<>(List.of(
			new Channel("ID0101", "Mineral", 0, 2, 0.5, 0.1, 0, 0.02, 15, 0.05, 1, 100, 0),
			new Channel("ID0102", "Synthetic", 0.1, 3, 0.2, 0.1, 0, 0.02, 15, 0.05, 1, 100, 0),
			new Channel("ID0103", "Ester", 0, 1.5, 1, 0.1, 0, 0.02, 15, 0.05, 1, 100, 0)));

	private final long bootMillis = System.currentTimeMillis();
	private final Deque<String> ring = new ArrayDeque<>();
	private final Process socat;
	private final InputStream in;
	private final OutputStream out;
	private int counter, referenceCount;
	private long referenceAt;
	private List<Channel> upload;
	private Channel current;

	/** One calibration: ID, name and the 11 coefficients of the upload (c[0]+c[1]x+c[2]x², knick c[3], upper limit c[6]). */
	public static class Channel {
		public String id, name;
		public double[] c = new double[11];

		public Channel(String id, String name, double... c) {
			this.id = id;
			this.name = name;
			System.arraycopy(c, 0, this.c, 0, c.length);
		}
	}

	/** Makes the pty pair (the program opens {@code link}) and starts answering. */
	public SerialSensor(String link) throws IOException {
		String device = link + "-device";
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "pty,raw,echo=0,link=" + device)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		for (int i = 0; i < 100 && !(new File(link).exists() && new File(device).exists()); i++) pause(50);
		in = new FileInputStream(device);
		out = new FileOutputStream(device);
		Thread t = new Thread(this::serve, "serial-sensor");
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		socat.destroy();
	}

	public void sample(double t0, double t1, double t2, double t3) {
		this.t0 = t0;
		this.t1 = t1;
		this.t2 = t2;
		this.t3 = t3;
	}

	public double xy() {
		return Math.log(Math.abs(t0 * t3 / (t1 * t2)));
	}

	/** The channel's calibration: a line through the origin up to the knick point, the quadratic beyond. */
	public double value(Channel ch) {
		double x = xy(), v;
		double[] c = ch.c;
		if (x <= 0 || x > c[3]) v = c[0] + c[1] * x + c[2] * x * x;
		else v = (c[1] + c[0] / c[3]) * x;
		return Math.max(v, 0);
	}

	private void serve() {
		StringBuilder arg = null;
		char cmd = 0;
		int coefficients = 0;
		try {
			for (int b; (b = in.read()) >= 0;) {
				send(String.valueOf((char) b)); // echo
				received.append((char) b);
				if (arg != null) {
					if (b != '\r') {
						arg.append((char) b);
						continue;
					}
					String a = arg.toString();
					arg = null;
					if (cmd == 'K') {
						current.c[11 - coefficients] = Double.parseDouble(a);
						reply(a);
						if (--coefficients > 0) arg = new StringBuilder();
					} else {
						argument(cmd, a);
					}
					continue;
				}
				switch (b) {
					case 'v' -> reply(String.format(Locale.ROOT, "%.2f", version));
					case 'V' -> reply("Firmwareversion: 1.7.3");
					case 's' -> reply(serial + "");
					case 'm' -> reply(channels.size() - 1 + "");
					case 'n' -> {
						for (int i = 0; i < channels.size(); i++) reply(describe(i));
					}
					case 'x' -> reply(selected + "");
					case 'e' -> reply(measure());
					case 'r' -> {
						for (String rec : ring.toArray(new String[0])) reply(rec);
					}
					case 'i' -> reply(status());
					case 'R' -> reference();
					case 'G' -> {
						calibrationMode = true;
						reply("calibration mode");
					}
					case 'g' -> calibrationMode = false;
					case 'o' -> emulsionOutput = false;
					case 't' -> upload = new ArrayList<>();
					case 'T' -> {
						channels = upload;
						upload = null;
						selected = 0;
					}
					case 'K' -> {
						coefficients = 11;
						cmd = 'K';
						arg = new StringBuilder();
					}
					case 'X', 'M', 'I', 'N', 'O', 'p' -> {
						cmd = (char) b;
						arg = new StringBuilder();
					}
					default -> {
					}
				}
			}
		} catch (IOException e) {
			// the line is gone
		}
	}

	private void argument(char cmd, String a) {
		switch (cmd) {
			case 'X' -> {
				if (upload == null) selected = Integer.parseInt(a);
				reply(a);
			}
			case 'M' -> {
				current = new Channel("", "");
				upload.add(current);
				reply(a);
			}
			case 'I' -> {
				current.id = a;
				reply(a);
			}
			case 'N' -> {
				current.name = a;
				reply(a);
			}
			case 'O' -> emulsionOutput = true;
			default -> {
			}
		}
	}

	private String describe(int i) {
		Channel ch = channels.get(i);
		StringBuilder s = new StringBuilder(i + ";" + ch.id + ";" + ch.name);
		for (double c : ch.c) s.append(';').append(c);
		return s.toString();
	}

	/** index;channel;ID;value;unit;mean;error;note;note;comment, field 0 carrying xy or the transmissions in their modes. */
	private synchronized String measure() {
		Channel ch = channels.get(selected);
		double x = xy(), value = value(ch);
		double sum = value;
		int n = 1;
		for (String rec : ring) {
			String[] f = rec.split(";");
			if (f[1].equals(selected + "")) {
				sum += Double.parseDouble(f[3]);
				n++;
			}
		}
		String first = calibrationMode ? fmt(x)
				: emulsionOutput ? "trans:" + fmt(t0) + ", " + fmt(t1) + ", " + fmt(t2) + ", " + fmt(t3) + ", XY:" + fmt(x)
				: ++counter + "";
		String rec = first + ";" + selected + ";" + ch.id + ";" + fmt(value) + ";" + unit + ";" + fmt(sum / n) + ";"
				+ fmt(ch.c[7] + ch.c[5] * value) + ";" + (x == 0 ? "too bright" : "-") + ";"
				+ (value > ch.c[6] ? "film too thick" : "-") + ";" + (calibrationMode ? fmt(t0 / t3) : "-");
		ring.addLast(rec);
		if (ring.size() > 10) ring.removeFirst();
		return rec;
	}

	private String status() {
		long up = (System.currentTimeMillis() - bootMillis) / 1000;
		long sinceRef = referenceAt == 0 ? 0 : (System.currentTimeMillis() - referenceAt) / 1000;
		Object[] f = { (int) t0, (int) t3, "11.8", "5.02", 0, 0, 0, 50, "34.5", up / 3600, up, 0, 0, 0, serial, 0, 0,
				referenceValid ? 1 : 0, referenceCount, referenceCount, sinceRef, 0, 0, 0, 0, 0, 0, 0, 0, (int) t1, "3.30" };
		StringBuilder s = new StringBuilder("status:");
		for (int i = 0; i < f.length; i++) s.append(i == 0 ? "" : ";").append(f[i]);
		return s.toString();
	}

	/** '~', reference data, and '>' when the reference is done. */
	private void reference() {
		send("~ref:" + fmt(t0) + "," + fmt(t3));
		Thread t = new Thread(() -> {
			pause(referenceMillis);
			referenceValid = true;
			referenceCount++;
			referenceAt = System.currentTimeMillis();
			send(">");
		});
		t.setDaemon(true);
		t.start();
	}

	private void reply(String s) {
		send(s + ">");
	}

	private synchronized void send(String s) {
		try {
			out.write(s.getBytes());
			out.flush();
		} catch (IOException e) {
			// the line is gone
		}
	}

	private static String fmt(double d) {
		return String.format(Locale.ROOT, "%.4f", d);
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void main(String[] args) throws Exception {
		String link = args.length > 0 ? args[0] : "/tmp/ttySENSOR";
		SerialSensor s = new SerialSensor(link);
		System.out.println("serial sensor stand-in on " + link + ", serial number " + s.serial);
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		Thread.currentThread().join();
	}
}
