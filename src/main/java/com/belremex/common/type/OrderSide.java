package com.belremex.common.type;

/**
 * Side of an order; SS is a short sell and counts as a sell.
 */
public enum OrderSide {
	Buy, Sell, SS;

	public boolean isBuy() {
		return this == Buy;
	}

	public boolean isSell() {
		return this == Sell || this == SS;
	}
}
