package com.belremex.common.watchlist;

import com.belremex.common.staticdata.IRefDataManager;
import com.belremex.strategy.utils.StrategyUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The watchlist items keyed by symbol, the system greeks of each underlying and the totals over
 * all items.
 */
public class WatchlistData implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<String, WatchlistItem> watchlistItems = new ConcurrentHashMap<String, WatchlistItem>();
	private List<SystemGreeks> systemGreeks = new ArrayList<SystemGreeks>();
	private String neutralInstrument = "";
	private double totalMTM;
	private double todayMTM;
	private double todayExpenses;

	/**
	 * Adds (or replaces) the item of the symbol, built from its reference data.
	 */
	public WatchlistItem addWatchlistItem(String symbol, IRefDataManager refDataManager, double yesterdayClosing) {
		WatchlistItem watchlistItem = StrategyUtil.addWatchlistItem(symbol, refDataManager, yesterdayClosing);
		watchlistItems.put(symbol, watchlistItem);
		return watchlistItem;
	}

	/**
	 * @return the item of the symbol, null when absent
	 */
	public WatchlistItem getWatchlistItem(String symbol) {
		return symbol == null ? null : watchlistItems.get(symbol);
	}

	/**
	 * A live view: removing through its iterator removes the item.
	 */
	public Collection<WatchlistItem> getWatchlistItems() {
		return watchlistItems.values();
	}

	public void addSystemGreeks(SystemGreeks greeks) {
		systemGreeks.add(greeks);
	}

	public List<SystemGreeks> getSystemGreeks() {
		return systemGreeks;
	}

	public String getNeutralInstrument() {
		return neutralInstrument;
	}

	public void setNeutralInstrument(String neutralInstrument) {
		this.neutralInstrument = neutralInstrument;
	}

	public double getTotalMTM() {
		return totalMTM;
	}

	public void setTotalMTM(double totalMTM) {
		this.totalMTM = totalMTM;
	}

	public double getTodayMTM() {
		return todayMTM;
	}

	public void setTodayMTM(double todayMTM) {
		this.todayMTM = todayMTM;
	}

	public double getTodayExpenses() {
		return todayExpenses;
	}

	public void setTodayExpenses(double todayExpenses) {
		this.todayExpenses = todayExpenses;
	}
}
