package data;

import fenster.DlgCalibration;

import javax.swing.JFrame;

import main.Main;

import objects.Measure;
import objects.ResultWater;

/**
 * Helper class to store algorithm calculation functions
 * 
 * 
 */
public class Formula {

	/** type index for oil */
	public static final int CALIB_OIL = 0;
	/** type index for emulsion water */
	public static final int CALIB_WATER = 1;
	/** type index for emulsion oil */
	public static final int CALIB_EOIL = 2;

	// /////////////////////////////////////////////////////////////////////////////
	// Brightness
	/** formula as String */
	public static String FormulaBrightness = " t0 +  t3";

	/**
	 * Brightness = t0 + t3
	 * 
	 * @param m
	 * @return
	 */
	public static double getBrightness(Measure m) {
		return m.t0 + m.t3;
	}

	// /////////////////////////////////////////////////////////////////////////////
	// E-Oil
	/** formula as String */
	public static String FormulaEOilString = "ln( t3 / t0 )";

	/**
	 * E-Oil = ln ( t3 / t0 )
	 * 
	 * @param m
	 * @return
	 */
	public static double getEOil(Measure m) {
		// If t0 is zero or t3 / t0 is not positive, the result is infinite or NaN. Equal t3 and t0
		// give 0.
		return (Math.log(m.t3 / m.t0));
	}

	/**
	 * gives the calibration form to the user
	 */
	public static void showDialog(JFrame frame, boolean modal) {
		new DlgCalibration(Main.frameMain, false);
	}

	/**
	 * Applies posterior calibration. formula: b*x + a
	 * 
	 * @param value
	 * @param valuetype
	 * @return
	 */
	public static double applyPostCalibration(double value, int valuetype) {
		double b, a;
		String type = "";
		Main.log.finest("Applying PostCalibtration (  b*x + a ):");

		// Any valuetype other than CALIB_EOIL or CALIB_WATER, including CALIB_OIL, uses the oil
		// constants.
		switch (valuetype) {
		case (Formula.CALIB_EOIL):
			b = Conf.getConfigValue("calib_eoil_b");
			a = Conf.getConfigValue("calib_eoil_a");
			type = "Emulsion Oil";
			break;
		case (Formula.CALIB_WATER):
			b = Conf.getConfigValue("calib_water_b");
			a = Conf.getConfigValue("calib_water_a");
			type = "Emulsion Water";
			break;
		default:
			b = Conf.getConfigValue("calib_oil_b");
			a = Conf.getConfigValue("calib_oil_a");
			type = "Oil";
			break;
		}

		// Example: b = 2, a = 0.5 and value = 3 give 6.5.
		double result = b * value + a;

		Main.log.finest("   type:     " + type);
		Main.log.finest("   incoming: " + value);
		Main.log.finest("   b:        " + b);
		Main.log.finest("   a:        " + a);
		Main.log.finest("   result:   " + result);

		return result;
	}

	// /////////////////////////////////////////////////////////////////////////////
	// Water
	/** formula as String */
	public static String FormulaWaterString = "it's complex...";

	/**
	 * Water = algorithm
	 * @param m
	 * @return
	 */
	public static ResultWater getWater(Measure m) {

		Main.log.finest("Applying Emulsion Calibtration");

		// A new Const is built on every call, so values stored through Const.store apply to the
		// next measurement.
		Const c = new Const();

		double t0 = m.t0;
		double t1 = m.t1;
		double t2 = m.t2;
		double t3 = m.t3;

		double zz1, zz2, out;
		double out0, out2, out3, out4, out5, out6, out7;
		// the zone is chosen by water-zero; between neighbouring zones the
		// results are interpolated linearly

		double wz = Math.log(t3 / t1) * c.b1 + c.a1;

		Main.log.finest("   water-zero: " + wz);

		// The water-zero is set on the measure before any early return, so it is set even for the
		// alarm cases.
		m.xy = wz;

		// The threshold checks run before the zone checks, so an out-of-range t1 decides the
		// result regardless of the water-zero.
		if (t1 < c.Ts1 && t3 < c.Ts3) { // Y<Ts1 and X<Ts3
			out = Double.POSITIVE_INFINITY;
			Main.log.finest("   Out-ALARM");
			return new ResultWater(Double.NaN, "too much water");
		}
		if (t1 < c.Ts1 && t3 >= c.Ts3) { // Y<Ts1 and Ts3<=X
			out7 = Math.log(t2 / t3) * c.b4 + c.a4;
			Main.log.finest("  Out-7");
			return new ResultWater(out7);
		}
		// -------------------------------------------------------------------------------------------------------
		// Zone 0
		// -------------------------------------------------------------------------------------------------------
		// Zone condition Z0: water-zero < Z1
		if (wz < c.Z1) {
			// Zone 0 subtracts a linear term in t2 from the water-zero.
			out0 = Math.log(t3 / t1) * c.b1 + c.a1 - (t2 * c.b0 + c.a0);
			Main.log.finest("   Out-0");
			return new ResultWater(out0);
		}
		// -------------------------------------------------------------------------------------------------------
		// Zone 1: Z1 <= water-zero < Z2
		// -------------------------------------------------------------------------------------------------------
		if (wz < c.Z2) {
			out2 = Math.log(t3 / t1) * c.b1 + c.a1;
			Main.log.finest("   Out-2");
			return new ResultWater(out2);
		}

		// -------------------------------------------------------------------------------------------------------
		// Zone 2: Z2 <= water-zero < Z3
		// -------------------------------------------------------------------------------------------------------

		// 1st - 2nd
		if (wz < c.Z3) {
			out2 = Math.log(t3 / t1) * c.b1 + c.a1;
			out4 = Math.log(t2 / t1) * c.b2 + c.a2;

			// Z3 must differ from Z2, or the division yields NaN or infinity. Example: Z2 = 1, Z3
			// = 3 and wz = 1.5 give zz1 = 0.25, so the result is 0.75 * out2 + 0.25 * out4.
			zz1 = (wz - c.Z2) / (c.Z3 - c.Z2);
			out3 = (1 - zz1) * out2 + zz1 * out4;
			Main.log.finest("   Out-3");
			return new ResultWater(out3);
		}

		// -------------------------------------------------------------------------------------------------------
		// Zone 3: Z3 <= water-zero < Z4
		// -------------------------------------------------------------------------------------------------------
		if (wz < c.Z4) {
			out4 = Math.log(t2 / t1) * c.b2 + c.a2;
			Main.log.finest("   Out-4");
			return new ResultWater(out4);
		}

		// 2nd - 3rd
		if (wz < c.Z5) {
			out4 = Math.log(t2 / t1) * c.b2 + c.a2;
			out6 = Math.log(t2 / t3) * c.b3 + c.a3;

			// Z5 must differ from Z4. zz2 runs from 0 at Z4 to 1 at Z5, weighting out4 by 1 - zz2
			// and out6 by zz2.
			zz2 = (wz - c.Z4) / (c.Z5 - c.Z4);
			out5 = (1 - zz2) * out4 + zz2 * out6;
			Main.log.finest("   Out-5");
			return new ResultWater(out5);
		}

		//
		// Zone 4
		// Z5 < water-zero
		//
		else if (c.Z5 < wz) {
			out6 = Math.log(t2 / t3) * c.b3 + c.a3;
			Main.log.finest("   Out-6");
			return new ResultWater(out6);
		}

		// no zone matched
		Main.log.finest("  no zone applied!");
		// This is reached only when wz equals Z5 exactly, or when wz is NaN, for example if t3 /
		// t1 is not positive, because every comparison with NaN is false.
		return new ResultWater(0, "no zone applies");
	}
}
