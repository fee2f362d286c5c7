/*
 * Checks Formula.getWater against fixed constants. The zone a water-zero value falls in picks the
 * b/a pair, neighbouring zones meet without a jump, and low transmissions override the zones.
 * Post-calibration is checked to read the keys of its own type.
 */
package data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import objects.Measure;
import objects.ResultWater;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The water zones of Formula.getWater and the post-calibration of each value type. */
class FormulaTest {

	@BeforeAll
	static void constants() {
		// Conf and Word are loaded first, so the Const_b and Const_a values set below overwrite
		// the loaded defaults rather than being overwritten by them.
		Conf.load("data/default.ini");
		Word.load(0);
		double[] b = { 0.001, 2, 3, 4, 5 }, a = { 0.01, 0.1, 0.2, 0.3, 0.4 };
		for (int i = 0; i < 5; i++) {
			Conf.setConfigValue("Const_b" + i, b[i]);
			Conf.setConfigValue("Const_a" + i, a[i]);
		}
	}

	static ResultWater water(double t1, double t2, double t3) {
		Measure m = new Measure();
		// t0 is fixed at 1000; only t1, t2 and t3 vary between cases.
		m.t0 = 1000;
		m.t1 = t1;
		m.t2 = t2;
		m.t3 = t3;
		return Formula.getWater(m);
	}

	@Test
	void eachZoneUsesItsFormula() {
		// water-zero = 2 ln(t3/t1) + 0.1 against Z1..Z5 = 0.5, 1, 1.5, 2, 2.5
		assertEquals(2 * Math.log(1.1) + 0.1 - (500 * 0.001 + 0.01), water(1000, 500, 1100).water, 1e-12);
		// t3 = 1300 gives water-zero 2 ln 1.3 + 0.1 ≈ 0.62, between Z1 and Z2. The 1100 case above
		// gives ≈ 0.29, below Z1, where 500 · 0.001 + 0.01 is subtracted.
		assertEquals(2 * Math.log(1.3) + 0.1, water(1000, 500, 1300).water, 1e-12);
		assertEquals(3 * Math.log(0.5) + 0.2, water(1000, 500, 2200).water, 1e-12);
		assertEquals(4 * Math.log(500 / 4000.0) + 0.3, water(1000, 500, 4000).water, 1e-12);
	}

	@Test
	void waterIsContinuousAtTheZoneBorders() {
		for (double z : new double[] { 1, 1.5, 2, 2.5 }) {
			// Solves 2 ln(t3 / 1000) + 0.1 = z for t3; the check then compares results 1e-9 below
			// and above that border.
			double t3 = 1000 * Math.exp((z - 0.1) / 2); // water-zero z
			assertEquals(water(1000, 500, t3 * (1 - 1e-9)).water, water(1000, 500, t3 * (1 + 1e-9)).water, 1e-6, "at " + z);
		}
	}

	@Test
	void lowTransmissionsOverrideTheZones() {
		ResultWater alarm = water(5, 500, 5);
		assertTrue(Double.isNaN(alarm.water));
		assertEquals("too much water", alarm.note);
		// Same t2 and t3 as the last zone case, but t1 = 5 switches the result from b3/a3 (4, 0.3)
		// to b4/a4 (5, 0.4).
		assertEquals(5 * Math.log(500 / 4000.0) + 0.4, water(5, 500, 4000).water, 1e-12);
	}

	@Test
	void postCalibrationTakesTheConstantsOfItsType() {
		Conf.setConfigValue("calib_oil_b", 2);
		Conf.setConfigValue("calib_water_a", 3);
		Conf.setConfigValue("calib_eoil_b", 5);
		assertEquals(2.0, Formula.applyPostCalibration(1, Formula.CALIB_OIL));
		assertEquals(4.0, Formula.applyPostCalibration(1, Formula.CALIB_WATER));
		assertEquals(5.0, Formula.applyPostCalibration(1, Formula.CALIB_EOIL));
	}
}
