/*
 * Enforces a branch-wide cap on the total traded value per side for price allocations. For each
 * allocation it reads the current buy and sell values that every server has recorded through the
 * persistence manager, sums each side, and rejects the allocation if adding its price times
 * quantity would exceed that side's stored limit. Execution instructions always pass, and the
 * persistence manager must be set before any allocation is checked.
 */
package com.belremex.server.risk;

import com.belremex.common.business.Execution;
import com.belremex.common.staticdata.RefData;
import com.belremex.common.strategy.ExecutionInstruction;
import com.belremex.common.strategy.PriceAllocation;
import com.belremex.common.type.OrderSide;
import com.belremex.server.persistence.PersistenceManager;
import com.belremex.strategy.Strategy;
import com.belremex.strategy.risk.RiskCheck;
import com.belremex.strategy.risk.RiskProperty;

import java.util.List;
import java.util.Map;

import org.jfree.util.Log;

public class BranchCheck implements RiskCheck {
	
	private double branchBuyValueLimit;
	private double branchSellValueLimit;

	private PersistenceManager persistenceManager;

	/**
	 * Returned as is by getViolationMessage; it is not tailored to the side that failed.
	 */
	public String violationMessage = "Branch Value Check Violated";

	/**
	 * Sets a limit only when its key is present, so a missing key leaves that field unchanged (0
	 * if never set); a non-numeric value makes Double.valueOf throw NumberFormatException.
	 */
	public void init(Map<String, String> riskProperties) {
		if (riskProperties.containsKey("Branch Buy Value Limit")) {
			branchBuyValueLimit = Double.valueOf(riskProperties.get("Branch Buy Value Limit"));
		}
		if (riskProperties.containsKey("Branch Sell Value Limit")) {
			branchSellValueLimit = Double.valueOf(riskProperties.get("Branch Sell Value Limit"));
		}
	}

	/**
	 * Execution instructions are not value-checked here and always pass.
	 */
	public boolean checkRiskLimit(Strategy strategy, RefData refData, ExecutionInstruction executionInstruction) {
		return true;
	}

	public boolean checkRiskLimit(Strategy strategy, RefData refData, PriceAllocation allocation) {
		try {
			
			List<RiskProperty> currentBuyRiskProperties = persistenceManager.getRiskPropertyAcrossServers("Current Buy Value");
			List<RiskProperty> currentSellRiskProperties = persistenceManager.getRiskPropertyAcrossServers("Current Sell Value");
			
			// The limits are read again from persistence on every check and overwrite whatever
			// init set; a missing property or an unparsable value throws, and the catch below then
			// rejects the allocation.
			branchBuyValueLimit = Double.valueOf(persistenceManager.getRiskProperty("Branch Buy Value Limit").getValue());
			branchSellValueLimit = Double.valueOf(persistenceManager.getRiskProperty("Branch Sell Value Limit").getValue());
			
			double currentBuyValueAcrossServers = 0;
			
			// An empty list from persistence leaves the total at 0.
			for (RiskProperty riskProperty : currentBuyRiskProperties) {
				currentBuyValueAcrossServers += Double.valueOf(riskProperty.getValue());
			}
			
			double currentSellValueAcrossServers = 0;
			
			for (RiskProperty riskProperty : currentSellRiskProperties) {
				currentSellValueAcrossServers += Double.valueOf(riskProperty.getValue());
			}

			double price = allocation.getPrice();
			double quantity = allocation.getQty();
			// For example, price 100 and quantity 50 give a value of 5000; with 96000 already
			// bought across servers and a limit of 100000, 101000 exceeds the limit and the
			// allocation is rejected, while landing exactly on the limit passes because the test
			// is strictly greater-than.
			double value = price * quantity;
			OrderSide side = allocation.getSide();
			// A side that reports neither buy nor sell falls through both tests and passes.
			if (side.isBuy() && (currentBuyValueAcrossServers+value)  > branchBuyValueLimit) {
				return false;
			} else if (side.isSell() && (currentSellValueAcrossServers+value) > branchSellValueLimit) {
				return false;
			}
		} catch (Exception e) {
			Log.error(e.getMessage(), e);
			return false;
		}

		return true;
	}

	/**
	 * Executions do not change this check's state.
	 */
	@Override
	public void updateRiskProperties(Execution execution,
			Map<String, String> riskProperties) {
	}

	public String getViolationMessage() {
		return violationMessage;
	}

	public void reset() {
	}

	public PersistenceManager getPersistenceManager() {
		return persistenceManager;
	}

	public void setPersistenceManager(PersistenceManager persistenceManager) {
		this.persistenceManager = persistenceManager;
	}

}
