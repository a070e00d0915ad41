package com.belremex.strategy.risk;

import com.belremex.common.business.Execution;
import com.belremex.common.staticdata.RefData;
import com.belremex.common.strategy.ExecutionInstruction;
import com.belremex.common.strategy.PriceAllocation;
import com.belremex.strategy.Strategy;

import java.util.Map;

/**
 * A pre-trade check. AlgoRiskManager configures it with the risk properties by name; the check
 * methods return true when the order or allocation may go.
 */
public interface RiskCheck {

	void init(Map<String, String> riskProperties);

	boolean checkRiskLimit(Strategy strategy, RefData refData, ExecutionInstruction executionInstruction);

	boolean checkRiskLimit(Strategy strategy, RefData refData, PriceAllocation allocation);

	/**
	 * Called with each execution, so checks that keep running totals can update them (and the map).
	 */
	void updateRiskProperties(Execution execution, Map<String, String> riskProperties);

	String getViolationMessage();

	void reset();
}
