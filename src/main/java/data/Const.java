/*
 * Holds the calculation constants used by Formula.getWater, each field read from Conf under the
 * key "Const_" plus its own name when an instance is built. Formula.getWater builds a fresh Const
 * on every call, so values written by store take effect at the next calculation, while an existing
 * instance keeps what it read. Conf.load must have run first, since the field initializers read
 * the shared configuration map.
 */
package data;

/**
 * handles all calculation constants
 * 
 */
public class Const {
	/**
	 * Field initializers run in declaration order on every new Const, and each of these keys must
	 * be present in the loaded configuration.
	 */
	public double Ts1 = Conf.getConfigValue("Const_Ts1");
	public double Ts3 = Conf.getConfigValue("Const_Ts3");
	public double Z1 = Conf.getConfigValue("Const_Z1");
	public double Z2 = Conf.getConfigValue("Const_Z2");
	public double Z3 = Conf.getConfigValue("Const_Z3");
	public double Z4 = Conf.getConfigValue("Const_Z4");
	public double Z5 = Conf.getConfigValue("Const_Z5");
	public double b0 = Conf.getConfigValue("Const_b0");
	public double b1 = Conf.getConfigValue("Const_b1");
	public double b2 = Conf.getConfigValue("Const_b2");
	public double b3 = Conf.getConfigValue("Const_b3");
	public double b4 = Conf.getConfigValue("Const_b4");
	public double a0 = Conf.getConfigValue("Const_a0");
	public double a1 = Conf.getConfigValue("Const_a1");
	public double a2 = Conf.getConfigValue("Const_a2");
	public double a3 = Conf.getConfigValue("Const_a3");
	public double a4 = Conf.getConfigValue("Const_a4");

	/** stores the calculation constants given as parameters */
	public static void store(double ts1, double ts3, double z1, double z2,
			double z3, double z4, double z5, double b0, double b1, double b2,
			double b3, double b4, double a0, double a1, double a2, double a3,
			double a4) {
		// Only the in-memory configuration changes here; a key that was absent is still added,
		// with a warning logged, and nothing reaches disk until Conf.save runs.
		Conf.setConfigValue("Const_Ts1", ts1);
		Conf.setConfigValue("Const_Ts3", ts3);
		Conf.setConfigValue("Const_Z1", z1);
		Conf.setConfigValue("Const_Z2", z2);
		Conf.setConfigValue("Const_Z3", z3);
		Conf.setConfigValue("Const_Z4", z4);
		Conf.setConfigValue("Const_Z5", z5);
		Conf.setConfigValue("Const_b0", b0);
		Conf.setConfigValue("Const_b1", b1);
		Conf.setConfigValue("Const_b2", b2);
		Conf.setConfigValue("Const_b3", b3);
		Conf.setConfigValue("Const_b4", b4);
		Conf.setConfigValue("Const_a0", a0);
		Conf.setConfigValue("Const_a1", a1);
		Conf.setConfigValue("Const_a2", a2);
		Conf.setConfigValue("Const_a3", a3);
		Conf.setConfigValue("Const_a4", a4);

	}
}
