/*
 * Turns an add-dummy-position request into a stored execution. It parses price and quantity from
 * their text, maps the side, checks that the quantity is a whole number of lots, and builds an
 * execution that uses one generated id in all four id slots. It returns the persistence outcome,
 * or false when validation fails.
 */
package com.belremex.server.watchlist;

import com.belremex.common.business.Execution;
import com.belremex.common.event.strategy.AddDummyPositionRequestEvent;
import com.belremex.common.staticdata.IRefDataManager;
import com.belremex.common.staticdata.RefData;
import com.belremex.common.type.OrderSide;
import com.belremex.common.util.IdGenerator;
import com.belremex.server.persistence.PersistenceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistDummyPosition {
	private static final Logger log = LoggerFactory
			.getLogger(PersistDummyPosition.class);
	
	private PersistenceManager persistenceManager = null;
	
	private WatchlistManager watchlistManager;
	
	public boolean persistDummyExecution(AddDummyPositionRequestEvent event, IRefDataManager refDataManager){
		log.info("Going to persist execution");
		// Non-numeric price or quantity text makes parseDouble throw before any validation runs.
		Double price = Double.parseDouble(event.getPrice());
		String symbol = event.getSymbol();
		Double quantity =Double.parseDouble(event.getQuantity());
		String buySellValue = event.getSide();
	
		// The match is exact and case-sensitive, so any text other than "Buy" or "Sell" yields a
		// null side.
		OrderSide side =getSide(buySellValue);
        // A generated id of 1234 becomes "1234D".
        String id=IdGenerator.getInstance().getNextID()+"D";
		boolean status=validateQty(refDataManager,symbol,quantity);
		if(status){
		Execution execution=new Execution(symbol,side, quantity, price, id, id, id, id);
		boolean persistencStatus=persistenceManager.persistExecution(execution);		
		if(persistencStatus)
		{
			log.info("Dummy Position Persisted Successfully");
			log.info("Dummy Position:: symbol:"+symbol+", price:"+price+", quantity:"+quantity+", buySellValue:"+buySellValue);
			// The watchlist sees the execution only after it has been stored successfully.
			watchlistManager.processExecution(execution);
		} else
			log.error("Error persisting dummy position");
		
		return persistencStatus;
		}
		else
		{
			log.error("Validation Unsuccessfull");
			return false;
		}
	}

	private OrderSide getSide(String buySellValue) {
		OrderSide side=null;
        if(OrderSide.Buy.name().equals(buySellValue)){
        	side=OrderSide.Buy;
        } else if(OrderSide.Sell.name().equals(buySellValue)){
        	side=OrderSide.Sell;
        }
		return side;
	}

	private boolean validateQty(IRefDataManager refDataManager, String symbol,double qty){
		boolean status=false;
		RefData  refData=refDataManager.getRefData(symbol);
		int lotSize=refData.getLotSize();
		// So 150 with lot 75 passes, 100 fails with 25, and 75.5 fails with 0.5.
		double mod=qty % lotSize;
		if(mod==0){
			status=true;		
		}
		
		return status;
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
	
}
