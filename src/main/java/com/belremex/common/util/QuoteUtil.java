package com.belremex.common.util;

public class QuoteUtil {

	/**
	 * A quote is valid when both sides are present and not crossed. The last traded price is the
	 * fallback that callers use otherwise.
	 */
	public static boolean isQuoteValid(double bid, double ask, double ltp) {
		return bid > 0 && ask > 0 && bid <= ask;
	}
}
