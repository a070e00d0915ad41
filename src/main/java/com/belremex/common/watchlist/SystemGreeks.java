/*
 * Mutable serializable holder of one underlying's aggregated figures. It computes nothing, so each
 * value is whatever a caller last set, and a new instance reads zeros, false and null.
 * WatchlistData keeps these in a list that addSystemGreeks appends to. The greek value and MTM
 * fields line up with the per-item fields of WatchlistItem that are summed into them.
 */
package com.belremex.common.watchlist;

import java.io.Serializable;

/**
 * Totals of one underlying (an index future): summed greek values, MTM and margin of the watchlist
 * items whose underlying it is.
 */
public class SystemGreeks implements Serializable {

	private static final long serialVersionUID = 1L;

	private String orderSymbol;
	private String symbol;
	private int expiry;
	private int daysToExpire;
	/**
	 * With getLTP and setLTP, java.beans.Introspector names this property LTP, keeping the
	 * capitals because the first two letters are upper case; MTM below follows the same rule.
	 */
	private double LTP;
	private double closeChg;
	private boolean priceIncreased;
	/**
	 * Each item value is already the per-unit greek times the open position, so items with
	 * deltaValue -60 and 45 total -15 here.
	 */
	private double deltaValue;
	private double gammaValue;
	private double vegaValue;
	private double thetaValue;
	private double callVega;
	private double putVega;
	private double toNeutral;
	private double MTM;
	private double yesterdayMTM;
	/**
	 * Spelled yesterdayToTodayMTM here but yesterdayToTodayMtm on WatchlistItem, so copying by
	 * property name will not pair the two.
	 */
	private double yesterdayToTodayMTM;
	private double tmpMargin;
	private double currentMargin;
	/**
	 * Counterpart of WatchlistItem.premiumUsed.
	 */
	private double premiumUsed;

	public String getOrderSymbol() {
		return orderSymbol;
	}

	public void setOrderSymbol(String orderSymbol) {
		this.orderSymbol = orderSymbol;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public int getExpiry() {
		return expiry;
	}

	public void setExpiry(int expiry) {
		this.expiry = expiry;
	}

	public int getDaysToExpire() {
		return daysToExpire;
	}

	public void setDaysToExpire(int daysToExpire) {
		this.daysToExpire = daysToExpire;
	}

	public double getLTP() {
		return LTP;
	}

	public void setLTP(double LTP) {
		this.LTP = LTP;
	}

	public double getCloseChg() {
		return closeChg;
	}

	public void setCloseChg(double closeChg) {
		this.closeChg = closeChg;
	}

	public boolean getPriceIncreased() {
		return priceIncreased;
	}

	public void setPriceIncreased(boolean priceIncreased) {
		this.priceIncreased = priceIncreased;
	}

	public double getDeltaValue() {
		return deltaValue;
	}

	public void setDeltaValue(double deltaValue) {
		this.deltaValue = deltaValue;
	}

	public double getGammaValue() {
		return gammaValue;
	}

	public void setGammaValue(double gammaValue) {
		this.gammaValue = gammaValue;
	}

	public double getVegaValue() {
		return vegaValue;
	}

	public void setVegaValue(double vegaValue) {
		this.vegaValue = vegaValue;
	}

	public double getThetaValue() {
		return thetaValue;
	}

	public void setThetaValue(double thetaValue) {
		this.thetaValue = thetaValue;
	}

	public double getCallVega() {
		return callVega;
	}

	public void setCallVega(double callVega) {
		this.callVega = callVega;
	}

	public double getPutVega() {
		return putVega;
	}

	public void setPutVega(double putVega) {
		this.putVega = putVega;
	}

	public double getToNeutral() {
		return toNeutral;
	}

	public void setToNeutral(double toNeutral) {
		this.toNeutral = toNeutral;
	}

	public double getMTM() {
		return MTM;
	}

	public void setMTM(double MTM) {
		this.MTM = MTM;
	}

	public double getYesterdayMTM() {
		return yesterdayMTM;
	}

	public void setYesterdayMTM(double yesterdayMTM) {
		this.yesterdayMTM = yesterdayMTM;
	}

	public double getYesterdayToTodayMTM() {
		return yesterdayToTodayMTM;
	}

	public void setYesterdayToTodayMTM(double yesterdayToTodayMTM) {
		this.yesterdayToTodayMTM = yesterdayToTodayMTM;
	}

	public double getTmpMargin() {
		return tmpMargin;
	}

	public void setTmpMargin(double tmpMargin) {
		this.tmpMargin = tmpMargin;
	}

	public double getCurrentMargin() {
		return currentMargin;
	}

	public void setCurrentMargin(double currentMargin) {
		this.currentMargin = currentMargin;
	}

	public double getPremiumUsed() {
		return premiumUsed;
	}

	public void setPremiumUsed(double premiumUsed) {
		this.premiumUsed = premiumUsed;
	}
}
