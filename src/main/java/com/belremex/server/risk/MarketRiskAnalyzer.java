/*
 * Works out what-if profit and loss for the positions on one selected future by copying them out
 * of the watchlist into a single MarketRiskData, repricing the copies at hypothetical underlying
 * prices and summing their total MTM. processMarketRiskRequestEvent must run first, because it
 * picks the future into currentSystemGreeks and every later recalculation dereferences it. Adding
 * or deleting a hypothetical position then reuses the stored date, index price and IV shift and
 * recomputes the same object. Each scenario reprices the same copies in place, so what they hold
 * afterwards depends on the last step run.
 */
package com.belremex.server.risk;

import com.belremex.common.Clock;
import com.belremex.common.business.RefDataField;
import com.belremex.common.event.risk.MarketRiskData;
import com.belremex.common.event.risk.MarketRiskRequestEvent;
import com.belremex.common.event.system.AddPositionRequestEvent;
import com.belremex.common.staticdata.IRefDataManager;
import com.belremex.common.util.TimeUtil;
import com.belremex.common.watchlist.SystemGreeks;
import com.belremex.common.watchlist.WatchlistItem;
import com.belremex.server.risk.exception.WatchlistItemNotFoundException;
import com.belremex.server.watchlist.WatchlistManager;
import com.belremex.strategy.utils.DMAHelper;
import com.belremex.strategy.utils.StrategyUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MarketRiskAnalyzer {
   
    /**
     * Source of the live watchlist items and system greeks; every calculation reads through it, so
     * it must be set before any event is processed.
     */
    protected WatchlistManager watchlistManager;
   
    /**
     * The one result object every process method mutates and returns, so a caller holding an
     * earlier return sees later recalculations too.
     */
    protected MarketRiskData marketRiskData= new MarketRiskData();
    
    /**
     * Supplies yesterday's closing, the next working day and the pricing context handed to
     * StrategyUtil.
     */
    DMAHelper dmaHelper;

    protected IRefDataManager refDataManager;

    /**
     * Date part is compared with today's in calculateCurrentAndFutureMTM to choose between
     * restoring live prices and repricing at selectedIndexPrice.
     */
    private Date selectedDate;
    /**
     * Underlying price for the selected-date step; a zero from an event is replaced by the LTP of
     * the selected future.
     */
    private double selectedIndexPrice;
    
    /**
     * Stays null until processMarketRiskRequestEvent selects it; until then init copies no
     * positions, and every recalculation dereferences it.
     */
    SystemGreeks currentSystemGreeks=null;
    /**
     * Kept across requests, so a request without a future reuses the previous choice, and only the
     * very first falls back to the first system greeks entry.
     */
    String currentFuture=null;

    public void init() {
    
        //When starting copy records from watchlist Manager to Market Risk Data Map. Then
        //apply the changes
        copyPositionsFromWatchlistManager();
    }

    /**
     * Takes only positions on the selected underlying with a nonzero total MTM, keyed by symbol,
     * so repeated calls replace the copies rather than add to them. Hypothetical positions then
     * get the live IV shifted by ivChange. Every hypothetical symbol must still be in the
     * watchlist.
     */
    private void copyPositionsFromWatchlistManager() {
       
        for(WatchlistItem watchlistItem:watchlistManager.getWatchlistData().getWatchlistItems()) {
            if(Math.abs(watchlistItem.getTotalMTM())>0.0 && currentSystemGreeks!=null
                    && watchlistItem.getUnderlyingSymbol().equals(currentSystemGreeks.getSymbol())) {
                WatchlistItem newItem=addPosition(watchlistItem);
                marketRiskData.getExistingPositions().put(newItem.getSymbol(), newItem);
            }
        }
        
        // The IV is taken from the live item each call, so the shift is not compounded: live IV 20
        // with ivChange 2 gives 22 on every call, not 24 on the second.
        for(WatchlistItem newWatchlistItem:marketRiskData.getNewPositions().values()) {
            WatchlistItem existingWatchlistItem=watchlistManager.getWatchlistData().getWatchlistItem(newWatchlistItem.getSymbol());
            newWatchlistItem.setIv(existingWatchlistItem.getIv()+marketRiskData.getIvChange());
        }
    }

    /**
     * Rebuilds a copy of every live system greeks entry (symbols, LTP, expiry) into marketRiskData
     * and lets StrategyUtil fill the greeks of the copy whose symbol matches the selected future
     * from both position sets.
     */
    private void calculateGreeks() {
        
        //Copy the current market greeks based on underlying symbol Instrument in watchListData
        SystemGreeks newCurrentSystemGreeks=null;
        for(SystemGreeks systemGreeks:watchlistManager.getWatchlistData().getSystemGreeks()) {
            SystemGreeks newSystemGreeks=new SystemGreeks();
            newSystemGreeks.setOrderSymbol(systemGreeks.getOrderSymbol());
            newSystemGreeks.setSymbol(systemGreeks.getSymbol());
            newSystemGreeks.setLTP(systemGreeks.getLTP());
            newSystemGreeks.setExpiry(systemGreeks.getExpiry());
            marketRiskData.addSystemGreeks(newSystemGreeks);
            // Needs the future selected by processMarketRiskRequestEvent; if no live entry matches
            // it, the copy passed on below stays null.
            if(systemGreeks.getSymbol().equals(currentSystemGreeks.getSymbol()))
                newCurrentSystemGreeks=newSystemGreeks;
        }
        
        // The copy of the selected future takes the positions' greeks; the live one stays as it is.
       StrategyUtil.updateGreeks(newCurrentSystemGreeks,
                    watchlistManager.getWatchlistData(),
                    marketRiskData.getExistingPositions().values(), 
                    marketRiskData.getNewPositions().values());        
    }

    /**
     * Builds a detached copy of a live position so scenario repricing never writes prices onto the
     * live watchlist item; the IV carries the current ivChange shift.
     */
    private WatchlistItem addPosition(WatchlistItem existingWatchlistItem) {
        
        WatchlistItem newItem=new WatchlistItem(existingWatchlistItem.getSymbol());
        newItem.setStrikePrice(existingWatchlistItem.getStrikePrice());
        newItem.setOptionType(existingWatchlistItem.getOptionType());
        
        newItem.setOpenPos(existingWatchlistItem.getOpenPos());
        newItem.setBFQty(existingWatchlistItem.getBFQty());
        newItem.setBFPnl(existingWatchlistItem.getBFPnl());
        newItem.setBFPrice(existingWatchlistItem.getBFPrice());
        newItem.setTodayAvgPrice(existingWatchlistItem.getTodayAvgPrice());
        newItem.setNetPos(existingWatchlistItem.getNetPos());
        newItem.setTodayPnl(existingWatchlistItem.getTodayPnl());
        
        newItem.setUnderlyingSymbol(existingWatchlistItem.getUnderlyingSymbol());
        
        newItem.setTotalMTM(existingWatchlistItem.getTotalMTM());
        newItem.setLTP(existingWatchlistItem.getLTP());
        
        newItem.setTodayExpense(existingWatchlistItem.getTodayExpense());
        
        newItem.setExpiry(existingWatchlistItem.getExpiry());
        newItem.setIv(existingWatchlistItem.getIv()+marketRiskData.getIvChange());
               
        return newItem;
    }

    /**
     * Order matters: select the future, drop old copies, set the IV shift, copy positions, store
     * the date and price scenarios, apply requested quantities to hypothetical positions, then
     * compute. The event's future wins, otherwise the one chosen earlier is kept.
     */
    public MarketRiskData processMarketRiskRequestEvent(MarketRiskRequestEvent event) {
        if(event.getCurrentFuture()!=null) {
            currentFuture=event.getCurrentFuture();
        }
        else if(currentFuture==null)
            currentFuture=watchlistManager.getWatchlistData().getSystemGreeks().get(0).getSymbol();
        
        // If no entry matches currentFuture, currentSystemGreeks keeps whatever entry an earlier
        // request selected.
        for(SystemGreeks systemGreeks:watchlistManager.getWatchlistData().getSystemGreeks()) {
            if(currentFuture.equals(systemGreeks.getSymbol())) {
                currentSystemGreeks=systemGreeks;
                break;
            }
        }
        
        // The copy only puts entries, so without this clear a position closed to zero MTM or one
        // on a previously selected future would linger.
        marketRiskData.getExistingPositions().clear();       
        // Set before the copy, which shifts the IVs by it.
        marketRiskData.setIvChange(event.getIvChange());
        copyPositionsFromWatchlistManager();
        
        this.selectedDate=event.getSelectedDate();
        this.selectedIndexPrice=event.getSelectedIndexPrice();
             
        // No break, so if several entries share the symbol the last one's LTP is used.
        if(this.selectedIndexPrice==0){
            for (SystemGreeks systemGreeks : watchlistManager.getWatchlistData().getSystemGreeks()) {
                if (currentFuture.equals(systemGreeks.getSymbol())) {
                    selectedIndexPrice=systemGreeks.getLTP();
                }
            }
        }
        
        //Update future price scenarios
        marketRiskData.setFutureNPrice(event.getFutureNPrice());
        // A zero scenario price is skipped by calculateCurrentAndFutureMTM.
        marketRiskData.setFuturePPrice(event.getFuturePPrice());
             
         
        // Runs before the computation so the MTM figures use the requested quantities.
        updateOpenPositionForNewPositions(event.getSymbolsOpenPositions());
         
         calculateCurrentAndFutureMTM();
         
        return marketRiskData;
    }

    /**
     * Overwrites open and net position of hypothetical positions already added, by symbol; e.g.
     * {A: 50, B: 10} with only A added sets A's open and net position to 50 and ignores B. A null
     * map leaves them unchanged.
     */
    private void updateOpenPositionForNewPositions(Map<String, Double> symbolsOpenPositions) {
       if(null==symbolsOpenPositions) {
           return;
       }
       
       Map<String, WatchlistItem> newPositions = marketRiskData.getNewPositions();
       
       for(String synbol: symbolsOpenPositions.keySet()) {
           if(newPositions.containsKey(synbol)) {
               newPositions.get(synbol).setOpenPos(symbolsOpenPositions.get(synbol));
               newPositions.get(synbol).setNetPos(symbolsOpenPositions.get(synbol));
           }
       } 
    }

    /**
     * Resolves the first reference-data match to a symbol, requires it on the watchlist, and
     * stores a hypothetical position priced from the live item: entry price and LTP are the live
     * LTP and IV is shifted by the current ivChange.
     */
    public MarketRiskData processAddPositionRequestEvent(AddPositionRequestEvent event) throws Exception{
        
        //Search for a WatchlistItem by search Parameters
        List<Map<String, Object>> instruments=refDataManager.searchReferenceData(event.getSearchParameters(), true);
        
        String symbol=(String) instruments.get(0).get(RefDataField.SYMBOL.value());
        
        WatchlistItem existingWatchlistItem=watchlistManager.getWatchlistData().getWatchlistItem(symbol);
        
        if(null==existingWatchlistItem)
            throw new WatchlistItemNotFoundException("There is no existing watchlist item for symbol="+symbol);
                
        WatchlistItem newWatchlistItem=StrategyUtil.addWatchlistItem(symbol, refDataManager, dmaHelper.getYesterdayClosing(symbol));
        
        newWatchlistItem.setTodayAvgPrice(existingWatchlistItem.getLTP());
        newWatchlistItem.setIv(existingWatchlistItem.getIv()+marketRiskData.getIvChange());
        newWatchlistItem.setLTP(existingWatchlistItem.getLTP());
        newWatchlistItem.setAsk(existingWatchlistItem.getAsk());
        newWatchlistItem.setBid(existingWatchlistItem.getBid());
        newWatchlistItem.setUnderlyingSymbol(existingWatchlistItem.getUnderlyingSymbol());
        
        // Keyed by symbol, so adding the same instrument again replaces the earlier hypothetical
        // position, including any quantity set on it.
        marketRiskData.getNewPositions().put(symbol,newWatchlistItem);
        
        this.selectedDate=event.getSelectedDate();
        // A price of 0 means none was given, so the LTP of the selected future is used.
        this.selectedIndexPrice=event.getSelectedIndexPrice()==0?currentSystemGreeks.getLTP():event.getSelectedIndexPrice();
        calculateCurrentAndFutureMTM();
        
        return marketRiskData;
    }

    /**
     * Removes the hypothetical position under that key; an unknown symbol removes nothing and the
     * figures are still recomputed.
     */
    public MarketRiskData deleteNewPositionEvent(String symbol) {
        // Remove the position from the newPositions map
        Iterator<Map.Entry<String, WatchlistItem>> itr=marketRiskData.getNewPositions().entrySet().iterator();
        while(itr.hasNext()){
            Map.Entry<String, WatchlistItem> entry=itr.next();
            if(entry.getKey().equals(symbol))
                itr.remove();
        }
        
        calculateCurrentAndFutureMTM();
        return marketRiskData;
    }

   /**
    * Reads current values from the live selected future, then prices four fixed moves; an LTP of
    * 18000 gives 17900, 17800, 18100 and 18200. Optional future prices follow, and the last steps
    * set the state the greeks are built from.
    */
   public void calculateCurrentAndFutureMTM() {
        
       
       //Start by calculating current Market reference Value
       double currentIndexPrice=currentSystemGreeks.getLTP();
       marketRiskData.setCurrentIndexPrice(currentIndexPrice);
       marketRiskData.setCurrentMTM(currentSystemGreeks.getMTM());
       
       //Calculate the MTM @ Index-100 point Move
       double indexN100Price=currentIndexPrice-100;
       double indexN100MTM=calculateMTMForMarketMovement(indexN100Price);
       marketRiskData.setIndexN100Price(indexN100Price);
       marketRiskData.setIndexN100MTM(indexN100MTM);
       
       //Calculate the MTM @ Index-200 point Move
       double indexN200Price=currentIndexPrice-200;
       double indexN200MTM=calculateMTMForMarketMovement(indexN200Price);
       marketRiskData.setIndexN200Price(indexN200Price);
       marketRiskData.setIndexN200MTM(indexN200MTM);
       
       //Calculate the MTM @ Index+100 point Move
       double indexP100Price=currentIndexPrice+100;
       double indexP100MTM=calculateMTMForMarketMovement(indexP100Price);
       marketRiskData.setIndexP100Price(indexP100Price);
       marketRiskData.setIndexP100MTM(indexP100MTM);
       
       //Calculate the MTM @ Index+200 point Move
       double indexP200Price=currentIndexPrice+200;
       double indexP200MTM=calculateMTMForMarketMovement(indexP200Price);
       marketRiskData.setIndexP200Price(indexP200Price);
       marketRiskData.setIndexP200MTM(indexP200MTM);
       
       //Calculate the MTM @ Future Move
       double futureNPrice = marketRiskData.getFutureNPrice();
       // When a scenario price is zero, the MTM stored for it by an earlier run stays in
       // marketRiskData.
       if (futureNPrice != 0.0) {
           double futureNMTM = calculateMTMForMarketMovement(futureNPrice);
           marketRiskData.setFutureNPrice(futureNPrice);
           marketRiskData.setFutureNMTM(futureNMTM);
       }

       double futurePPrice = marketRiskData.getFuturePPrice();
       if (futurePPrice != 0.0) {
           double futurePMTM = calculateMTMForMarketMovement(futurePPrice);
           marketRiskData.setFuturePPrice(futurePPrice);
           marketRiskData.setFuturePMTM(futurePMTM);
       }

       Date currentDate = Clock.getInstance().now();
       marketRiskData.setCurrentDate(currentDate);

       // The future date is always the next working day, whatever selectedDate holds.
       Date nextWorkingDay = dmaHelper.getNextWorkingDayFromToday(1);
       marketRiskData.setFutureDate(nextWorkingDay);

       double selectedIndexPrice = this.selectedIndexPrice;
       Date selectedDate = this.selectedDate;

       // For today, existing copies are rebuilt from the watchlist and hypothetical ones reset to
       // live LTP, so greeks use live prices. For another date the copies are repriced at
       // selectedIndexPrice; only that repricing matters here, and the returned total is not used.
       if (TimeUtil.getOnlyDate(selectedDate).equals(TimeUtil.getOnlyDate(currentDate))) {
           copyPositionsFromWatchlistManager();
           resetNewPositionPrices();
       } else {
           calculateMTMForMarketMovement(selectedIndexPrice);
       }

       // Greeks come last so they see the prices left by the branch above.
       calculateGreeks();
    }

   /**
    * Puts the live LTP back on each hypothetical position and zeroes its MTMs; bid and ask keep
    * the last scenario price. Every symbol must still be on the watchlist.
    */
   protected void resetNewPositionPrices() {

       for (WatchlistItem newWatchlistItem : marketRiskData.getNewPositions().values()) {
           String symbol = newWatchlistItem.getSymbol();

           // get Original Watchlist
           WatchlistItem originalWatchlistItem = watchlistManager.getWatchlistData().getWatchlistItem(symbol);
           newWatchlistItem.setLTP(originalWatchlistItem.getLTP());
           newWatchlistItem.setTodayMTM(0);
           newWatchlistItem.setTotalMTM(0);
       }
   }

     /**
      * Reprices every copy to the given underlying price, lets StrategyUtil update today and total
      * MTM on each, and sums the totals; copies at 1500 and -400 return 1100. The copies keep
      * these prices afterwards.
      */
     public double calculateMTMForMarketMovement(double newIndexPrice) {
         
         // Calculate new prices for existing and new positions based on the
         // newIndexPrice
         setNewPrices(newIndexPrice);

         // Now add MTM for the positions in marketRiskData.getExistingPositions()
         double newMTM = 0;
         
         // Calculate New MTM
         for (WatchlistItem existingWatchlistItem : marketRiskData.getExistingPositions().values()) {
            
             // Calculate Today s MTM
             StrategyUtil.updateTodayMTM(existingWatchlistItem);

             // Update Total MTM
             StrategyUtil.updateTotalMTM(existingWatchlistItem);

             // Add to new MTM
             newMTM += existingWatchlistItem.getTotalMTM();
         }

         // Calculate New MTM for the hypothetical positions
         for (WatchlistItem newWatchlistItem : marketRiskData.getNewPositions().values()) {
             StrategyUtil.updateTodayMTM(newWatchlistItem);
             
             // Update Total MTM
             StrategyUtil.updateTotalMTM(newWatchlistItem);
            
             // Add to new MTM
             newMTM += newWatchlistItem.getTotalMTM();
         }
        
         return newMTM;
    }

    /**
     * The position that is the selected future itself takes the index price directly; every other
     * one is priced by StrategyUtil from the index price and its IV turned from percent to a
     * fraction, 22 becoming 0.22. LTP, bid and ask all get that one price.
     */
    private void setNewPrices(double newIndexPrice) {
             
        //Calulcate for exisitng Positions
        for (WatchlistItem existingWatchlistItem : marketRiskData.getExistingPositions().values()) {

            //calculate new Price for Underlying Symbol
            double newPrice = 0;
            if (currentSystemGreeks.getSymbol().equals(existingWatchlistItem.getSymbol())) {
                newPrice=newIndexPrice;
            } else {
                newPrice = StrategyUtil.getNextBusinessDayPrice(dmaHelper, existingWatchlistItem ,newIndexPrice,existingWatchlistItem.getIv()/100);
            }
            existingWatchlistItem.setLTP(newPrice);
            existingWatchlistItem.setBid(newPrice);
            existingWatchlistItem.setAsk(newPrice);
        }
        
        //Calulcate new price using Symbol based
        for (WatchlistItem newWatchlistItem : marketRiskData.getNewPositions().values()) {
        
            double newPrice=0;
            if(currentSystemGreeks.getSymbol().equals(newWatchlistItem.getSymbol())) {
                newPrice=newIndexPrice;
            } else {
        //calculate new Price for Symbol
                newPrice = StrategyUtil.getNextBusinessDayPrice(dmaHelper, newWatchlistItem, newIndexPrice, newWatchlistItem.getIv()/100);
            }
            newWatchlistItem.setLTP(newPrice);
            newWatchlistItem.setBid(newPrice);
            newWatchlistItem.setAsk(newPrice);
        }        
    }

    public void addHypotheticalPosition() {
        
    }

    /**
     * Clears hypothetical positions without recomputing, so marketRiskData keeps the old figures
     * until the next calculation.
     */
    public void resetNewPositions() {
        marketRiskData.getNewPositions().clear();
    }

    public double getMTMAfterMarketMovement(double priceMovement) {
        double futureMTM=0;
        
        return futureMTM;
    }

    public WatchlistManager getWatchlistManager() {
        return watchlistManager;
    }

    public void setWatchlistManager(WatchlistManager watchlistManager) {
        this.watchlistManager = watchlistManager;
    }

    public DMAHelper getDmaHelper() {
        return dmaHelper;
    }

    public void setDmaHelper(DMAHelper dmaHelper) {
        this.dmaHelper = dmaHelper;
    }

    public IRefDataManager getRefDataManager() {
        return refDataManager;
    }

    public void setRefDataManager(IRefDataManager refDataManager) {
        this.refDataManager = refDataManager;
    }    
}
