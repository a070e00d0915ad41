/*
 * Names one symbol to remove; the symbol is set through setSymbol after construction.
 */
package com.belremex.common.event.signal;

import com.belremex.common.event.AsyncEvent;

/**
 * Removes a symbol from the watchlist.
 */
public class RemoveSymbolFromWatchListEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until set; toString then prints symbol=null.
	 */
	private String symbol;

	public RemoveSymbolFromWatchListEvent(String sender, String receiver) {
		super(sender, receiver);
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	@Override
	public String toString() {
		return super.toString() + "[symbol=" + symbol + "]";
	}
}
