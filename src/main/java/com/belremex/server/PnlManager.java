/*
 * Saves each strategy's or instrument's "P/L" value through PersistenceManager under its id and
 * today's date. It answers a PnlRequestEvent with the stored values for a date range, keyed by
 * date and strategy id.
 */
package com.belremex.server;

import com.belremex.common.Clock;
import com.belremex.common.business.Instrument;
import com.belremex.common.business.MultiInstrumentStrategyData;
import com.belremex.common.business.OrderField;
import com.belremex.common.data.DataObject;
import com.belremex.common.event.system.PnlReplyEvent;
import com.belremex.common.event.system.PnlRequestEvent;
import com.belremex.common.util.TimeUtil;
import com.belremex.server.persistence.PersistenceManager;
import com.belremex.server.persistence.Pnl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PnlManager {
	
	private static final Logger log = LoggerFactory.getLogger(PnlManager.class);
	
	@Autowired
	PersistenceManager persistenceManager;
	
	public void init()
	{
		
	}
	
	/**
	 * The id is read from every object, but only MultiInstrumentStrategyData and Instrument
	 * objects are saved.
	 */
	public void injectStrategies(List<DataObject> list)
	{
		String strategyId = "";
		
		for(DataObject obj : list)
		{
			strategyId= obj.get(String.class, OrderField.ID.value());
			
			if(obj instanceof MultiInstrumentStrategyData || obj instanceof Instrument)
			{
				updatePnl(obj, strategyId);
			}
		}
	}

	private void updatePnl(DataObject obj, String strategyId) {
		
		double pnl = 0;
		Date pnlDate = null;
		
		try {
			
			// Objects without a "P/L" field are skipped. A value that is not a Double fails the
			// cast; that failure, like a persistence error, is only logged, so the loop goes on.
			if(obj.getFields().containsKey("P/L"))
			{
				pnl = ((Double)obj.getFields().get("P/L")).doubleValue();
				
				// The date is cut to the day, so repeat updates on one day are stored under the
				// same day.
				pnlDate = TimeUtil.getOnlyDate(Clock.getInstance().now());
				
				persistenceManager.updatePnl(pnl, strategyId, pnlDate);
				
				log.info("Pnl updated successfully for " + strategyId);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	public PnlReplyEvent processPnlRequestEvent(PnlRequestEvent event) {
		
		log.info("Received PnlRequestEvent ");
		
		boolean result =true;
		
		Map<String , Double> dateAndStrategiesToPnlMap = null;
		
		PnlReplyEvent reply = null;
		
		try {
			
			reply = new PnlReplyEvent(null, null);

			dateAndStrategiesToPnlMap = getPnlForDatesAndStrategies(persistenceManager.getPnl(event.getFromDate(),event.getToDate()));

			log.info("retrieved  pnl for dates dateAndStrategiesToPnlMap="+dateAndStrategiesToPnlMap);
			
			reply.setMessage("Request processed successfully");

		} catch (Exception e) {

			log.error(e.getMessage(), e);
			
			result = false;
			
			reply.setMessage("Request processing failed");
		}
		
		// On failure the map is null, the status false, and the message reports the failure.
		reply.setDateToPnlMap(dateAndStrategiesToPnlMap);
		
		reply.setStatus(result);
		
		return reply;
	}
	
	private Map<String , Double> getPnlForDatesAndStrategies(List<Pnl> list) throws Exception
	{
		try {
			
			Map<String , Double> dateAndStrategiesToPnlMap = new HashMap<String, Double>();
			
			String key="";
			
			for (Pnl pnl : list) 
			{
				// The key is the date's string form from TimeUtil.getOnlyDate, then "=", then the
				// strategy id. Two rows with the same day and strategy share a key, so the later
				// one in the list overwrites the earlier.
				key = TimeUtil.getOnlyDate(pnl.getDate())+"="+pnl.getStrategyId();
				
				dateAndStrategiesToPnlMap.put(key, pnl.getPnl());
			}
			
			return dateAndStrategiesToPnlMap;
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		}
	}
}
