/*
 * Carries the watchlist answer as a mutable bean: a status flag, the symbol list, two maps keyed
 * by symbol and the trade state, all set after construction.
 */
package com.belremex.common.event.signal;

import com.belremex.common.event.AsyncEvent;
import com.belremex.common.type.TradeState;

import java.util.List;
import java.util.Map;

/**
 * The watchlist symbols with their strike price and option type, and the system trade state.
 */
public class WatchListReplyEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * False until setStatus(true) is called.
	 */
	private boolean status;
	private List<String> symbols;
	/**
	 * Both maps are keyed by symbol and hold their values as text; e.g. a strike of 100.5 is held
	 * as "100.5". Nothing here checks that their keys match the symbols list.
	 */
	private Map<String, String> symbolStrikePriceMap;
	private Map<String, String> symbolOptionTypeMap;
	private TradeState systemTrade;

	public WatchListReplyEvent(String sender, String receiver) {
		super(sender, receiver);
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public List<String> getSymbols() {
		return symbols;
	}

	public void setSymbols(List<String> symbols) {
		this.symbols = symbols;
	}

	public Map<String, String> getSymbolStrikePriceMap() {
		return symbolStrikePriceMap;
	}

	public void setSymbolStrikePriceMap(Map<String, String> symbolStrikePriceMap) {
		this.symbolStrikePriceMap = symbolStrikePriceMap;
	}

	public Map<String, String> getSymbolOptionTypeMap() {
		return symbolOptionTypeMap;
	}

	public void setSymbolOptionTypeMap(Map<String, String> symbolOptionTypeMap) {
		this.symbolOptionTypeMap = symbolOptionTypeMap;
	}

	public TradeState getSystemTrade() {
		return systemTrade;
	}

	public void setSystemTrade(TradeState systemTrade) {
		this.systemTrade = systemTrade;
	}

	@Override
	public String toString() {
		// Prints status, symbols and trade state; the two maps are left out of the text.
		return super.toString() + "[status=" + status + ", symbols=" + symbols + ", systemTrade=" + systemTrade + "]";
	}
}
