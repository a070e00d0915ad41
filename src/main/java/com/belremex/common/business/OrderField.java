package com.belremex.common.business;

/**
 * Names of order fields, as keys of an amend request's field map and of data objects.
 */
public enum OrderField {
	ID("ID"), QUANTITY("Quantity"), PRICE("Price");

	private final String value;

	OrderField(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}
}
