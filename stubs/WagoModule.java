/*
 * Stand-in for the Wago I/O module on Modbus/UDP. It is not the module: a j2mod UDP slave with the
 * holding registers komm.WagoModbus reads (test pattern at 8192, MAC address at 0x1031, controller
 * at 0x2011/0x2012, module list at 0x2030) and the analog output registers it writes, which keep
 * what is written. Address and port come from data/default.ini (wago_IP0..3, wago_Port).
 *
 *   java -cp "target/classes:target/lib/*" stubs/WagoModule.java
 */
package stubs;

import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import data.Conf;

import java.net.InetAddress;

public class WagoModule {
	public final SimpleProcessImage image = new SimpleProcessImage();
	private final ModbusSlave slave;

	/** Listens on the address and port of data/default.ini. */
	public WagoModule() throws Exception {
		Conf.load("data/default.ini");
		String ip = Conf.getConfigValueInt("wago_IP0") + "." + Conf.getConfigValueInt("wago_IP1") + "."
				+ Conf.getConfigValueInt("wago_IP2") + "." + Conf.getConfigValueInt("wago_IP3");
		for (int i = 0; i < 0x2040; i++) image.addRegister(new SimpleRegister(0));
		int[] pattern = { 0x0000, 0xffff, 0x1234, 0xaaaa, 0x5555, 0x7fff, 0x8000, 0x3fff, 0x4000 };
		for (int i = 0; i < pattern.length; i++) set(8192 + i, pattern[i]);
		int[] mac = { 0x0030, 0xde01, 0x2345 };
		for (int i = 0; i < mac.length; i++) set(0x1031 + i, mac[i]);
		set(0x2011, 750);
		set(0x2012, 881);
		int[] modules = { 559, 559, 0 };
		for (int i = 0; i < modules.length; i++) set(0x2030 + i, modules[i]);
		slave = ModbusSlaveFactory.createUDPSlave(InetAddress.getByName(ip), Conf.getConfigValueInt("wago_Port"));
		slave.addProcessImage(0, image);
		slave.open();
	}

	public void stop() {
		ModbusSlaveFactory.close(slave);
	}

	public int get(int register) {
		return image.getRegister(register).getValue();
	}

	public void set(int register, int value) {
		image.getRegister(register).setValue(value);
	}

	public static void main(String[] args) throws Exception {
		WagoModule module = new WagoModule();
		System.out.println("Wago I/O stand-in on UDP port " + Conf.getConfigValueInt("wago_Port") + "; outputs:");
		while (true) {
			Thread.sleep(2000);
			StringBuilder s = new StringBuilder();
			for (int t = 0; t < 2; t++)
				for (int i = 0; i < 4; i++) {
					String key = "wago_" + (t == 0 ? "mA" : "V") + "_channel_" + i;
					s.append(key.substring(5)).append('=').append(module.get(Conf.getConfigValueInt(key))).append("  ");
				}
			System.out.println(s);
		}
	}
}
