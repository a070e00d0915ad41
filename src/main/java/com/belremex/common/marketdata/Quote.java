/*
 * Quote is a mutable snapshot of one symbol's market. The constructor fixes the symbol and the two
 * level lists; every other figure is filled in by setter, and the best bid and ask are plain
 * fields kept apart from the level lists. QuoteDataReader builds a Quote from one tick line,
 * setting the best bid and ask from the first level. clone copies the level lists level by level
 * so a copy can outlive later changes to the original.
 */
package com.belremex.common.marketdata;

import com.belremex.common.type.QtyPrice;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Market picture of one symbol: price levels best first, best bid and ask, last trade and the
 * day's open, high, low and close. Prices in rupees.
 */
public class Quote implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * Set only by the constructor; there is no setter.
	 */
	private String symbol;
	/**
	 * Held by reference as passed to the constructor, so the caller's list and this quote share
	 * changes.
	 */
	private List<QtyPrice> bids;
	private List<QtyPrice> asks;
	/**
	 * Best bid price, separate from bids; nothing here keeps the two in step, which falls to
	 * whoever sets them (QuoteDataReader takes them from the first level).
	 */
	private double bid;
	private double bidVol;
	private double ask;
	private double askVol;
	private double last;
	private double lastVol;
	/**
	 * All doubles, including the volumes, and they start at 0.0, so a field that was never set
	 * cannot be told apart from a real zero.
	 */
	private double totalVolume;
	private double open;
	private double high;
	private double low;
	private double close;
	/**
	 * Null until set; clone shares this same Date object with the copy.
	 */
	private Date timeStamp;

	/**
	 * Stores both lists as given without copying them or checking them for null.
	 */
	public Quote(String symbol, List<QtyPrice> bids, List<QtyPrice> asks) {
		this.symbol = symbol;
		this.bids = bids;
		this.asks = asks;
	}

	/**
	 * The levels are copied too, so later changes to this quote's levels leave the clone as it
	 * was.
	 */
	@Override
	public Object clone() {
		try {
			// Object.clone copies every field shallowly: the symbol String, the doubles and the
			// timeStamp Date reference are shared, and the two lists are replaced just below.
			Quote quote = (Quote) super.clone();
			// Gives the copy its own lists of new QtyPrice objects, so changing a level on the
			// original, or adding or removing one, leaves the copy as it was.
			quote.bids = copy(bids);
			quote.asks = copy(asks);
			return quote;
		} catch (CloneNotSupportedException e) {
			// Cannot happen because Quote implements Cloneable; the checked exception is wrapped
			// only to satisfy the compiler.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Builds a new list of new QtyPrice objects in the same order. A null list throws
	 * NullPointerException in the loop.
	 */
	private static List<QtyPrice> copy(List<QtyPrice> levels) {
		List<QtyPrice> list = new LinkedList<QtyPrice>();
		for (QtyPrice level : levels) {
			// The QtyPrice constructor takes quantity first, then price, the same order
			// QuoteDataReader uses.
			list.add(new QtyPrice(level.getQuantity(), level.getPrice()));
		}
		return list;
	}

	public String getSymbol() {
		return symbol;
	}

	public List<QtyPrice> getBids() {
		return bids;
	}

	public List<QtyPrice> getAsks() {
		return asks;
	}

	public double getBid() {
		return bid;
	}

	public void setBid(double bid) {
		this.bid = bid;
	}

	public double getBidVol() {
		return bidVol;
	}

	public void setBidVol(double bidVol) {
		this.bidVol = bidVol;
	}

	public double getAsk() {
		return ask;
	}

	public void setAsk(double ask) {
		this.ask = ask;
	}

	public double getAskVol() {
		return askVol;
	}

	public void setAskVol(double askVol) {
		this.askVol = askVol;
	}

	public double getLast() {
		return last;
	}

	public void setLast(double last) {
		this.last = last;
	}

	public double getLastVol() {
		return lastVol;
	}

	public void setLastVol(double lastVol) {
		this.lastVol = lastVol;
	}

	public double getTotalVolume() {
		return totalVolume;
	}

	public void setTotalVolume(double totalVolume) {
		this.totalVolume = totalVolume;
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

	public Date getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}

	@Override
	public String toString() {
		return "Quote [symbol=" + symbol + ", bid=" + bidVol + "@" + bid + ", ask=" + askVol + "@" + ask
				+ ", last=" + lastVol + "@" + last + ", volume=" + totalVolume + ", open=" + open + ", high=" + high
				+ ", low=" + low + ", close=" + close + ", timeStamp=" + timeStamp + ", bids=" + bids
				+ ", asks=" + asks + "]";
	}
}
