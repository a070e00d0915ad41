/*
 * Carries a symbol and a user id; both are set after construction through setters and are null
 * until then.
 */
package com.belremex.common.event.signal;

import com.belremex.common.event.AsyncEvent;

/**
 * Adds a symbol (and its underlying when missing) to the watchlist for a user.
 */
public class AddSymbolToWatchListEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	private String symbol;
	private String userId;

	public AddSymbolToWatchListEvent(String sender, String receiver) {
		super(sender, receiver);
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public String toString() {
		// Prints both fields after the base text, e.g. [symbol=X, userId=null] when the user id
		// was never set.
		return super.toString() + "[symbol=" + symbol + ", userId=" + userId + "]";
	}
}
