/*
 * Mutable serializable record of one watched instrument: static contract details, the live quote,
 * brought-forward and today's position and P&L, and option greeks with implied volatility. It
 * computes nothing itself. WatchlistData.addWatchlistItem builds one through StrategyUtil and
 * stores it under its symbol, and every number starts at zero until a setter runs. SystemGreeks
 * and WatchlistData total the per-item greek values and MTM.
 */
package com.belremex.common.watchlist;

import java.io.Serializable;

/**
 * One instrument of the watchlist: its reference data, quote, brought-forward (BF) and today's
 * position, MTM and greeks. Prices are in rupees; IVs in percent; greek values are the per-unit
 * greeks times the open position.
 */
public class WatchlistItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The key under which WatchlistData stores the item. Calling setSymbol after insertion does
	 * not move the entry, so getWatchlistItem still finds it only under the old key.
	 */
	private String symbol;
	private String orderSymbol;
	private String instrumentName;
	/**
	 * Same types as the Contract fields of these names.
	 */
	private String strikePrice;
	private String optionType;
	private int expiry;
	private String underlyingSymbol;
	/**
	 * getIsNeutral and setIsNeutral make the bean property name isNeutral rather than neutral.
	 */
	private boolean isNeutral;
	private double yesterdayCP;
	private double yesterdayIV;
	private double LTP;
	/**
	 * Zero on a new item. QuoteUtil.isQuoteValid accepts bid and ask only when both are above zero
	 * and bid <= ask; bid 101 with ask 100 is crossed and fails, and callers then fall back on
	 * LTP.
	 */
	private double bid;
	private double ask;
	private boolean priceIncreased;
	/**
	 * Brought-forward position; because of the capital BF prefix, the bean properties keep the
	 * names BFQty, BFPrice and BFPnl.
	 */
	private double BFQty;
	private double BFPrice;
	private double BFPnl;
	private double buyQty;
	private double sellQty;
	private double netPos;
	private double openPos;
	private double lots;
	private double todayAvgPrice;
	private double todayPnl;
	private double todayExpense;
	/**
	 * todayMTM and totalMTM mirror the WatchlistData totals of the same names.
	 */
	private double todayMTM;
	private double totalMTM;
	/**
	 * Spelled Mtm here but MTM on SystemGreeks, so the property names differ.
	 */
	private double yesterdayToTodayMtm;
	private double premiumUsed;
	private double delta;
	private double gamma;
	private double vega;
	private double theta;
	/**
	 * The per-unit greek times the open position, so a delta of 0.4 on an open position of -150
	 * gives a deltaValue of -60.
	 */
	private double deltaValue;
	private double gammaValue;
	private double vegaValue;
	private double thetaValue;
	/**
	 * In percent, so 18.5 means 18.5% volatility.
	 */
	private double iv;
	private double ivDiff;
	private double adjustedVol;
	private double neutralLimit;

	/**
	 * Sets only the symbol; every other field keeps its Java default of zero, false or null.
	 */
	public WatchlistItem(String symbol) {
		this.symbol = symbol;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public String getOrderSymbol() {
		return orderSymbol;
	}

	public void setOrderSymbol(String orderSymbol) {
		this.orderSymbol = orderSymbol;
	}

	public String getInstrumentName() {
		return instrumentName;
	}

	public void setInstrumentName(String instrumentName) {
		this.instrumentName = instrumentName;
	}

	public String getStrikePrice() {
		return strikePrice;
	}

	public void setStrikePrice(String strikePrice) {
		this.strikePrice = strikePrice;
	}

	public String getOptionType() {
		return optionType;
	}

	public void setOptionType(String optionType) {
		this.optionType = optionType;
	}

	public int getExpiry() {
		return expiry;
	}

	public void setExpiry(int expiry) {
		this.expiry = expiry;
	}

	public String getUnderlyingSymbol() {
		return underlyingSymbol;
	}

	public void setUnderlyingSymbol(String underlyingSymbol) {
		this.underlyingSymbol = underlyingSymbol;
	}

	public boolean getIsNeutral() {
		return isNeutral;
	}

	public void setIsNeutral(boolean isNeutral) {
		this.isNeutral = isNeutral;
	}

	public double getYesterdayCP() {
		return yesterdayCP;
	}

	public void setYesterdayCP(double yesterdayCP) {
		this.yesterdayCP = yesterdayCP;
	}

	public double getYesterdayIV() {
		return yesterdayIV;
	}

	public void setYesterdayIV(double yesterdayIV) {
		this.yesterdayIV = yesterdayIV;
	}

	public double getLTP() {
		return LTP;
	}

	public void setLTP(double LTP) {
		this.LTP = LTP;
	}

	public double getBid() {
		return bid;
	}

	public void setBid(double bid) {
		this.bid = bid;
	}

	public double getAsk() {
		return ask;
	}

	public void setAsk(double ask) {
		this.ask = ask;
	}

	public boolean getPriceIncreased() {
		return priceIncreased;
	}

	public void setPriceIncreased(boolean priceIncreased) {
		this.priceIncreased = priceIncreased;
	}

	public double getBFQty() {
		return BFQty;
	}

	public void setBFQty(double BFQty) {
		this.BFQty = BFQty;
	}

	public double getBFPrice() {
		return BFPrice;
	}

	public void setBFPrice(double BFPrice) {
		this.BFPrice = BFPrice;
	}

	public double getBFPnl() {
		return BFPnl;
	}

	public void setBFPnl(double BFPnl) {
		this.BFPnl = BFPnl;
	}

	public double getBuyQty() {
		return buyQty;
	}

	public void setBuyQty(double buyQty) {
		this.buyQty = buyQty;
	}

	public double getSellQty() {
		return sellQty;
	}

	public void setSellQty(double sellQty) {
		this.sellQty = sellQty;
	}

	public double getNetPos() {
		return netPos;
	}

	public void setNetPos(double netPos) {
		this.netPos = netPos;
	}

	public double getOpenPos() {
		return openPos;
	}

	public void setOpenPos(double openPos) {
		this.openPos = openPos;
	}

	public double getLots() {
		return lots;
	}

	public void setLots(double lots) {
		this.lots = lots;
	}

	public double getTodayAvgPrice() {
		return todayAvgPrice;
	}

	public void setTodayAvgPrice(double todayAvgPrice) {
		this.todayAvgPrice = todayAvgPrice;
	}

	public double getTodayPnl() {
		return todayPnl;
	}

	public void setTodayPnl(double todayPnl) {
		this.todayPnl = todayPnl;
	}

	public double getTodayExpense() {
		return todayExpense;
	}

	public void setTodayExpense(double todayExpense) {
		this.todayExpense = todayExpense;
	}

	public double getTodayMTM() {
		return todayMTM;
	}

	public void setTodayMTM(double todayMTM) {
		this.todayMTM = todayMTM;
	}

	public double getTotalMTM() {
		return totalMTM;
	}

	public void setTotalMTM(double totalMTM) {
		this.totalMTM = totalMTM;
	}

	public double getYesterdayToTodayMtm() {
		return yesterdayToTodayMtm;
	}

	public void setYesterdayToTodayMtm(double yesterdayToTodayMtm) {
		this.yesterdayToTodayMtm = yesterdayToTodayMtm;
	}

	public double getPremiumUsed() {
		return premiumUsed;
	}

	public void setPremiumUsed(double premiumUsed) {
		this.premiumUsed = premiumUsed;
	}

	public double getDelta() {
		return delta;
	}

	public void setDelta(double delta) {
		this.delta = delta;
	}

	public double getGamma() {
		return gamma;
	}

	public void setGamma(double gamma) {
		this.gamma = gamma;
	}

	public double getVega() {
		return vega;
	}

	public void setVega(double vega) {
		this.vega = vega;
	}

	public double getTheta() {
		return theta;
	}

	public void setTheta(double theta) {
		this.theta = theta;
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

	public double getIv() {
		return iv;
	}

	public void setIv(double iv) {
		this.iv = iv;
	}

	public double getIvDiff() {
		return ivDiff;
	}

	public void setIvDiff(double ivDiff) {
		this.ivDiff = ivDiff;
	}

	public double getAdjustedVol() {
		return adjustedVol;
	}

	public void setAdjustedVol(double adjustedVol) {
		this.adjustedVol = adjustedVol;
	}

	public double getNeutralLimit() {
		return neutralLimit;
	}

	public void setNeutralLimit(double neutralLimit) {
		this.neutralLimit = neutralLimit;
	}
}
