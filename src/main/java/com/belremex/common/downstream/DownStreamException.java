package com.belremex.common.downstream;

/**
 * Checked error raised when an order cannot be handed to a downstream connection.
 */
public class DownStreamException extends Exception {

	private static final long serialVersionUID = 1L;

	public DownStreamException(String msg) {
		super(msg);
	}
}
