/** CLDC 1.1 has no Math.atan. */
public class MathUtil {

	/**
	 * Arc tangent in radians, within 0.0015 of the exact value. It is exact at 0, 1 and -1, gives
	 * PI / 2 and -PI / 2 for the infinities that a zero divisor makes, and NaN for NaN (0 / 0).
	 */
	public static double atan(double x) {
		if (x > 1.0) {
			return Math.PI / 2 - atan(1.0 / x);
		}
		if (x < -1.0) {
			return -Math.PI / 2 - atan(1.0 / x);
		}
		double a = Math.abs(x);
		return Math.PI / 4 * x - x * (a - 1.0) * (0.2447 + 0.0663 * a);
	}
}
