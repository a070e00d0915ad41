package com.belremex.common.event.marketdata;

import com.belremex.common.event.AsyncEvent;

/**
 * Asks for the quotes of a symbol; the key is the symbol.
 */
public class QuoteSubEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	private String symbol;

	public QuoteSubEvent(String key, String receiver, String symbol) {
		super(key, null, receiver);
		this.symbol = symbol;
	}

	public String getSymbol() {
		return symbol;
	}

	@Override
	public String toString() {
		return super.toString() + "[symbol=" + symbol + "]";
	}
}
