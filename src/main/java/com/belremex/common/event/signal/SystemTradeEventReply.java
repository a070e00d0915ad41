/*
 * Carries the trade state reported back, which is set after construction through setSystemTrade.
 */
package com.belremex.common.event.signal;

import com.belremex.common.event.AsyncEvent;
import com.belremex.common.type.TradeState;

/**
 * The system trade state after a system trade request.
 */
public class SystemTradeEventReply extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until set, so a reply built without setSystemTrade prints systemTrade=null and returns
	 * null from getSystemTrade.
	 */
	private TradeState systemTrade;

	public SystemTradeEventReply(String sender, String receiver) {
		super(sender, receiver);
	}

	public TradeState getSystemTrade() {
		return systemTrade;
	}

	public void setSystemTrade(TradeState systemTrade) {
		this.systemTrade = systemTrade;
	}

	@Override
	public String toString() {
		return super.toString() + "[systemTrade=" + systemTrade + "]";
	}
}
