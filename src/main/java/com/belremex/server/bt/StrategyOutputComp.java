package com.belremex.server.bt;

import java.util.Comparator;

public class StrategyOutputComp implements Comparator<StrategyOutput> {

	/**
	 * Sorts highest totalPnl first; e1 goes after e2 only when its total is smaller.
	 */
	@Override
	public int compare(StrategyOutput e1, StrategyOutput e2) {
		if (e1.getTotalPnl() < e2.getTotalPnl()) {
			return 1;
		}
		return -1;
	}

}
