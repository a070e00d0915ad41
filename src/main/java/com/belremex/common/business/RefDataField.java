/*
 * Names the reference data fields. Each constant holds the text that value() returns and that is
 * used as the map key, so changing a text changes which key is read or written.
 */
package com.belremex.common.business;

/**
 * Field names of reference data; value() is the key used in RefData and in request maps.
 */
public enum RefDataField {
	SYMBOL("Symbol"),
	TOKEN("Token"),
	ORDER_SYMBOL("Order Symbol"),
	INSTRUMENT_NAME("Instrument Name"),
	SERIES("Series"),
	EXPIRY("Expiry"),
	DESC("Description"),
	STRIKE_PRICE("Strike Price"),
	OPTION_TYPE("Option Type"),
	/**
	 * The lowercase "s" in "Lot size" is part of the key, unlike "Tick Size", and lookups must
	 * match it exactly.
	 */
	LOT_SIZE("Lot size"),
	TICK_SIZE("Tick Size"),
	MARKET_WIDE_POSITION_LIMIT("Market Wide Position Limit"),
	TRADING_MEMBER_POSITION_LIMIT("Trading Member Position Limit"),
	MAX_BUY_QTY("Max Buy Qty"),
	MAX_SELL_QTY("Max Sell Qty"),
	LOWER_PRICE_LIMIT("Lower Price Limit"),
	HIGHER_PRICE_LIMIT("Higher Price Limit"),
	MARGIN_PERCENT("Margin Percent"),
	SYMBOL_BANNED("Symbol Banned"),
	ENABLED("Enabled"),
	OPEN("Open"),
	HIGH("High"),
	LOW("Low"),
	CLOSE("Close");

	private final String value;

	RefDataField(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}
}
