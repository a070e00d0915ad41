/*
 * Rejects an order or allocation whose quantity exceeds a single-order limit. init seeds a default
 * from the "Single Order Quantity Limit" property. Both RiskCheck entry points reduce their input
 * to symbol and quantity and call one private check. That check asks refData for the limit with
 * the default, and on a breach it logs, pauses the strategy and returns false. updateQuantityLimit
 * needs the persistence manager set, and it changes the default only after the new value has been
 * saved.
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

public class QuantityCheck implements RiskCheck{
	private static final Logger log = LoggerFactory.getLogger(QuantityCheck.class);
	
	/**
	 * Default passed to refData.get; it stays 0.0 when init finds no limit entry.
	 */
	protected double defaultQuantityCheckLimit;
	public String violationMessage = "Quantity Check Violated";
	private  PersistenceManager persistenceManager;
	
	@Override
	public void init(Map<String, String> riskProperties) {
		if(riskProperties.containsKey("Single Order Quantity Limit")){
			defaultQuantityCheckLimit = Double.valueOf(riskProperties.get("Single Order Quantity Limit"));
		}		
	}

	@Override
	public boolean checkRiskLimit(Strategy strategy,RefData refData, ExecutionInstruction executionInstruction) {
		double quantity = executionInstruction.getOrder().getQuantity();		
		// When change fields are present, only the quantity is taken from them, if they carry one.
		if(executionInstruction.getChangeFields()!=null){
			quantity = (Double) executionInstruction.getChangeFields().getOrDefault(OrderField.QUANTITY.value(), quantity);
		}
		return checkRiskLimit(strategy,refData, executionInstruction.getOrder().getSymbol(),quantity);
	}

	@Override
	public boolean checkRiskLimit(Strategy strategy,RefData refData, PriceAllocation allocation) {
		double allocationQty = allocation.getQty();
		return checkRiskLimit(strategy,refData,allocation.getSymbol(),allocationQty);
	}
	
	private boolean checkRiskLimit(Strategy strategy,RefData refData,String symbol,double allocationQty){
		double qtyLimit = refData.get(Double.valueOf(defaultQuantityCheckLimit),Double.TYPE,"Single Order Quantity Limit");
		// The comparison is strict: with a limit of 500, a quantity of 500 passes, while 501
		// breaches. A breach logs the symbol, the limit and the requested quantity, then pauses
		// the strategy.
		if(allocationQty > qtyLimit){
			strategy.logError("Quantity Limit breached for instrument: "+symbol
					+", Limit:" + qtyLimit
					+", Requested Qty was:"+allocationQty); 
			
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
	 * Reads the stored property, sets its value and timestamp, saves it, and only then copies the
	 * value into the field. Any exception leaves the field unchanged and returns false.
	 */
	public boolean updateQuantityLimit(Double newQuantityLimit) {
		try {
			RiskProperty riskProperty = persistenceManager.getRiskProperty("Single Order Quantity Limit");
			riskProperty.setValue(newQuantityLimit+"");
			riskProperty.setTimeStamp(new Date ());
			persistenceManager.updateRiskProperty(riskProperty);
			defaultQuantityCheckLimit = newQuantityLimit;
		}
		catch(Exception e) {
			log.error(e.getMessage(),e);
			return false;
		}
		return true;
		
	}

	public PersistenceManager getPersistenceManager() {
		return persistenceManager;
	}

	public void setPersistenceManager(PersistenceManager persistenceManager) {
		this.persistenceManager = persistenceManager;
	}

	public double getDefaultQuantityCheckLimit() {
		return defaultQuantityCheckLimit;
	}

	public void setDefaultQuantityCheckLimit(double defaultQuantityCheckLimit) {
		this.defaultQuantityCheckLimit = defaultQuantityCheckLimit;
	}

}
