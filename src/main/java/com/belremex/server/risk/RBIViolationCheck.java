/*
 * Blocks allocations for symbols that reference data marks as banned. Order instructions always
 * pass, and no limits are configured, so init, reset and updateRiskProperties do nothing.
 */
package com.belremex.server.risk;

import com.belremex.common.business.Execution;
import com.belremex.common.business.RefDataField;
import com.belremex.common.staticdata.RefData;
import com.belremex.common.strategy.ExecutionInstruction;
import com.belremex.common.strategy.PriceAllocation;
import com.belremex.strategy.Strategy;
import com.belremex.strategy.risk.RiskCheck;

import java.util.Map;

public class RBIViolationCheck implements RiskCheck{

	public String rbiViolationMessage ="RBI check violated. Symbol is banned.";
		
	@Override
	public void init(Map<String, String> riskProperties) {
		
		
	}

	@Override
	public boolean checkRiskLimit(Strategy strategy, RefData refData,
			ExecutionInstruction executionInstruction) {
		return true;
	}

	@Override
	public boolean checkRiskLimit(Strategy strategy,RefData refData, PriceAllocation allocation) {
		
		// A banned symbol is neither logged nor pauses the strategy, unlike the value and quantity
		// checks. The caller only gets false and can read the violation message.
		boolean symbolBanned = refData.get(boolean.class, RefDataField.SYMBOL_BANNED.value());
		if(symbolBanned){
			return false;
		}
		return true;
	}

	@Override
	public void updateRiskProperties(Execution execution,Map<String, String> riskProperties) {
		
		
	}

	@Override
	public String getViolationMessage() {	
		return rbiViolationMessage;
	}

	@Override
	public void reset() {
		
		
	}
}
