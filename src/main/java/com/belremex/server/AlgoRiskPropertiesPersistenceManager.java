package com.belremex.server;

import com.belremex.common.event.system.ClientRiskPropertiesRequestEvent;
import com.belremex.common.event.system.ClientRiskPropertiesRequestEventReply;
import com.belremex.common.event.system.ClientRiskPropertiesUpdateRequestEvent;
import com.belremex.common.event.system.ClientRiskPropertiesUpdateRequestEventReply;
import com.belremex.server.persistence.PersistenceManager;
import com.belremex.strategy.risk.AlgoRiskManager;
import com.belremex.strategy.risk.RiskProperty;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class handles the AlgoRiskProperties related events,
 * like ClientRiskPropertiesRequestEvent and ClientRiskPropertiesUpdateRequestEvent
 */
public class AlgoRiskPropertiesPersistenceManager {
	
private static Logger log = LoggerFactory.getLogger(AlgoRiskPropertiesPersistenceManager.class);
	
	@Autowired
	PersistenceManager persistenceManager;
	@Autowired
	AlgoRiskManager algoRiskManager;
		
	/**
	 * This method recovers the stored risk properties and lets the algoRiskManager build the reply
	 * @param event
	 * @return
	 * @throws Exception
	 */
	public ClientRiskPropertiesRequestEventReply processClientRiskPropertiesRequestEvent(ClientRiskPropertiesRequestEvent event) throws Exception {
		String userId = event.getUserId();
		
		log.info("Received ClientRiskPropertiesRequestEvent for user: " + userId);
		
		List<RiskProperty> riskProperties = persistenceManager.recoverRiskProperties();
		
		ClientRiskPropertiesRequestEventReply reply = algoRiskManager.processClientRiskPropertiesRequestEvent(event,riskProperties);
		
		return reply;
	}
	
	/**
	 * This method calls the method to update the risk properties
	 * @param event
	 * @return
	 * @throws Exception
	 */
	public ClientRiskPropertiesUpdateRequestEventReply processClientRiskPropertiesUpdateRequestEvent(ClientRiskPropertiesUpdateRequestEvent event) throws Exception {
	  
	  ClientRiskPropertiesUpdateRequestEventReply reply = new ClientRiskPropertiesUpdateRequestEventReply(null, null);
	  boolean result = false;
	  String userId = null;
	  String message = null;
	  Map<String,String> clientRiskPropertiesToBeModified = null;
	  
	  try {
		  
		  // get the Map of the risk properties to be modified
		  userId = event.getUserId();
		  log.info("Received ClientRiskPropertiesUpdateRequestEvent for user: " + userId);
		  clientRiskPropertiesToBeModified = event.getRiskPropertiesMap();

		  updateRiskProperties(clientRiskPropertiesToBeModified);
		  
		  result = true;
		  message = "Client Properties Update Request Successfull.";
	  }
	  catch (Exception e) {
	  	log.error(e.getMessage(), e);
	  	result = false;
	  	message = "Client Properties Update Request Failed.";
	  	
	  } finally {
	  	reply.setClientRiskPropertiesRequestSuccessfull(result);
	  	reply.setMessage(message);
	  }
	  
	  return reply;
	}
	
	/**
	 * This method is used to update the Risk Properties in the database.
	 * @param modifiedProps
	 * @return true is the update is successful
	 * @throws Exception 
	 */
	public boolean updateRiskProperties(Map<String,String> modifiedProps) throws Exception
	{
		boolean result = true;
		List<RiskProperty> list;
		
		try
		{
			list = persistenceManager.updateRiskProperties(modifiedProps);
			
			
			// apply an updated Branch Buy Value Limit / Sell Value Limit to the same property on all servers
			
			if(modifiedProps.containsKey("Branch Buy Value Limit"))
			{
				double newBranchBuyValueLimit =  Double.valueOf(modifiedProps.get("Branch Buy Value Limit"));
				List<RiskProperty> branchBuyRiskProperties  = persistenceManager.getRiskPropertyAcrossServers("Branch Buy Value Limit");
				for(RiskProperty riskProperty:branchBuyRiskProperties)
				{
					riskProperty.setValue(String.valueOf(newBranchBuyValueLimit));
					persistenceManager.updateRiskProperty(riskProperty);
				}
			}
			
			if(modifiedProps.containsKey("Branch Sell Value Limit"))
			{
				double newBranchSellValueLimit = Double.valueOf(modifiedProps.get("Branch Sell Value Limit"));
				List<RiskProperty> branchSellRiskProperties  = persistenceManager.getRiskPropertyAcrossServers("Branch Sell Value Limit");
				for(RiskProperty riskProperty:branchSellRiskProperties)
				{
					riskProperty.setValue(String.valueOf(newBranchSellValueLimit));
					persistenceManager.updateRiskProperty(riskProperty);
				}
			}
		}
		catch(Exception e)
		{
			log.error(e.getMessage(),e);
			result = false;
			throw e;
		}
		
		
		if(null != list && list.size() > 0)
		{
			algoRiskManager.injectRiskProperties(list);
		}
		
		return result;
	}
}
