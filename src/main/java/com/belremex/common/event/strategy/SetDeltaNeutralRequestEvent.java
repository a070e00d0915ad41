/*
 * Carries a list of symbols set after construction; the one-symbol rule is not checked here.
 */
package com.belremex.common.event.strategy;

import com.belremex.common.event.AsyncEvent;

import java.util.List;

/**
 * Sets the delta neutral instrument; exactly one symbol is accepted.
 */
public class SetDeltaNeutralRequestEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until setSymbols is called. The list is stored as given, so a list of two symbols is
	 * carried unchanged.
	 */
	private List<String> symbols;

	public SetDeltaNeutralRequestEvent(String sender, String receiver) {
		super(sender, receiver);
	}

	public List<String> getSymbols() {
		return symbols;
	}

	public void setSymbols(List<String> symbols) {
		this.symbols = symbols;
	}

	@Override
	public String toString() {
		return super.toString() + "[symbols=" + symbols + "]";
	}
}
