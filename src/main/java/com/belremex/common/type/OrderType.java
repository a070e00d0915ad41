package com.belremex.common.type;

/**
 * Price type of an order.
 */
public enum OrderType {
	Market, Limit
}
