/*
 * Rejects work and pauses a strategy once the portfolio's total mark-to-market loss reaches a
 * limit. Both public checks read the current total MTM from the watchlist manager and pass it to a
 * shared private test, which logs the violation to the strategy and pauses it before rejecting.
 * The limit is a static field, so init, updateMTMLimit and setTotalMtmLimit on any instance change
 * it for every instance.
 */
package com.belremex.server.risk;

import com.belremex.common.business.Execution;
import com.belremex.common.staticdata.RefData;
import com.belremex.common.strategy.ExecutionInstruction;
import com.belremex.common.strategy.PriceAllocation;
import com.belremex.server.persistence.PersistenceManager;
import com.belremex.server.watchlist.WatchlistManager;
import com.belremex.strategy.Strategy;
import com.belremex.strategy.risk.RiskCheck;
import com.belremex.strategy.risk.RiskProperty;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MTMRiskCheck implements RiskCheck {

	private static final Logger log = LoggerFactory
	.getLogger(MTMRiskCheck.class);
	
	/**
	 * Default loss limit of 50000, shared by all instances and kept when init finds no "Total MTM
	 * Limit" key.
	 */
	public static double totalMtmLimit = 50000;
	private WatchlistManager watchlistManager;
	public String totalMtmLimitViolationMessage = "Total MTM Limit Check Violated. Contact Administrator to increase your limit.";

	private PersistenceManager persistenceManager;
	
	public void init(Map<String, String> riskProperties) {
		if (riskProperties.containsKey("Total MTM Limit")) {
			totalMtmLimit = Double.valueOf(riskProperties.get("Total MTM Limit"));
		}
	}

	public boolean checkRiskLimit(Strategy strategy, RefData refData, PriceAllocation allocation) {
		double currentTotalMTM = watchlistManager.getWatchlistData().getTotalMTM();
		return checkRiskLimit(currentTotalMTM, strategy);
	}

	public boolean checkRiskLimit(Strategy strategy, RefData refData, ExecutionInstruction executionInstruction) {
		double currentTotalMTM = watchlistManager.getWatchlistData().getTotalMTM();
		return checkRiskLimit(currentTotalMTM, strategy);
	}
	
	public void updateRiskProperties(Execution execution,Map<String, String> riskProperties) {
		
	}
	
	public String getViolationMessage() {
		return totalMtmLimitViolationMessage;
	}

	public void reset() {
	}

	/**
	 * Only losses count: with a limit of 50000, an MTM of -50000 fails because the test is
	 * at-or-above, -49999 passes, and a gain of any size passes. Each failing call logs to the
	 * strategy and pauses it again.
	 */
	private boolean checkRiskLimit(double currentTotalMTM, Strategy strategy) {
		if (currentTotalMTM < 0 && Math.abs(currentTotalMTM) >= totalMtmLimit) {
			strategy.logError(totalMtmLimitViolationMessage);
			strategy.pause();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Persists the new limit first and assigns the shared static only after the update succeeds;
	 * any failure returns false and leaves the limit unchanged.
	 */
	public boolean updateMTMLimit(Double newMTMLimit) {
		try {
			RiskProperty riskProperty = persistenceManager.getRiskProperty("Total MTM Limit");
			riskProperty.setValue(newMTMLimit+"");
			riskProperty.setTimeStamp(new Date());
			persistenceManager.updateRiskProperty(riskProperty);
			totalMtmLimit = newMTMLimit;
			return true;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	public double getTotalMtmLimit() {
		return totalMtmLimit;
	}

	/**
	 * Assigns the shared static without persisting it, so every instance sees the new limit.
	 */
	public void setTotalMtmLimit(double totalMtmLimit) {
		MTMRiskCheck.totalMtmLimit = totalMtmLimit;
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

}
