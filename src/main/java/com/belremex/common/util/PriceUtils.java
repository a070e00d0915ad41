package com.belremex.common.util;

public class PriceUtils {

	/**
	 * Rounds a quantity to the nearest whole number of lots, e.g. 110 with a lot of 75 gives 150
	 * and 30 gives 0.
	 */
	public static double getRoundedByLotSize(double qty, int lotSize) {
		return Math.round(qty / lotSize) * (double) lotSize;
	}
}
