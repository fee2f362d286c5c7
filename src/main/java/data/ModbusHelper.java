/*
 * Reads single values from a sensor over Modbus TCP through j2mod: a 32-bit float from two input
 * registers, a 16-bit integer from one register, and the state of one discrete input. Each method
 * builds a request for unit ID 1, runs a transaction with two retries on the caller's connection,
 * and returns the parsed value. On a ModbusException the error is logged and the default result, 0
 * or false, is returned, so callers cannot tell a failed read from a real zero reading.
 */
package data;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.io.ModbusTransaction;
import com.ghgande.j2mod.modbus.msg.ReadInputDiscretesRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputDiscretesResponse;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;

import main.Main;

public class ModbusHelper {
	/**
	 * read value from sensor
	 * 
	 * @param sensor_con
	 * @param reg
	 *          (hex)
	 * @return
	 */
	public static float GetInputRegisterFloat32(
			TCPMasterConnection sensor_con, int reg) {
		float res = 0;
		try {
			ReadInputRegistersRequest rq = new ReadInputRegistersRequest(reg, 2); // base register, length
			rq.setUnitID(1); // slave ID
			ModbusTransaction tr = new ModbusTCPTransaction(sensor_con);
			tr.setRequest(rq);
			// Retries happen inside the transaction; only once they are exhausted does the
			// ModbusException reach the catch below, leaving the result at 0.
			tr.setRetries(2);
			tr.execute();
			ReadInputRegistersResponse rsp = (ReadInputRegistersResponse) tr
					.getResponse();
			// The first register holds the high 16 bits and the second the low 16 bits of the
			// IEEE-754 float; for example registers 0x3F80 and 0x0000 form 0x3F800000, which is
			// 1.0f.
			res = Float.intBitsToFloat(rsp.getRegisterValue(0) << 16
					| rsp.getRegisterValue(1));
		} catch (ModbusException ex) {
			Main.log.severe("ModbusException " + ex);
		}
		Main.log.finest("Get InputRegister F32 " + String.format("0x%04x", reg)
				+ ": " + res);
		return res;
	}

	/**
	 * read some registers at offset
	 * @param sensor_con
	 * @param reg
	 */
	public static int GetInputRegisterInt16(TCPMasterConnection sensor_con,
			int reg) {
		int res = 0;
		try {
			ReadInputRegistersRequest rq = new ReadInputRegistersRequest(reg, 1); // base register, length
			rq.setUnitID(1);
			ModbusTransaction tr = new ModbusTCPTransaction(sensor_con);
			tr.setRequest(rq);
			tr.setRetries(2);
			tr.execute();
			ReadInputRegistersResponse rsp = (ReadInputRegistersResponse) tr
					.getResponse();
			res = rsp.getRegisterValue(0);
		} catch (ModbusException ex) {
			Main.log.severe("ModbusException " + ex);
		}
		Main.log.finest("Get InputRegister I16 " + String.format("0x%04x", reg)
				+ ": " + res);
		return res;
	}

	/**
	 * Get the contaact closing status
	 * @param sensor_con
	 * @param reg
	 * @return
	 */
	public static boolean GetContact(TCPMasterConnection sensor_con, int reg) {
		boolean res = false;
		try {
			ReadInputDiscretesRequest rq = new ReadInputDiscretesRequest(reg, 1); // discrete inputs instead of registers
			rq.setUnitID(1);
			ModbusTransaction tr = new ModbusTCPTransaction(sensor_con);
			tr.setRequest(rq);
			tr.setRetries(2);
			tr.execute();
			ReadInputDiscretesResponse rsp = (ReadInputDiscretesResponse) tr
					.getResponse();
			res = rsp.getDiscreteStatus(0);
		} catch (ModbusException ex) {
			Main.log.severe("ModbusException " + ex);
		}
		Main.log.finest("Get Contact " + String.format("0x%04x", reg) + ": " + res);
		return res;
	}
}
