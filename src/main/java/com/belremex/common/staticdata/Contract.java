/*
 * Plain serializable bean for one derivative contract's static data and day prices, with no logic
 * of its own. ContractFileParser fills token through close from one '|' line and marks the
 * contract enabled. It leaves series, the boxed risk limits and the ban flag at their defaults, so
 * they read null or false until a setter runs.
 */
package com.belremex.common.staticdata;

import java.io.Serializable;

/**
 * A stored derivative contract (table Contract, id token). Expiry in seconds since 1980-01-01,
 * strike in paise as a whole-number string ("-1" for futures), spread and price range in paise,
 * open/high/low/close in rupees. The risk fields stay null until a user sets them.
 */
public class Contract implements Serializable {
	/**
	 * Kept at 1 so a stored or sent copy can be read back; a field change that breaks the
	 * serialized form would need a new value.
	 */
	private static final long serialVersionUID = 1L;
	private int token;
	private String instrumentName;
	private String orderSymbol;
	private String series;
	/**
	 * TimeUtil.isTimeInPast turns this into a time by adding expiry * 1000L to its 1980 base. The
	 * long factor matters, since 1,000,000,000 seconds times 1000 would overflow an int.
	 */
	private int expiry;
	/**
	 * Kept as the file's trimmed text; nothing checks that it is numeric.
	 */
	private String strikePrice;
	private String optionType;
	private int minimumLotSize;
	/**
	 * The parser fills this from the file's tickSize column, the eighth field.
	 */
	private double minimumSpread;
	private double lowPriceRange;
	private double highPriceRange;
	/**
	 * Unlike the price range, these four are in rupees, so a range of 12345 paise compares with
	 * 123.45 here.
	 */
	private double open;
	private double high;
	private double low;
	private double close;
	/**
	 * Boxed so that null can mean not set; unboxing a null one into arithmetic throws
	 * NullPointerException.
	 */
	private Double mwpl;
	private Double tmpl;
	private Double maxBuyQty;
	private Double maxSellQty;
	private Double marginPercent;
	private boolean symbolBanned;
	/**
	 * False on a new Contract; the parser sets it true for each contract it reads.
	 */
	private boolean enabled;

	public int getToken() {
		return token;
	}

	public void setToken(int token) {
		this.token = token;
	}

	public String getInstrumentName() {
		return instrumentName;
	}

	public void setInstrumentName(String instrumentName) {
		this.instrumentName = instrumentName;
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

	public int getExpiry() {
		return expiry;
	}

	public void setExpiry(int expiry) {
		this.expiry = expiry;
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

	public int getMinimumLotSize() {
		return minimumLotSize;
	}

	public void setMinimumLotSize(int minimumLotSize) {
		this.minimumLotSize = minimumLotSize;
	}

	public double getMinimumSpread() {
		return minimumSpread;
	}

	public void setMinimumSpread(double minimumSpread) {
		this.minimumSpread = minimumSpread;
	}

	public double getLowPriceRange() {
		return lowPriceRange;
	}

	public void setLowPriceRange(double lowPriceRange) {
		this.lowPriceRange = lowPriceRange;
	}

	public double getHighPriceRange() {
		return highPriceRange;
	}

	public void setHighPriceRange(double highPriceRange) {
		this.highPriceRange = highPriceRange;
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
