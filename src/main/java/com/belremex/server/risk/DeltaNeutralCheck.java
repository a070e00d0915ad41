/*
 * Blocks new allocations and execution instructions while any system-level delta in the watchlist
 * has reached a configured ceiling. Both checkRiskLimit variants delegate to the same scan of the
 * watchlist manager's system greeks, so the manager must be set before checks run. The ceiling
 * starts at 1000, can be replaced by init from a properties map, and can be changed at runtime
 * through updateTotalDeltaLimit, which persists the new value before applying it.
 */
package com.belremex.server.risk;

import com.belremex.common.business.Execution;
import com.belremex.common.staticdata.RefData;
import com.belremex.common.strategy.ExecutionInstruction;
import com.belremex.common.strategy.PriceAllocation;
import com.belremex.common.watchlist.SystemGreeks;
import com.belremex.server.persistence.PersistenceManager;
import com.belremex.server.watchlist.WatchlistManager;
import com.belremex.strategy.Strategy;
import com.belremex.strategy.risk.RiskCheck;
import com.belremex.strategy.risk.RiskProperty;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeltaNeutralCheck implements RiskCheck {

	private static final Logger log = LoggerFactory
	.getLogger(DeltaNeutralCheck.class);
	
	private WatchlistManager watchlistManager;
	private PersistenceManager persistenceManager;
	/**
	 * Default ceiling, kept when init finds no "Total Delta Neutral Max Limit" key.
	 */
	private double totalDeltaLimit = 1000;
	public String totalDeltaLimitViolationMessage = "Total Delta Limit Check Violated. Contact Administrator to increase your limit.";

	public void init(Map<String, String> riskProperties) {
		if (riskProperties.containsKey("Total Delta Neutral Max Limit")) {
			totalDeltaLimit = Double.valueOf(riskProperties.get("Total Delta Neutral Max Limit"));
		}
	}

	public boolean checkRiskLimit(Strategy strategy, RefData refData, PriceAllocation allocation) {
		return checkTotalDeltaLimit();
	}

	public boolean checkRiskLimit(Strategy strategy, RefData refData, ExecutionInstruction executionInstruction) {
		return checkTotalDeltaLimit();
	}
	
	/**
	 * Stops at the first delta at or above the ceiling; with a limit of 1000, deltas 200 then 1000
	 * fail on the second. An empty greeks list passes, and because the comparison is signed, a
	 * negative delta of any size never trips it.
	 */
	private boolean checkTotalDeltaLimit() {
		boolean withinDeltaLimit = true;

		for (SystemGreeks systemGreeks : watchlistManager.getWatchlistData().getSystemGreeks()) {
			double delta = systemGreeks.getDeltaValue();
			if (delta >= totalDeltaLimit) {
				withinDeltaLimit = false;
				break;
			}
		}

		return withinDeltaLimit;
	}

	public void updateRiskProperties(Execution execution, Map<String, String> riskProperties) {
		
	}
	
	/**
	 * Writes the new ceiling to persistence first and changes the in-memory value only after that
	 * succeeds, so a failed lookup or update returns false and leaves the current ceiling in
	 * force. The value is stored as its string form, for example 1500.0 becomes "1500.0".
	 */
	public boolean updateTotalDeltaLimit(Double newTotalDeltaLimit) {
		try {
			RiskProperty riskProperty = persistenceManager.getRiskProperty("Total Delta Neutral Max Limit");
			riskProperty.setValue(newTotalDeltaLimit+"");
			riskProperty.setTimeStamp(new Date());
			persistenceManager.updateRiskProperty(riskProperty);
			totalDeltaLimit = newTotalDeltaLimit;
			return true;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	public String getViolationMessage() {
		return totalDeltaLimitViolationMessage;
	}

	public void reset() {
	}

	public WatchlistManager getWatchlistManager() {
		return watchlistManager;
	}

	public void setWatchlistManager(WatchlistManager watchlistManager) {
		this.watchlistManager = watchlistManager;
	}

	public PersistenceManager getPersistenceManager() {
		return persistenceManager;
	}

	public void setPersistenceManager(PersistenceManager persistenceManager) {
		this.persistenceManager = persistenceManager;
	}

	public double getTotalDeltaLimit() {
		return totalDeltaLimit;
	}

	/**
	 * Changes only the in-memory ceiling, without writing it to persistence.
	 */
	public void setTotalDeltaLimit(double totalDeltaLimit) {
		this.totalDeltaLimit = totalDeltaLimit;
	}

}
