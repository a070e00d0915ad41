/*
 * Names one symbol to delete; the symbol is set after construction through setSymbol.
 */
package com.belremex.common.event.risk;

import com.belremex.common.event.AsyncEvent;

/**
 * Removes a hypothetical position from the market risk scenario.
 */
public class DeleteNewPositionEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays null until setSymbol is called, and toString then prints symbol=null.
	 */
	private String symbol;

	public DeleteNewPositionEvent(String sender, String receiver) {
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
