/*
 * Holds one watchlist row: the symbol, the user who added it, the brought-forward quantity,
 * average price and P/L, and a neutral flag. PersistenceManager saves new rows with only the
 * symbol and user set, updates whole rows, and deletes every row of a symbol at once.
 */
package com.belremex.server.persistence;

import java.io.Serializable;

/**
 * A symbol on the watchlist, added by userId, with its brought-forward (BF) position and
 * whether it is the delta neutral instrument.
 */
public class WatchList implements Serializable {
	private static final long serialVersionUID = 1L;
	private Long id;
	private String symbol;
	private String userId;
	/**
	 * Stays 0 for rows added through processAddSymbolToWatchListEvent, which sets only the symbol
	 * and user.
	 */
	private double bfQty;
	private double bfAvgPrice;
	private double bfPnl;
	private boolean neutral;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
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

	public double getBFQty() {
		return bfQty;
	}

	public void setBFQty(double bfQty) {
		this.bfQty = bfQty;
	}

	public double getBFAvgPrice() {
		return bfAvgPrice;
	}

	public void setBFAvgPrice(double bfAvgPrice) {
		this.bfAvgPrice = bfAvgPrice;
	}

	public double getBFPnl() {
		return bfPnl;
	}

	public void setBFPnl(double bfPnl) {
		this.bfPnl = bfPnl;
	}

	public boolean getIsNeutral() {
		return neutral;
	}

	public void setIsNeutral(boolean neutral) {
		this.neutral = neutral;
	}
}
