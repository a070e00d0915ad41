/*
 * Plain serializable bean for one cash-market security, with no logic of its own.
 * SecurityFileParser sets token through close from one '|' line, puts the sixth field into
 * creditRating, and enables the security. The boxed risk limits and the ban flag stay null or
 * false until a setter runs.
 */
package com.belremex.common.staticdata;

import java.io.Serializable;

/**
 * A stored cash-market security (table Security, id token). creditRating holds the price band
 * "lower-higher" in rupees; tick size in paise, open/high/low/close in rupees.
 */
public class Security implements Serializable {
	/**
	 * Fixed at 1 so stored or sent copies stay readable while the serialized form is kept
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	private int token;
	private String orderSymbol;
	private String series;
	/**
	 * Filled from the file's lotSize column.
	 */
	private int boardLotQuantity;
	/**
	 * In paise while the prices below are in rupees, so a tick of 5 is 0.05 of a rupee.
	 */
	private double tickSize;
	/**
	 * The raw band text; nothing checks its lower-higher form.
	 */
	private String creditRating;
	private double open;
	private double high;
	private double low;
	private double close;
	/**
	 * Boxed so that null means not set; unboxing a null one throws NullPointerException.
	 */
	private Double mwpl;
	private Double tmpl;
	private Double maxBuyQty;
	private Double maxSellQty;
	private Double marginPercent;
	private boolean symbolBanned;
	/**
	 * False on a new instance; the parser sets it true for each security it reads.
	 */
	private boolean enabled;

	public int getToken() {
		return token;
	}

	public void setToken(int token) {
		this.token = token;
	}

	public String getOrderSymbol() {
		return orderSymbol;
	}

	public void setOrderSymbol(String orderSymbol) {
		this.orderSymbol = orderSymbol;
	}

	public String getSeries() {
		return series;
	}

	public void setSeries(String series) {
		this.series = series;
	}

	public int getBoardLotQuantity() {
		return boardLotQuantity;
	}

	public void setBoardLotQuantity(int boardLotQuantity) {
		this.boardLotQuantity = boardLotQuantity;
	}

	public double getTickSize() {
		return tickSize;
	}

	public void setTickSize(double tickSize) {
		this.tickSize = tickSize;
	}

	public String getCreditRating() {
		return creditRating;
	}

	public void setCreditRating(String creditRating) {
		this.creditRating = creditRating;
	}

	public double getOpen() {
		return open;
	}

	public void setOpen(double open) {
		this.open = open;
	}

	public double getHigh() {
		return high;
	}

	public void setHigh(double high) {
		this.high = high;
	}

	public double getLow() {
		return low;
	}

	public void setLow(double low) {
		this.low = low;
	}

	public double getClose() {
		return close;
	}

	public void setClose(double close) {
		this.close = close;
	}

	public Double getMwpl() {
		return mwpl;
	}

	public void setMwpl(Double mwpl) {
		this.mwpl = mwpl;
	}

	public Double getTmpl() {
		return tmpl;
	}

	public void setTmpl(Double tmpl) {
		this.tmpl = tmpl;
	}

	public Double getMaxBuyQty() {
		return maxBuyQty;
	}

	public void setMaxBuyQty(Double maxBuyQty) {
		this.maxBuyQty = maxBuyQty;
	}

	public Double getMaxSellQty() {
		return maxSellQty;
	}

	public void setMaxSellQty(Double maxSellQty) {
		this.maxSellQty = maxSellQty;
	}

	public Double getMarginPercent() {
		return marginPercent;
	}

	public void setMarginPercent(Double marginPercent) {
		this.marginPercent = marginPercent;
	}

	public boolean isSymbolBanned() {
		return symbolBanned;
	}

	public void setSymbolBanned(boolean symbolBanned) {
		this.symbolBanned = symbolBanned;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
