/*
 * Rejects an order or allocation whose notional value, price times quantity, exceeds a limit. init
 * seeds the default limit from the risk properties map. Both RiskCheck entry points reduce their
 * input to symbol, price and quantity and call the shared four-argument check, which asks refData
 * for the limit and hands it that default. A breach logs to the strategy, pauses it and returns
 * false. updateOrderValueLimit needs the persistence manager set first; it saves the new limit and
 * only then changes the default.
 */
package com.belremex.server.risk;

import com.belremex.common.business.Execution;
import com.belremex.common.business.OrderField;
import com.belremex.common.staticdata.RefData;
import com.belremex.common.strategy.ExecutionInstruction;
import com.belremex.common.strategy.PriceAllocation;
import com.belremex.server.persistence.PersistenceManager;
import com.belremex.strategy.Strategy;
import com.belremex.strategy.risk.RiskCheck;
import com.belremex.strategy.risk.RiskProperty;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrderValueCheck implements RiskCheck{
	private static final Logger log = LoggerFactory.getLogger(OrderValueCheck.class);
	
	/**
	 * Default handed to refData.get; it stays 0.0 when init finds no "Order Value Limit" entry.
	 */
	protected double defaultOrderValueLimit;
	public String violationMessage = "Order Value Check Violated";
	private  PersistenceManager persistenceManager;
	
	@Override
	public void init(Map<String, String> riskProperties) {
		if(riskProperties.containsKey("Order Value Limit")){
			// Double.valueOf throws NumberFormatException on a non-numeric value, so init fails
			// instead of keeping the previous limit.
			defaultOrderValueLimit = Double.valueOf(riskProperties.get("Order Value Limit"));
		}		
	}

	@Override
	public boolean checkRiskLimit(Strategy strategy,RefData refData, ExecutionInstruction executionInstruction) {
		double price = executionInstruction.getOrder().getPrice();	
		double quantity = executionInstruction.getOrder().getQuantity();
		String symbol =  executionInstruction.getOrder().getSymbol();
		// When change fields are present, the quantity and price they carry replace the order's;
		// one they do not carry stays as the order has it.
		if(executionInstruction.getChangeFields()!=null){
			quantity = (Double) executionInstruction.getChangeFields().getOrDefault(OrderField.QUANTITY.value(), quantity);
			price = (Double) executionInstruction.getChangeFields().getOrDefault(OrderField.PRICE.value(), price);
		}
		return checkRiskLimit(strategy,refData, symbol,price,quantity);
	}

	@Override
	public boolean checkRiskLimit(Strategy strategy,RefData refData, PriceAllocation allocation) {
		double allocationPrice = allocation.getPrice();
		double allocationQty = allocation.getQty();
		return checkRiskLimit(strategy,refData,allocation.getSymbol(),allocationPrice,allocationQty);
	}
	
	public boolean checkRiskLimit(Strategy strategy,RefData refData,String symbol,double allocationPrice,double allocationQty){
		double orderValueLimit = refData.get(Double.valueOf(defaultOrderValueLimit),Double.TYPE,"Order Value Limit");
		// Example: price 250.5 and quantity 400 give 100,200, which breaches a limit of 100,000. A
		// value exactly equal to the limit passes because the test is strict.
		double allocationOrderValue  = allocationPrice * allocationQty;
		if(allocationOrderValue > orderValueLimit){
			strategy.logError("Order Value Check breached for instrument: "+symbol
					+", Limit:" + orderValueLimit
					+", Requested Value was:"+allocationOrderValue); 
			
			// A breach both pauses the strategy and returns false, so it affects the strategy as a
			// whole and not only this allocation.
			strategy.pause();
			return false;
		}
		return true;
	}
	
	
	@Override
	public String getViolationMessage() {
		return violationMessage;
	}

	@Override
	public void reset() {

	}
	
	@Override
	public void updateRiskProperties(Execution execution, Map<String, String> riskProperties) {
		
		
	}
	
	/**
	 * Persists first and then updates the field, so the in-memory limit changes only if the lookup
	 * and the save both succeed; any exception is logged and returns false. The value is stored in
	 * the Double's string form, so 50000000.0 becomes "5.0E7", which Double.valueOf in init reads
	 * back.
	 */
	public boolean updateOrderValueLimit(Double newOrderValueLimit) {
		try {
			RiskProperty riskProperty = persistenceManager.getRiskProperty("Order Value Limit");
			riskProperty.setValue(newOrderValueLimit+"");
			riskProperty.setTimeStamp(new Date ());
			persistenceManager.updateRiskProperty(riskProperty);
			defaultOrderValueLimit = newOrderValueLimit;
		}
		catch(Exception e) {
			log.error(e.getMessage(),e);
			return false;
		}
		return true;
		
	}

	public double getDefaultOrderValueLimit() {
		return defaultOrderValueLimit;
	}

	public void setDefaultOrderValueLimit(double defaultOrderValueLimit) {
		this.defaultOrderValueLimit = defaultOrderValueLimit;
	}

	public PersistenceManager getPersistenceManager() {
		return persistenceManager;
	}

	public void setPersistenceManager(PersistenceManager persistenceManager) {
		this.persistenceManager = persistenceManager;
	}

}
