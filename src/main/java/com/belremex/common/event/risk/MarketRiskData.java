/*
 * Holds one market risk result as a mutable bean. It has two insertion-ordered position maps and a
 * greeks list, which callers fill through the returned references. It also holds a current price
 * point, four index-shifted points and two future points, each paired with its MTM. Nothing is
 * computed here: setters store what the caller gives and getters return it. addSystemGreeks is the
 * one method with logic, and it keeps one greeks entry per symbol as long as every addition goes
 * through it.
 */
package com.belremex.common.event.risk;

import com.belremex.common.watchlist.SystemGreeks;
import com.belremex.common.watchlist.WatchlistItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Market risk of the selected future: copies of the existing positions and the hypothetical new
 * positions (by symbol), the MTM now, at the index -200, -100, +100 and +200 points and at two
 * requested future prices (N and P), and the system greeks of each underlying. Prices in rupees,
 * ivChange in IV percentage points.
 */
public class MarketRiskData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * LinkedHashMap keeps symbols in the order they were first put, so iteration follows insertion
	 * order. getExistingPositions returns this same map, not a copy, so callers fill it directly.
	 */
	private Map<String, WatchlistItem> existingPositions = new LinkedHashMap<String, WatchlistItem>();
	private Map<String, WatchlistItem> newPositions = new LinkedHashMap<String, WatchlistItem>();
	/**
	 * A list rather than a map. addSystemGreeks removes any entry for the same symbol before
	 * adding, so a replaced entry moves to the end of the list.
	 */
	private List<SystemGreeks> systemGreeks = new ArrayList<SystemGreeks>();
	/**
	 * Dates are stored as the caller's Date objects; Date is mutable, so later changes the caller
	 * makes to them show here.
	 */
	private Date currentDate;
	private Date futureDate;
	/**
	 * Each price field pairs with the MTM field after it; all of them read 0.0 until set.
	 */
	private double currentIndexPrice;
	private double currentMTM;
	/**
	 * N200, N100, P100 and P200 pair with the index -200, -100, +100 and +200 point scenarios. The
	 * prices are stored as given and are not derived from currentIndexPrice here.
	 */
	private double indexN200Price;
	private double indexN200MTM;
	private double indexN100Price;
	private double indexN100MTM;
	private double indexP100Price;
	private double indexP100MTM;
	private double indexP200Price;
	private double indexP200MTM;
	/**
	 * Both future prices are set from outside; nothing here checks that they are nonzero or differ
	 * from each other.
	 */
	private double futureNPrice;
	private double futureNMTM;
	private double futurePPrice;
	private double futurePMTM;
	/**
	 * Stored as given, in IV percentage points; e.g. 2.0 means two points.
	 */
	private double ivChange;

	public Map<String, WatchlistItem> getExistingPositions() {
		return existingPositions;
	}

	/**
	 * Returns the live map of hypothetical positions, which callers fill in the same way as the
	 * existing ones.
	 */
	public Map<String, WatchlistItem> getNewPositions() {
		return newPositions;
	}

	/**
	 * Adds the greeks of an underlying, replacing those held for the same symbol.
	 */
	public void addSystemGreeks(SystemGreeks greeks) {
		// Removes any held entry with the same symbol first, so adding greeks for X twice leaves
		// one entry, the latest, at the end of the list. Symbols are compared with equals, so
		// symbols that differ only in case both stay. An existing entry with a null symbol throws
		// NullPointerException here.
		systemGreeks.removeIf(existing -> existing.getSymbol().equals(greeks.getSymbol()));
		systemGreeks.add(greeks);
	}

	/**
	 * Returns the live list, so a caller adding to it directly bypasses the per-symbol
	 * replacement.
	 */
	public List<SystemGreeks> getSystemGreeks() {
		return systemGreeks;
	}

	public Date getCurrentDate() {
		return currentDate;
	}

	public void setCurrentDate(Date currentDate) {
		this.currentDate = currentDate;
	}

	public Date getFutureDate() {
		return futureDate;
	}

	public void setFutureDate(Date futureDate) {
		this.futureDate = futureDate;
	}

	public double getCurrentIndexPrice() {
		return currentIndexPrice;
	}

	public void setCurrentIndexPrice(double currentIndexPrice) {
		this.currentIndexPrice = currentIndexPrice;
	}

	public double getCurrentMTM() {
		return currentMTM;
	}

	public void setCurrentMTM(double currentMTM) {
		this.currentMTM = currentMTM;
	}

	public double getIndexN200Price() {
		return indexN200Price;
	}

	public void setIndexN200Price(double indexN200Price) {
		this.indexN200Price = indexN200Price;
	}

	public double getIndexN200MTM() {
		return indexN200MTM;
	}

	public void setIndexN200MTM(double indexN200MTM) {
		this.indexN200MTM = indexN200MTM;
	}

	public double getIndexN100Price() {
		return indexN100Price;
	}

	public void setIndexN100Price(double indexN100Price) {
		this.indexN100Price = indexN100Price;
	}

	public double getIndexN100MTM() {
		return indexN100MTM;
	}

	public void setIndexN100MTM(double indexN100MTM) {
		this.indexN100MTM = indexN100MTM;
	}

	public double getIndexP100Price() {
		return indexP100Price;
	}

	public void setIndexP100Price(double indexP100Price) {
		this.indexP100Price = indexP100Price;
	}

	public double getIndexP100MTM() {
		return indexP100MTM;
	}

	public void setIndexP100MTM(double indexP100MTM) {
		this.indexP100MTM = indexP100MTM;
	}

	public double getIndexP200Price() {
		return indexP200Price;
	}

	public void setIndexP200Price(double indexP200Price) {
		this.indexP200Price = indexP200Price;
	}

	public double getIndexP200MTM() {
		return indexP200MTM;
	}

	public void setIndexP200MTM(double indexP200MTM) {
		this.indexP200MTM = indexP200MTM;
	}

	public double getFutureNPrice() {
		return futureNPrice;
	}

	public void setFutureNPrice(double futureNPrice) {
		this.futureNPrice = futureNPrice;
	}

	public double getFutureNMTM() {
		return futureNMTM;
	}

	public void setFutureNMTM(double futureNMTM) {
		this.futureNMTM = futureNMTM;
	}

	public double getFuturePPrice() {
		return futurePPrice;
	}

	public void setFuturePPrice(double futurePPrice) {
		this.futurePPrice = futurePPrice;
	}

	public double getFuturePMTM() {
		return futurePMTM;
	}

	public void setFuturePMTM(double futurePMTM) {
		this.futurePMTM = futurePMTM;
	}

	public double getIvChange() {
		return ivChange;
	}

	public void setIvChange(double ivChange) {
		this.ivChange = ivChange;
	}
}
