package com.belremex.common.marketdata;

/**
 * A market data subscription that cannot be served, e.g. a symbol without reference data.
 */
public class MarketDataException extends Exception {

	private static final long serialVersionUID = 1L;

	public MarketDataException(String message) {
		super(message);
	}
}
