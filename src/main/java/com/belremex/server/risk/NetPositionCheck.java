/*
 * Pre-trade risk check that rejects an order or price allocation, and pauses its strategy, when
 * the margin already used across all system greeks plus the margin and any positive premium the
 * new trade needs reaches the net position limit. Both interface overloads reduce to the
 * six-argument checkRiskLimit. Trades that only shrink an existing open position pass without the
 * margin test. The limit comes from the "Net Position Limit" property in init, can be changed at
 * runtime through updateNetPositionLimit, which persists it first, and reset sets it to zero.
 */
package com.belremex.server.risk;

import com.belremex.common.business.Execution;
import com.belremex.common.business.OrderField;
import com.belremex.common.business.RefDataField;
import com.belremex.common.staticdata.IRefDataManager;
import com.belremex.common.staticdata.RefData;
import com.belremex.common.strategy.ExecutionInstruction;
import com.belremex.common.strategy.PriceAllocation;
import com.belremex.common.type.OrderSide;
import com.belremex.common.watchlist.SystemGreeks;
import com.belremex.common.watchlist.WatchlistData;
import com.belremex.common.watchlist.WatchlistItem;
import com.belremex.common.watchlist.WatchlistListener;
import com.belremex.server.persistence.PersistenceManager;
import com.belremex.server.watchlist.WatchlistManager;
import com.belremex.strategy.Strategy;
import com.belremex.strategy.risk.RiskCheck;
import com.belremex.strategy.risk.RiskProperty;
import com.belremex.strategy.utils.StrategyUtil;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetPositionCheck implements RiskCheck,WatchlistListener {

    private static final Logger log = LoggerFactory.getLogger(NetPositionCheck.class);
    
    /**
     * Zero until init or updateNetPositionLimit sets it; at zero every trade that does not reduce
     * a position is rejected, since an absolute value is always at least zero.
     */
    double netPositionLimit = 0;
    /**
     * Overwritten by each check with the margin summed at that moment; getTotalMarginUsed
     * recomputes rather than reading this.
     */
    double totalMarginUsed = 0;
    
    protected Map<String, InstrumentData> instrumentDataMap = new ConcurrentHashMap<String, InstrumentData>();

    /**
     * Prefix of the error the strategy logs on rejection, followed by symbol, used margin,
     * requested margin and limit.
     */
    public String netPositionViolationMessage="Net Position Vs Available Margin Check Violated";
    
    private IRefDataManager refDataManager;
    
    private PersistenceManager persistenceManager;
    
    private WatchlistManager watchlistManager;
    
    private MarginCalculator marginCalculator;

    class InstrumentData {
        protected volatile double currentPosition = 0;
        protected volatile double instrumentMarginUsed=0;
        
        public double getInstrumentMarginUsed() {
            return instrumentMarginUsed;
        }
        
        public void setInstrumentMarginUsed(double instrumentMarginUsed) {
            this.instrumentMarginUsed = instrumentMarginUsed;
        }
        
        public double getCurrentPosition() {
            return currentPosition;
        }
        
        public void setCurrentPosition(double currentPosition) {
            this.currentPosition = currentPosition;
        }        
    }
    
    @Override
    public void init(Map<String, String> riskProperties) {
        // An absent key keeps the current limit; a value that is not a number makes Double.valueOf
        // throw.
        if (riskProperties.containsKey("Net Position Limit")) {
            netPositionLimit = Double.valueOf(riskProperties.get("Net Position Limit"));
        }
    }

    @Override
    public boolean checkRiskLimit(Strategy strategy, RefData refData, ExecutionInstruction executionInstruction) {
        OrderSide side = executionInstruction.getOrder().getSide();
        double price = executionInstruction.getOrder().getPrice();
        double quantity = executionInstruction.getOrder().getQuantity();
        String symbol = executionInstruction.getOrder().getSymbol();
        // On amendment the changed quantity and price replace the order values; one not changed
        // stays as the order has it.
        if (executionInstruction.getChangeFields() != null) {
            quantity = (Double) executionInstruction.getChangeFields().getOrDefault(OrderField.QUANTITY.value(), quantity);
            price = (Double) executionInstruction.getChangeFields().getOrDefault(OrderField.PRICE.value(), price);
        }
 
        return checkRiskLimit(strategy, refData, symbol, price, quantity, side);
    }
    
    @Override
    public boolean checkRiskLimit(Strategy strategy, RefData refData, PriceAllocation allocation) {
        double allocationPrice = allocation.getPrice();
        double allocationQty = allocation.getQty();
        OrderSide side = allocation.getSide();
        
        return checkRiskLimit(strategy, refData, allocation.getSymbol(), allocationPrice, allocationQty, side);
    }

    public boolean checkRiskLimit(Strategy strategy, RefData refData, String symbol,double allocationPrice,
        double allocationQty,OrderSide side) {
        
        
        // Ten percent is used when the instrument's reference data has no margin percent.
        double marginPercent = refData.get(0.10, double.class, RefDataField.MARGIN_PERCENT.value());  
    // Check if the instrument exits
    WatchlistItem watchlistItem = watchlistManager.getWatchlistData().getWatchlistItem(
        symbol);
   
    if (watchlistItem != null) {
        //If quantity is getting reduced,don't validate the risk limit
        double currentPosition = watchlistItem.getOpenPos();
        // Uses the open position: long 100 and selling 60 passes at once, while selling 150 would
        // flip the position and goes on to the margin test, as does any buy while long.
        if ((currentPosition > 0 && side.isSell() && allocationQty <= Math.abs(currentPosition))
            || (currentPosition < 0 && side.isBuy() && allocationQty <= Math.abs(currentPosition))) {
            return true;
        }
    }
        
       //Calculate total Margin used by all positions 
       double tmpTotalMarginUsed=0;
       // Sums the current margin of every system greeks entry as the margin already in use.
       for(SystemGreeks systemGreeks:watchlistManager.getWatchlistData().getSystemGreeks()) {
           tmpTotalMarginUsed+=systemGreeks.getCurrentMargin();
       }
       totalMarginUsed=tmpTotalMarginUsed;
       
       // An instrument off the watchlist takes the underlying that the watchlist would give it; an
       // underlying off the watchlist adds no close to the margin.
       String underlyingSymbol=null;
       try {
           underlyingSymbol=watchlistItem!=null?watchlistItem.getUnderlyingSymbol():StrategyUtil.getUnderlyingSymbol(refDataManager, symbol);
       } catch (Exception exp) {
           // On failure the error is logged and the lookup below runs with a null underlying
           // symbol.
           log.error(exp.getMessage(), exp);
       }
       WatchlistItem underlyingItem=watchlistManager.getWatchlistData().getWatchlistItem(underlyingSymbol);
       double yesterdayCP=underlyingItem!=null?underlyingItem.getYesterdayCP():0;
       
       double newMarginRequested=marginCalculator.getMarginUsed(allocationPrice, allocationQty, marginPercent, refData, side,yesterdayCP);
       
       double newPremiumRequested=marginCalculator.getPremiumUsed(allocationPrice, allocationQty, refData, side);
       // A zero or negative premium leaves the margin request as it is.
       if(newPremiumRequested>0) {
           newMarginRequested+=newPremiumRequested;
       }
       
       //Pause the strategy and reject when the new total margin reaches the allowed Net Position limit
       if( Math.abs(totalMarginUsed+newMarginRequested) >= netPositionLimit) {
           strategy.logError(netPositionViolationMessage+", Instrument: "+symbol +", Total Margin Already Used:"+totalMarginUsed+", New Margin Requested:"+newMarginRequested+", Net Position Limit:"+netPositionLimit);
           strategy.pause();
           return false;
       }
       
       return true;
    }
    
    @Override
    public synchronized void updateRiskProperties(Execution execution, Map<String, String> riskProperties) {
        
    }

    @Override
    public String getViolationMessage() {
        return netPositionViolationMessage;
    }

    @Override
    public void reset() {
        // Until init or updateNetPositionLimit runs again, every trade that does not reduce a
        // position is rejected.
        netPositionLimit = 0;
    }   

    public IRefDataManager getRefDataManager() {
        return refDataManager;
    }

    public void setRefDataManager(IRefDataManager refDataManager) {
        this.refDataManager = refDataManager;
    }

    public PersistenceManager getPersistenceManager() {
        return persistenceManager;
    }

    public void setPersistenceManager(PersistenceManager persistenceManager) {
        this.persistenceManager = persistenceManager;
    }

    public WatchlistManager getWatchlistManager() {
        return watchlistManager;
    }

    public void setWatchlistManager(WatchlistManager watchlistManager) {
        this.watchlistManager = watchlistManager;
    }

    @Override
    public void consumeWatchlistData(WatchlistData watchlistData) {
      
    }
  

    /**
     * Persists the new limit with the current time before changing it in memory, so the running
     * value changes only when the store succeeded; any exception is logged, returns false and
     * leaves the limit as it was.
     */
    public boolean updateNetPositionLimit(double netPositionLimit) {
        try {
            RiskProperty riskProperty = persistenceManager.getRiskProperty("Net Position Limit");
            riskProperty.setValue((netPositionLimit + ""));
            riskProperty.setTimeStamp(new Date());
            persistenceManager.updateRiskProperty(riskProperty);
            
            this.netPositionLimit = netPositionLimit;
            
            return true;
        } catch (Exception exp) {
            log.error(exp.getMessage(), exp);
            return false;
        }
    }

    public double getNetPositionLimit() {
        return netPositionLimit;
    }

    /**
     * Recomputed from the live system greeks on each call, so it can differ from the figure stored
     * by the last check.
     */
    public double getTotalMarginUsed() {
        double tmpTotalMarginUsed=0;
        for(SystemGreeks systemGreeks:watchlistManager.getWatchlistData().getSystemGreeks()) {
            tmpTotalMarginUsed+=systemGreeks.getCurrentMargin();
        }
        return tmpTotalMarginUsed;
    }

    public MarginCalculator getMarginCalculator() {
        return marginCalculator;
    }

    public void setMarginCalculator(MarginCalculator marginCalculator) {
        this.marginCalculator = marginCalculator;
    }

}
