/*
 * Carries the requested trade state, which is set after construction through setState.
 */
package com.belremex.common.event.signal;

import com.belremex.common.event.AsyncEvent;
import com.belremex.common.type.TradeState;

/**
 * Turns system trading On or Off.
 */
public class SystemTradeEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until setState is called, and toString then prints state=null.
	 */
	private TradeState state;

	public SystemTradeEvent(String sender, String receiver) {
		super(sender, receiver);
	}

	public TradeState getState() {
		return state;
	}

	public void setState(TradeState state) {
		this.state = state;
	}

	@Override
	public String toString() {
		return super.toString() + "[state=" + state + "]";
	}
}
