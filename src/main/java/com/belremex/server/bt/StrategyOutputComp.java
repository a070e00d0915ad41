package com.belremex.server.bt;

import java.util.Comparator;

public class StrategyOutputComp implements Comparator<StrategyOutput> {

	/**
	 * Sorts highest totalPnl first; e1 goes after e2 only when its total is smaller, and equal
	 * totals compare as 0.
	 */
	@Override
	public int compare(StrategyOutput e1, StrategyOutput e2) {
		if (e1.getTotalPnl() < e2.getTotalPnl()) {
			return 1;
		}
		return e1.getTotalPnl() > e2.getTotalPnl() ? -1 : 0;
	}

}
