package com.belremex.common.business.util;

/**
 * Checked error thrown when a data converter cannot map a value.
 */
public class DataConvertException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataConvertException(String msg) {
		super(msg);
	}
}
