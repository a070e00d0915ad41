package com.belremex.common.type;

/**
 * Price type of an order as the exchange names it.
 */
public enum ExchangeOrderType {
	MARKET, LIMIT
}
