/*
 * Declares what a risk status view reads and changes: current margin, MTM and greek totals, the
 * watchlist data, and each configurable limit. The update methods take a Double and report a
 * boolean result.
 */
package com.belremex.server.risk;

import com.belremex.common.watchlist.WatchlistData;

public interface IRiskStatusProvider {
	
	public int getCurrentMarginUsed();
	public int getMarginLimit();
	
	public int getTotalMTM();
	
	public int getTotalDelta();
	/**
	 * Gamma is the one total returned as a double; the other totals and limits are whole numbers.
	 */
	public double getTotalGamma();
	public int getTotalVega();
	public int getTotalTheta();

	public boolean updateMarginLimit(Double marginLimit);
	public boolean updateMTMLimit(Double mtmLimit);
	
	public int getMTMLimit();
	
	public boolean updateOrderValueLimit(Double orderValueLimit);
	public int getOrdervalueLimit();
	
	boolean updateQuantityLimit(Double quantityLimit);
	public int getQuantityLimit();
	
	public WatchlistData getWatchlistData();
	
	public int getRatioMaxLimit();
	public boolean updateRatioMaxLimit(Double ratioMaxLimit);
	public int getTotalDeltaMaxLimit();
	public boolean updateTotalDeltaMaxLimit(Double deltaMaxLimit);
}
