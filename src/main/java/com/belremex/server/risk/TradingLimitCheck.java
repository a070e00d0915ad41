/*
 * Caps a trader's cumulative buy and sell value. init loads both limits and the running totals
 * from the risk properties. checkRiskLimit tests a proposed allocation against its side's total
 * plus the allocation's own value. updateRiskProperties adds each execution's value to its side's
 * total, writes both totals back into the properties map and persists them. reset zeroes the
 * totals, and order instructions always pass.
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

import java.util.Map;

import org.jfree.util.Log;

public class TradingLimitCheck implements RiskCheck{
	
	protected double buyValueLimit;
	protected double sellValueLimit;
	/**
	 * Volatile so that the unsynchronized allocation check sees totals written under the lock by
	 * updateRiskProperties and reset.
	 */
	protected volatile double cummulativeBuyValue = 0 ;
	protected volatile double cummulativeSellValue = 0 ;	
	public String violationMessage = "Trading Limit Check Violated";
	private  PersistenceManager persistenceManager;

	@Override
	public boolean checkRiskLimit(Strategy strategy,RefData refData, PriceAllocation allocation) {
		
		double price = allocation.getPrice();
		double quantity =  allocation.getQty();
		double value = price * quantity;
		OrderSide side =allocation.getSide();
		// Example: with a buy limit of 1,000,000 and a buy total of 950,000, an allocation of 100
		// at 600 adds 60,000 to make 1,010,000 and fails. A limit left at 0 by init rejects any
		// positive value.
		if(side.isBuy() && ( cummulativeBuyValue + value) > buyValueLimit)
			return false;
		if(side.isSell() && (cummulativeSellValue + value) > sellValueLimit)
			return false;
		return true;
	}
	public boolean checkRiskLimit(Strategy strategy,RefData refData, ExecutionInstruction executionInstruction) {
		return true;
	}

	@Override
	public void init(Map<String, String> riskProperties) {
		if(riskProperties.containsKey("Trader Buy Value Limit"))
			buyValueLimit = Double.valueOf(riskProperties.get("Trader Buy Value Limit"));
		if(riskProperties.containsKey("Trader Sell Value Limit"))
			sellValueLimit = Double.valueOf(riskProperties.get("Trader Sell Value Limit"));
		if(riskProperties.containsKey("Current Buy Value"))
			cummulativeBuyValue = Double.valueOf(riskProperties.get("Current Buy Value"));
		if(riskProperties.containsKey("Current Sell Value"))
			cummulativeSellValue = Double.valueOf(riskProperties.get("Current Sell Value"));
	}
	
	@Override
	public String getViolationMessage() {
		return violationMessage;
	}
	
	@Override
	public synchronized void reset() {
		cummulativeBuyValue = 0d;
		cummulativeSellValue = 0d;
	}

	@Override
	public synchronized void updateRiskProperties(Execution execution, Map<String, String> riskProperties) {
		OrderSide side = execution.getSide();
		RiskProperty buyRiskProperty =null;
		RiskProperty sellRiskProperty =null;
		double value = execution.getPrice() * execution.getQuantity();
		if(side.isBuy())
			cummulativeBuyValue+=value;
		if(side.isSell())
			cummulativeSellValue+=value;
		// Written under the same keys init reads, so passing this map to init again restores the
		// totals.
		riskProperties.put("Current Buy Value", cummulativeBuyValue+"");
		riskProperties.put("Current Sell Value", cummulativeSellValue+"");
		
		// If persistence fails, the error is logged, and the in-memory totals and the map keep the
		// new values.
		try {
			buyRiskProperty = persistenceManager.getRiskProperty("Current Buy Value");
			buyRiskProperty.setValue(cummulativeBuyValue+"");
			persistenceManager.updateRiskProperty(buyRiskProperty);
			sellRiskProperty = persistenceManager.getRiskProperty("Current Sell Value");
			sellRiskProperty.setValue(cummulativeSellValue+"");
			persistenceManager.updateRiskProperty(sellRiskProperty);
		}catch(Exception e) {
			Log.error(e.getMessage(),e);
		}
		
	}
	public PersistenceManager getPersistenceManager() {
		return persistenceManager;
	}
	public void setPersistenceManager(PersistenceManager persistenceManager) {
		this.persistenceManager = persistenceManager;
	}
}
