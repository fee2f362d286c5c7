/*
 * Stand-in for the oil-film sensor on Modbus/TCP. It is not the device: a j2mod slave (unit id 1)
 * serves what komm.Komm_Modbus and data.ModbusHelper read, with values computed from its current
 * sample (transmissions t0..t3, settable). Address and port come from data/default.ini
 * (sensor_IP0..3, sensor_Port).
 *
 *   java -cp "target/classes:target/lib/*" stubs/ModbusSensor.java
 *   java -jar target/frontend.jar -mc
 */
package stubs;

import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import data.Conf;

import java.net.InetAddress;

public class ModbusSensor {
	public static final int[] TEST_PATTERN = { 0x8000, 0xFC18, 0xAB12, 0xFEDC, 0xBA98, 0x89AB, 0xCDEF, 0x3E20, 0xFF00 };
	public static final String FIRMWARE = "1.9.2";

	public final SimpleProcessImage image = new SimpleProcessImage(1);
	public final SimpleDigitalIn referenceValid = new SimpleDigitalIn(false);
	public final SimpleDigitalIn continuous = new SimpleDigitalIn(true);
	public final SimpleDigitalIn referencing = new SimpleDigitalIn(false);
	public volatile long referenceMillis = 2000;
	private final SimpleRegister[] input = new SimpleRegister[0x420];
	private final ModbusSlave slave;
	private double t0, t1, t2, t3;

	/** A coil; coil 5 and then coil 0 set start a reference. */
	private class Coil extends SimpleDigitalOut {
		private final int number;

		Coil(int number) {
			this.number = number;
		}

		@Override
		public void set(boolean b) {
			super.set(b);
			if (number == 0 && b && image.getDigitalOut(5).isSet()) reference();
		}
	}

	/** Listens on the address and port of data/default.ini. */
	public ModbusSensor() throws Exception {
		Conf.load("data/default.ini");
		String ip = Conf.getConfigValueInt("sensor_IP0") + "." + Conf.getConfigValueInt("sensor_IP1") + "."
				+ Conf.getConfigValueInt("sensor_IP2") + "." + Conf.getConfigValueInt("sensor_IP3");
		for (int i = 0; i < input.length; i++) image.addInputRegister(input[i] = new SimpleRegister(0));
		for (int i = 0; i < 8; i++) image.addDigitalOut(new Coil(i));
		for (int i = 0; i < 10; i++)
			image.addDigitalIn(i == 1 ? referenceValid : i == 5 ? continuous : i == 8 ? referencing : new SimpleDigitalIn());
		pattern(TEST_PATTERN);
		input[0x90].setValue(4123);
		putFloat(0x91, 2.05);
		input[0x93].setValue('A' << 8 | '1');
		input[0x94].setValue(1);
		input[0x95].setValue(FIRMWARE.length());
		for (int i = 0; i < FIRMWARE.length(); i++)
			input[0x100 + i / 2].setValue(input[0x100 + i / 2].getValue() | FIRMWARE.charAt(i) << (i % 2 == 0 ? 8 : 0));
		status(0, 118, 50, 35);
		sample(2000, 1500, 1400, 1800);
		slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getByName(ip), Conf.getConfigValueInt("sensor_Port"), 5, false);
		slave.addProcessImage(1, image);
		slave.open();
	}

	public void stop() {
		ModbusSlaveFactory.close(slave);
	}

	public void pattern(int[] words) {
		for (int i = 0; i < words.length; i++) input[0x80 + i].setValue(words[i]);
	}

	/** Status words from 0x20: last error, lamp, board, temperature. */
	public void status(int error, int lamp, int board, int temperature) {
		input[0x20].setValue(error);
		input[0x23].setValue(lamp);
		input[0x24].setValue(board);
		input[0x25].setValue(temperature);
	}

	/** New sample: the transmissions at 0x400 and what the sensor derives from them at 0x0000. */
	public synchronized void sample(double t0, double t1, double t2, double t3) {
		this.t0 = t0;
		this.t1 = t1;
		this.t2 = t2;
		this.t3 = t3;
		double[] t = { t0, t1, t2, t3 };
		for (int i = 0; i < 4; i++) putFloat(0x400 + 2 * i, t[i]);
		putFloat(0, 2 * xy());
		putFloat(2, Math.log(t3 / t0));
		putFloat(4, Math.log(t3 / t1));
		putFloat(9, t0 + t3);
		putFloat(0x30, Math.min(t0, t3));
		putFloat(0x32, Math.max(t0, t3));
	}

	/** The xy the program derives from the transmissions, as float arithmetic over the wire gives it. */
	public synchronized double xy() {
		float f0 = (float) t0, f1 = (float) t1, f2 = (float) t2, f3 = (float) t3;
		return Math.log(Math.abs(((double) f0 * f3) / ((double) f2 * f1)));
	}

	private void putFloat(int reg, double v) {
		int bits = Float.floatToIntBits((float) v);
		input[reg].setValue(bits >>> 16);
		input[reg + 1].setValue(bits & 0xffff);
	}

	private void reference() {
		referencing.set(true);
		Thread t = new Thread(() -> {
			try {
				Thread.sleep(referenceMillis);
			} catch (InterruptedException e) {
				return;
			}
			image.getDigitalOut(5).set(false);
			image.getDigitalOut(0).set(false);
			referenceValid.set(true);
			referencing.set(false);
		});
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws Exception {
		new ModbusSensor();
		System.out.println("Modbus/TCP sensor stand-in on port " + Conf.getConfigValueInt("sensor_Port"));
		Thread.currentThread().join();
	}
}
