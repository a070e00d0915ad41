package com.belremex.common.marketdata;

/**
 * A tick file line that cannot be read as a quote.
 */
public class TickDataException extends Exception {

	private static final long serialVersionUID = 1L;

	public TickDataException(String message) {
		super(message);
	}

	public TickDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
