/*
 * Bhavcopy is one row of the F&O bhav copy, filled by BhavFileParser with setters. The parser
 * stores the strike in paise as a whole-number string, for example 1250.50 rupees becomes
 * "125050", and futures (option type XX) get "-1". Open, high, low and close stay in rupees as
 * doubles.
 */
package com.belremex.common.staticdata;

import java.io.Serializable;
import java.util.Date;

/**
 * One row of the exchange F&O bhav copy of bhavDate. Strike in paise as a whole-number string
 * ("-1" for futures), open/high/low/close in rupees.
 */
public class Bhavcopy implements Serializable {
	/**
	 * The fields are all serializable types, so a Bhavcopy can be sent or stored as a whole.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Boxed Long that stays null until set; BhavFileParser never sets it.
	 */
	private Long id;
	private String instrumentName;
	private String orderSymbol;
	private Date expiry;
	/**
	 * A string rather than a number, so comparisons are by text: "-1" marks a future, and any
	 * fraction of a paisa is dropped by toBigInteger.
	 */
	private String strikePrice;
	private String optionType;
	private double open;
	private double high;
	private double low;
	private double close;
	/**
	 * The trading day the row belongs to, parsed from TIMESTAMP, as distinct from expiry, which is
	 * the contract's expiry date.
	 */
	private Date bhavDate;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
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

	public Date getExpiry() {
		return expiry;
	}

	public void setExpiry(Date expiry) {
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

	public Date getBhavDate() {
		return bhavDate;
	}

	public void setBhavDate(Date bhavDate) {
		this.bhavDate = bhavDate;
	}
}
