package data;

/**
 * calculates a quadratic fit with standard deviation
 *
 */
public class QuadraticFit {

	/** x**2*a */
	public final double a;
	/** x*b */
	public final double b;
	/** c */
	public final double c;
	/** standard devitation */
	public final double sd;

	/**
	 * @param a
	 * @param b
	 * @param c
	 * @param sd
	 */
	private QuadraticFit(double a, double b, double c, double sd) {
		this.a = a;
		this.b = b;
		this.c = c;
		this.sd = sd;
	}

	/**
	 * calculates the fit of @param x to @param y
	 * @param x
	 * @param y
	 * @return the quadratic fit, or null if the system is singular
	 */
	public static QuadraticFit fit(double[] x, double[] y) {
		// xs[p] is the sum of x^p for p from 0 to 4, so xs[0] is the point count. These sums form
		// the normal equations for a*x^2 + b*x + c. Empty input leaves every sum at zero.
		double[] xs = { 0, 0, 0, 0, 0 };
		for (int i = 0; i < x.length; i++)
			for (int p = 0; p < xs.length; p++)
				xs[p] += Math.pow(x[i], p);
		Matrix mat = Matrix.mat(new double[] { xs[4], xs[3], xs[2] },
				new double[] { xs[3], xs[2], xs[1] }, new double[] { xs[2],
						xs[1], xs[0] });
		// Only an exact zero is caught. Empty input, or fewer than three distinct x values, makes
		// the system singular in exact arithmetic.
		if (mat.det() == 0) {
			return null;
		}
		double[] ys = { 0, 0, 0 };
		for (int i = 0; i < x.length; i++)
			for (int p = 0; p < ys.length; p++)
				ys[p] += Math.pow(x[i], p) * y[i];
		// The row order is x^2, x, 1, so the solution comes out as (a, b, c).
		Matrix fit = mat.inverse().mult(Matrix.vec(ys[2], ys[1], ys[0]));
		double a = fit.get(0, 0);
		double b = fit.get(1, 0);
		double c = fit.get(2, 0);
		double varsum = 0;
		for (int i = 0; i < x.length; i++) {
			varsum += Math.pow(a * x[i] * x[i] + b * x[i] + c - y[i], 2);
		}
		// sd is the root mean square of the residuals, divided by n. A perfect fit gives 0.
		return new QuadraticFit(a, b, c, Math.sqrt(varsum / x.length));
	}

}
