package com.belremex.common.event.signal;

import com.belremex.common.event.AsyncEvent;
import com.belremex.common.type.TradeState;
import com.belremex.common.watchlist.WatchlistData;

/**
 * The watchlist after a change, with the MTM limit error code (1 when the loss limit is
 * broken, else 0) and the system trade state.
 */
public class WatchlistUpdateEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	private WatchlistData watchlistData;
	private int errorCode;
	private TradeState systemTrade;

	public WatchlistUpdateEvent(String sender, String receiver, WatchlistData watchlistData) {
		super(sender, receiver);
		this.watchlistData = watchlistData;
	}

	public WatchlistData getWatchlistData() {
		return watchlistData;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public TradeState getSystemTrade() {
		return systemTrade;
	}

	public void setSystemTrade(TradeState systemTrade) {
		this.systemTrade = systemTrade;
	}

	@Override
	public String toString() {
		return super.toString() + "[errorCode=" + errorCode + ", systemTrade=" + systemTrade + "]";
	}
}
