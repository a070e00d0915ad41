package com.belremex.strategy.utils;

import com.belremex.common.type.TradeState;

/**
 * Holds whether system trading is On or Off; it starts Off.
 */
public class TradeManager {

	private volatile TradeState systemTrade = TradeState.Off;

	public TradeState getSystemTrade() {
		return systemTrade;
	}

	public void setSystemTrade(TradeState systemTrade) {
		this.systemTrade = systemTrade;
	}
}
