/*
 * Serves risk figures and limit edits by reading from and delegating to the individual checks, the
 * watchlist and the algo risk manager, all of which must be injected through setters before use.
 * Getters reduce values to whole numbers: margin figures are scaled down by 100000, and totals and
 * limits are truncated to int. Limit updates go to the owning check, which persists before
 * changing its in-memory limit. The ratio limit has no check of its own, so this class persists it
 * and pushes it into the risk manager.
 */
package com.belremex.server.risk;

import com.belremex.common.watchlist.SystemGreeks;
import com.belremex.common.watchlist.WatchlistData;
import com.belremex.server.persistence.PersistenceManager;
import com.belremex.server.watchlist.WatchlistManager;
import com.belremex.strategy.risk.AlgoRiskManager;
import com.belremex.strategy.risk.RiskProperty;

import java.util.Date;

public class RiskStatusProvider implements IRiskStatusProvider{
	
	NetPositionCheck netPositionCheck;
	WatchlistManager watchlistManager;
	MTMRiskCheck mtmRiskCheck;
	OrderValueCheck orderValueCheck;
	QuantityCheck quantityCheck;
	AlgoRiskManager riskManager;
	PersistenceManager persistenceManager;
	DeltaNeutralCheck totalDeltaRiskCheck;
	
	@Override
	public int getCurrentMarginUsed(){
		// The cast binds before the division: 2,345,678.9 is truncated to 2,345,678, and integer
		// division by 100000 then yields 23.
		return (int)netPositionCheck.getTotalMarginUsed()/100000;
	}
	
	@Override
	public int getMarginLimit(){
		return (int)netPositionCheck.getNetPositionLimit()/100000;
	}

	@Override
	public int getTotalMTM(){
		// Truncates toward zero, so an MTM of -1234.9 is reported as -1234.
		return (int)watchlistManager.getWatchlistData().getTotalMTM();
	}

	public NetPositionCheck getNetPositionCheck() {
		return netPositionCheck;
	}

	public void setNetPositionCheck(NetPositionCheck netPositionCheck) {
		this.netPositionCheck = netPositionCheck;
	}

	public WatchlistManager getWatchlistManager() {
		return watchlistManager;
	}

	public void setWatchlistManager(WatchlistManager watchlistManager) {
		this.watchlistManager = watchlistManager;
	}

	@Override
	public int getTotalDelta() {
		double totalDelta = 0;
		// Sums every system Greek row and truncates once at the end, so deltas of 0.4 and 0.7 add
		// to 1.1 and report 1; an empty list reports 0.
		for( SystemGreeks systemGreeks: watchlistManager.getWatchlistData().getSystemGreeks()){
			totalDelta += systemGreeks.getDeltaValue();
		}
		return (int)totalDelta; 
	}

	@Override
	public double getTotalGamma() {
		// Gamma alone is returned unrounded, summed over every system Greek row in the same way.
		double totalGamma = 0;
		for( SystemGreeks systemGreeks: watchlistManager.getWatchlistData().getSystemGreeks()){
			totalGamma += systemGreeks.getGammaValue();
		}
		return totalGamma; 
	}

	@Override
	public int getTotalVega() {
		double totalVega = 0;
		for( SystemGreeks systemGreeks: watchlistManager.getWatchlistData().getSystemGreeks()){
			totalVega += systemGreeks.getVegaValue();
		}
		return (int)totalVega; 
	}

	@Override
	public int getTotalTheta() {
		double totalTheta = 0;
		for( SystemGreeks systemGreeks: watchlistManager.getWatchlistData().getSystemGreeks()){
			totalTheta += systemGreeks.getThetaValue();
		}
		return (int)totalTheta; 
	}
	@Override
	public boolean updateMarginLimit(Double netPositionLimit) {
		return netPositionCheck.updateNetPositionLimit(netPositionLimit);
	}

	@Override
	public boolean updateMTMLimit(Double mtmLimit) {
		return mtmRiskCheck.updateMTMLimit(mtmLimit);
	}

	public MTMRiskCheck getMtmRiskCheck() {
		return mtmRiskCheck;
	}

	public void setMtmRiskCheck(MTMRiskCheck mtmRiskCheck) {
		this.mtmRiskCheck = mtmRiskCheck;
	}

	@Override
	public int getMTMLimit() {
		return (int)mtmRiskCheck.getTotalMtmLimit();
	}

	public OrderValueCheck getOrderValueCheck() {
		return orderValueCheck;
	}

	public void setOrderValueCheck(OrderValueCheck orderValueCheck) {
		this.orderValueCheck = orderValueCheck;
	}

	@Override
	public boolean updateOrderValueLimit(Double ordervalueLimit) {
		return orderValueCheck.updateOrderValueLimit(ordervalueLimit);
	}

	@Override
	public int getOrdervalueLimit() {
		// Reports the check's default limit field, truncated to int.
		return (int)orderValueCheck.getDefaultOrderValueLimit();
	}

	public QuantityCheck getQuantityCheck() {
		return quantityCheck;
	}

	public void setQuantityCheck(QuantityCheck quantityCheck) {
		this.quantityCheck = quantityCheck;
	}

	@Override
	public boolean updateQuantityLimit(Double quantityLimit) {
		return quantityCheck.updateQuantityLimit(quantityLimit);
	}

	@Override
	public int getQuantityLimit() {
		return (int)quantityCheck.getDefaultQuantityCheckLimit();
	}

	@Override
	public WatchlistData getWatchlistData() {
		return watchlistManager.getWatchlistData();
	}

	@Override
	public int getRatioMaxLimit() {
		// The stored value is a string and must parse as a number; 12.7 is reported as 12.
		double ratioMaxLimit = Double.valueOf(riskManager.getRiskPropertyValue("Ratio Max Limit"));
		return (int)ratioMaxLimit;
	}

	@Override
	public boolean updateRatioMaxLimit(Double ratioMaxLimit) {
		// Persists first and then pushes the saved string into the risk manager, so the live value
		// changes only after a successful save. Any exception prints its trace and returns false.
		try {
			RiskProperty riskProperty = persistenceManager.getRiskProperty("Ratio Max Limit");
			riskProperty.setValue(ratioMaxLimit+"");
			riskProperty.setTimeStamp(new Date ());
			persistenceManager.updateRiskProperty(riskProperty);
			riskManager.updateRiskProperty("Ratio Max Limit", riskProperty.getValue());
		}catch(Exception exception) {
			exception.printStackTrace();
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

	public AlgoRiskManager getRiskManager() {
		return riskManager;
	}

	public void setRiskManager(AlgoRiskManager riskManager) {
		this.riskManager = riskManager;
	}

	@Override
	public int getTotalDeltaMaxLimit() {
		// Read from the delta check and truncated like the other limits.
		return (int)totalDeltaRiskCheck.getTotalDeltaLimit();
	}

	@Override
	public boolean updateTotalDeltaMaxLimit(Double totalDeltaMaxLimit) {
		return totalDeltaRiskCheck.updateTotalDeltaLimit(totalDeltaMaxLimit);
	}

	public DeltaNeutralCheck getTotalDeltaRiskCheck() {
		return totalDeltaRiskCheck;
	}

	public void setTotalDeltaRiskCheck(DeltaNeutralCheck totalDeltaRiskCheck) {
		this.totalDeltaRiskCheck = totalDeltaRiskCheck;
	}
	
	
	
}
