package com.solritro.food.libs;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Decimal arithmetic on doubles through BigDecimal, so that 0.1 + 0.2 gives 0.3 and not
 * 0.30000000000000004. Rounding is half up unless a method says otherwise.
 */
public class DoubleMethod {

	/** scale used by div when the caller gives none **/
	private static final int DEF_DIV_SCALE = 10;

	public static double add(double v1, double v2) {
		// add, sub and mul keep every digit of the exact sum or product. Only div and round cut
		// the scale.
		return toBig(v1).add(toBig(v2)).doubleValue();
	}

	public static double sub(double v1, double v2) {
		return toBig(v1).subtract(toBig(v2)).doubleValue();
	}

	public static double mul(double v1, double v2) {
		return toBig(v1).multiply(toBig(v2)).doubleValue();
	}

	public static double div(double v1, double v2) {
		// Uses 10 places, e.g. 1 / 3 gives 0.3333333333.
		return div(v1, v2, DEF_DIV_SCALE);
	}

	/**
	 * v1 / v2 rounded half up to scale places; a zero v2 throws ArithmeticException.
	 */
	public static double div(double v1, double v2, int scale) {
		return toBig(v1).divide(toBig(v2), scale, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * v1 / v2 cut (not rounded) to 3 places, e.g. 10 / 3 gives 3.333 and 2 / 3 gives 0.666;
	 * a zero v2 gives 0.
	 */
	public static double div3Floor(double v1, double v2) {
		if (v2 == 0) return 0;
		// DOWN cuts toward zero, so -10 / 3 gives -3.333, not -3.334.
		return toBig(v1).divide(toBig(v2), 3, RoundingMode.DOWN).doubleValue();
	}

	public static double round(double v, int scale) {
		// Rounding works on the decimal text, so round(2.675, 2) gives 2.68, where
		// Math.round(2.675 * 100) / 100.0 gives 2.67.
		return toBig(v).setScale(scale, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Plain decimal text of v, never in exponent form and always with a point, e.g. 1234.0
	 * gives "1234.0" and 0.5 gives "0.5".
	 */
	public static String getDoubleString(double v) {
		BigDecimal b = toBig(v);
		// Large values such as 1.0E10 read with a negative scale. Raising the scale to 1 prints
		// "10000000000.0" instead of exponent form.
		if (b.scale() < 1) b = b.setScale(1);
		return b.toPlainString();
	}

	private static BigDecimal toBig(double v) {
		// Double.toString gives the shortest text of v, so 0.1 becomes exactly 0.1.
		return new BigDecimal(Double.toString(v));
	}
}
