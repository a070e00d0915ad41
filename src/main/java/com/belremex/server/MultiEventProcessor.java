/*
 * Receives request events from a remote event manager and answers them by calling a backing
 * manager, then sending the result back through the same event manager. An anonymous
 * AsyncEventProcessor holds the subscriptions and is given this object as its handler in init.
 * Each handler method is named process followed by the simple name of the event class it takes.
 * Seven handlers send a reply only when the delegate returns one. The position, execution-summary
 * and static-data handlers send a reply whether or not the work succeeded, and the login-related
 * handlers leave replying to the login manager.
 */
package com.belremex.server;

import com.belremex.common.IPlugin;
import com.belremex.common.business.RefDataField;
import com.belremex.common.event.IAsyncEventManager;
import com.belremex.common.event.IRemoteEventManager;
import com.belremex.common.event.risk.DeleteNewPositionEvent;
import com.belremex.common.event.risk.MarketRiskData;
import com.belremex.common.event.risk.MarketRiskRequestEvent;
import com.belremex.common.event.risk.MarketRiskResponseEvent;
import com.belremex.common.event.signal.ExecutionSummaryReplyEvent;
import com.belremex.common.event.signal.ExecutionSummaryRequestEvent;
import com.belremex.common.event.signal.StaticDataReplyEvent;
import com.belremex.common.event.signal.StaticDataRequestEvent;
import com.belremex.common.event.signal.WatchlistUpdateEvent;
import com.belremex.common.event.strategy.AddDummyPositionReplyEvent;
import com.belremex.common.event.strategy.AddDummyPositionRequestEvent;
import com.belremex.common.event.strategy.ExecutionSummary;
import com.belremex.common.event.system.AddPositionReplyEvent;
import com.belremex.common.event.system.AddPositionRequestEvent;
import com.belremex.common.event.system.AddUserRequestEvent;
import com.belremex.common.event.system.ClientRiskPropertiesRequestEvent;
import com.belremex.common.event.system.ClientRiskPropertiesRequestEventReply;
import com.belremex.common.event.system.ClientRiskPropertiesUpdateRequestEvent;
import com.belremex.common.event.system.ClientRiskPropertiesUpdateRequestEventReply;
import com.belremex.common.event.system.InstrumentRiskPropertiesReplyEvent;
import com.belremex.common.event.system.InstrumentRiskPropertiesRequestEvent;
import com.belremex.common.event.system.InstrumentRiskPropertiesUpdateReplyEvent;
import com.belremex.common.event.system.InstrumentRiskPropertiesUpdateRequestEvent;
import com.belremex.common.event.system.LoadRefDataReplyEvent;
import com.belremex.common.event.system.LoadRefDataRequestEvent;
import com.belremex.common.event.system.LoginRequestEvent;
import com.belremex.common.event.system.PasswordChangeRequestEvent;
import com.belremex.common.event.system.PnlReplyEvent;
import com.belremex.common.event.system.PnlRequestEvent;
import com.belremex.common.event.system.SearchInstrumentReplyEvent;
import com.belremex.common.event.system.SearchInstrumentRequestEvent;
import com.belremex.common.staticdata.RefData;
import com.belremex.common.watchlist.WatchlistListener;
import com.belremex.event.AsyncEventProcessor;
import com.belremex.server.risk.MarketRiskAnalyzer;
import com.belremex.server.risk.exception.WatchlistItemNotFoundException;
import com.belremex.server.watchlist.PersistDummyPosition;
import com.belremex.strategy.utils.ExecutionSummaryProvider;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MultiEventProcessor implements IPlugin {

	private static final Logger log = LoggerFactory.getLogger(MultiEventProcessor.class);

	/**
	 * These package-private collaborators are filled through the setters below and are used
	 * without null checks. Each one must be set before the first event that needs it arrives.
	 */
	DBReferenceDataManager refDataManager;
	AlgoRiskPropertiesPersistenceManager riskPersistenceManager;
	PnlManager pnlManager;
	MarketRiskAnalyzer marketRiskAnalyzer;
	ExecutionSummaryProvider executionSummaryProvider;
	/**
	 * Autowired, but setEventManager can replace it. The same instance receives subscriptions
	 * through the anonymous processor and carries every reply this class sends.
	 */
	@Autowired
	IRemoteEventManager eventManager;
	/**
	 * Read only by processWatchlistUpdateEvent, which loops over it directly. It must therefore be
	 * set before the first WatchlistUpdateEvent is handled.
	 */
	private List<WatchlistListener> watchlistConsumerList;

	/**
	 * Both start as null and are only assigned through their setters. The dummy-position handler
	 * and the three login-related handlers need them set first.
	 */
	private PersistDummyPosition persistDummyPosition = null;
	private LoginManager loginManager = null;
	/*
	 * Event processor subscribing to all handled events
	 */
	private AsyncEventProcessor eventProcessor = new AsyncEventProcessor() {
		public void subscribeToEvents() {
			MultiEventProcessor.log.info("subscring to events");
			subscribeToEvent(LoadRefDataRequestEvent.class, null);
			subscribeToEvent(ClientRiskPropertiesRequestEvent.class, null);
			subscribeToEvent(ClientRiskPropertiesUpdateRequestEvent.class, null);
			subscribeToEvent(InstrumentRiskPropertiesRequestEvent.class, null);
			subscribeToEvent(InstrumentRiskPropertiesUpdateRequestEvent.class, null);
			subscribeToEvent(PnlRequestEvent.class, null);
			subscribeToEvent(SearchInstrumentRequestEvent.class, null);
			subscribeToEvent(MarketRiskRequestEvent.class, null);
			subscribeToEvent(AddPositionRequestEvent.class, null);
			subscribeToEvent(DeleteNewPositionEvent.class, null);
			subscribeToEvent(ExecutionSummaryRequestEvent.class, null);
			subscribeToEvent(StaticDataRequestEvent.class,null);
			subscribeToEvent(AddDummyPositionRequestEvent.class,null);
			subscribeToEvent(LoginRequestEvent.class,null);
			subscribeToEvent(AddUserRequestEvent.class,null);
			subscribeToEvent(PasswordChangeRequestEvent.class,null);
			subscribeToEvent(WatchlistUpdateEvent.class,null);
		}

		// Reads the outer field on every call rather than caching it, so the processor sees
		// whatever manager is current at that moment.
		public IAsyncEventManager getEventManager() {
			return MultiEventProcessor.this.eventManager;
		}
	};

	/*
	 * Initializes MultiEventProcessor 
	 */
	public void init() throws Exception {
		// The handler is set before init is called on the processor. The thread is renamed only
		// when the processor reports one, since getThread may return null.
		eventProcessor.setHandler(this);
		eventProcessor.init();
		if (eventProcessor.getThread() != null) {
			eventProcessor.getThread().setName("MultiEventProcessor");
		}
	}

	public void uninit() {
		eventProcessor.uninit();
	}

	/*
	 * Process LoadRefDataRequestEvent of DBReferenceDataManager
	 */
	public void processLoadRefDataRequestEvent(final LoadRefDataRequestEvent event) throws Exception {
		log.info("Recieved LoadRefDataRequestEvent:" + event);
		
		// A null reply from the reference data manager means nothing is sent and nothing is
		// logged. The requester gets no answer in that case.
		LoadRefDataReplyEvent reply = refDataManager.processLoadRefDataRequestEvent(event);
		if (reply != null) {
			eventManager.sendRemoteEvent(reply);
			log.info("Published LoadRefDataReplyEvent:" + reply);
		}
	}

	/************************************* Client Risk Properties **************************************/
	
	/*
	 * Process ClientRiskPropertiesRequestEvent of AlgoRiskProperties
	 */
	public void processClientRiskPropertiesRequestEvent(final ClientRiskPropertiesRequestEvent event) throws Exception {
		log.info("Recieved ClientRiskPropertiesRequestEvent:" + event);
		
		// The same pattern as above: the reply is sent only when it is non-null, and any exception
		// from the delegate propagates out of the handler unsent.
		ClientRiskPropertiesRequestEventReply reply = riskPersistenceManager.processClientRiskPropertiesRequestEvent(event);
		if (reply != null) {
			eventManager.sendRemoteEvent(reply);
			log.info("Published ClientRiskPropertiesRequestEventReply:" + reply);
		}
	}
	
	/*
	 * Process ClientRiskPropertiesUpdateRequestEvent of AlgoRiskProperties
	 */
	public void processClientRiskPropertiesUpdateRequestEvent(final ClientRiskPropertiesUpdateRequestEvent event) throws Exception {
		log.info("Recieved ClientRiskPropertiesUpdateRequestEvent:" + event);
		
		// Updates go through the same risk persistence manager as reads. Only a non-null reply is
		// published.
		ClientRiskPropertiesUpdateRequestEventReply reply = riskPersistenceManager.processClientRiskPropertiesUpdateRequestEvent(event);
		if (reply != null) {
			eventManager.sendRemoteEvent(reply);
			log.info("Published ClientRiskPropertiesUpdateRequestEventReply:" + reply);
		}
	}
	
	/************************************* Instrument Risk Properties **************************************/
	
	/*
	 * Process processInstrumentRiskPropertiesRequestEvent of DBReferenceDataManager
	 */
	public void processInstrumentRiskPropertiesRequestEvent(final InstrumentRiskPropertiesRequestEvent event) throws Exception {
		log.info("Recieved InstrumentRiskPropertiesRequestEvent:" + event);
		
		// Instrument risk properties are served by the reference data manager, not by the risk
		// persistence manager used for client properties.
		InstrumentRiskPropertiesReplyEvent reply = refDataManager.processInstrumentRiskPropertiesRequestEvent(event);
		if (reply != null) {
			eventManager.sendRemoteEvent(reply);
			log.info("Published InstrumentRiskPropertiesReplyEvent:" + reply);
		}
	}

	/*
	 * Process InstrumentRiskPropertiesUpdateRequestEvent of DBReferenceDataManager
	 */
	public void processInstrumentRiskPropertiesUpdateRequestEvent(final InstrumentRiskPropertiesUpdateRequestEvent event) throws Exception {
		log.info("Recieved InstrumentRiskPropertiesUpdateRequestEvent:" + event);
		
		InstrumentRiskPropertiesUpdateReplyEvent reply = refDataManager.processInstrumentRiskPropertiesUpdateRequestEvent(event);
		if (reply != null) {
			eventManager.sendRemoteEvent(reply);
			log.info("Published InstrumentRiskPropertiesUpdateReplyEvent:" + reply);
		}
	}

	/*
	 * Process PnlRequestEvent of Pnl  Manager
	 */
	public void processPnlRequestEvent(final PnlRequestEvent event) throws Exception {
		log.info("Recieved PnlRequestEvent:" + event);
		// The pnl manager builds the whole reply. This class only forwards it when it is non-null.
		PnlReplyEvent reply = pnlManager.processPnlRequestEvent(event);
		if (reply != null) {
			eventManager.sendRemoteEvent(reply);
			log.info("Published PnlReplyEvent:" + reply);
		}
	}
	/*
	 * Process SearchInstrumentRequestEvent of DBReferenceDataManager
	 */
	public void processSearchInstrumentRequestEvent(final SearchInstrumentRequestEvent event) throws Exception {
		log.info("Recieved SearchInstrumentRequestEvent:" + event);
		
		SearchInstrumentReplyEvent reply = refDataManager.processSearchInstrumentRequestEvent(event);
		if (reply != null) {
			eventManager.sendRemoteEvent(reply);
			// Logs only reply.getMessage() rather than the whole reply, unlike the other handlers.
			log.info("SearchInstrumentReplyEvent:" + reply.getMessage());
		}
	}

	/*
	 * Process MarketRiskRequestEvent of  Market Risk Analyzer
	 */
	public void processMarketRiskRequestEvent(final MarketRiskRequestEvent event) throws Exception {
		log.info("Recieved MarketRiskRequestEvent:" + event);
		// There is no null check here: a response is always built and sent even if the analyzer
		// returns null data. An exception from the analyzer propagates and nothing is sent.
		MarketRiskData marketRiskData = marketRiskAnalyzer.processMarketRiskRequestEvent(event);
		MarketRiskResponseEvent reply = new MarketRiskResponseEvent(null,null,marketRiskData);
		eventManager.sendRemoteEvent(reply);
		log.info("Sent MarketRiskResponseEvent:" + reply);
		
	}

	/*
	 * Process AddPositionRequestEvent of  Market Risk Analyzer
	 */
	public void processAddPositionRequestEvent(final AddPositionRequestEvent event) throws Exception {
		log.info("Recieved AddPositionRequestEvent:" + event);
		AddPositionReplyEvent reply = null;
		// The reply is constructed first inside the try so the catch blocks can mark it, and the
		// finally block sends it on every path. For example, if the analyzer throws
		// WatchlistItemNotFoundException, the reply goes out with status false and error code 1.
		try {
			reply = new AddPositionReplyEvent(null, null);
			MarketRiskData marketRiskData = marketRiskAnalyzer.processAddPositionRequestEvent(event);
			reply.setMarketRiskData(marketRiskData);
			reply.setStatus(true);
		}
		catch (WatchlistItemNotFoundException e) {
			log.error("Error:" + e.getMessage(), e);
			reply.setStatus(false);
			reply.setErrorCode(1);
			
		}
		catch (Exception e) {
			log.error("Error:" + e.getMessage(), e);
			reply.setStatus(false);
		}
		finally {
			eventManager.sendRemoteEvent(reply);
			log.info("Sent AddPositionReplyEvent:" + reply);
		}
	}
	/*
	 * Process AddDummyPositionRequestEvent
	 */
	public void processAddDummyPositionRequestEvent(final AddDummyPositionRequestEvent event) throws Exception {
		log.info("Recieved AddDummyPositionRequestEvent:" + event);
		// The reply exists before the try, so the finally block always has something to send. The
		// status is whatever persistDummyExecution returns, or false if it throws.
		AddDummyPositionReplyEvent reply = new AddDummyPositionReplyEvent(null, null);
		try {
			// The reference data manager is passed in so the persister can use it during the
			// write. persistDummyPosition must be set, or this line throws and the reply carries
			// false.
			boolean status = persistDummyPosition.persistDummyExecution(event,refDataManager);
			reply.setStatus(status);
		}
		catch (Exception e) {
			log.error("Error:" + e.getMessage(), e);
			reply.setStatus(false);
		}
		finally {
			eventManager.sendRemoteEvent(reply);
			log.info("Sent AddDummyPositionReplyEvent:" + reply);
		}
	}


	/*
	 * Process DeleteNewPositionEvent of  Market Risk Analyzer
	 */
	public void processDeleteNewPositionEvent(final DeleteNewPositionEvent event) throws Exception {
		// On success the analyzer's updated risk data is sent as a MarketRiskResponseEvent, the
		// same type that processMarketRiskRequestEvent sends. On failure nothing is sent.
		MarketRiskResponseEvent reply = null;
		try{
			log.info("Recieved DeleteNewPositionEvent:" + event);
			MarketRiskData marketRiskData=marketRiskAnalyzer.deleteNewPositionEvent(event.getSymbol());
			reply = new MarketRiskResponseEvent(null,null,marketRiskData);
			eventManager.sendRemoteEvent(reply);
		}catch(Exception e){
			// The error is logged at info level and rethrown. Because of this, the "Sent" log
			// after the block runs only when the send succeeded.
			log.info("Error:" + e.getMessage(), e);
			throw e;
		}
		log.info("Sent MarketRiskResponseEvent:" + reply);
	}
	
	/*
	 * Process ExecutionSummaryRequestEvent of  ExecutionSummaryProvider
	 */
	public void processExecutionSummaryRequestEvent(final ExecutionSummaryRequestEvent event) {
		// If findAllExecutionSummary throws, the catch replaces the list with an empty ArrayList.
		// A null result is passed into the reply unchanged.
		List<ExecutionSummary> executionSummaryList = null;
		ExecutionSummaryReplyEvent reply = null;
		try {
			executionSummaryList = executionSummaryProvider.findAllExecutionSummary();
			reply = new ExecutionSummaryReplyEvent(null,null,executionSummaryList);
			
			log.info("Retrieved list=" + executionSummaryList);
		}
		catch (Exception e) {
			log.error("Error:" + e.getMessage(), e);
			executionSummaryList = new ArrayList<ExecutionSummary>();
			reply = new ExecutionSummaryReplyEvent(null,null,executionSummaryList);
		}
		// Runs even when the lookup failed, in which case the reply carries an empty list. Send
		// errors are only logged, so this handler never throws.
		try {
			eventManager.sendRemoteEvent(reply);
		}
		catch (Exception e) {
			log.error("Error:" + e.getMessage(), e);
		}
	}

	/*
	 * Process WatchlistUpdateEvent 
	 */
	public void processWatchlistUpdateEvent(final WatchlistUpdateEvent event) {
		// Each listener receives the same watchlist data object, in list order. A runtime
		// exception from one listener stops the loop, skips the listeners after it, and leaves the
		// method.
		for (WatchlistListener watchlistListener : watchlistConsumerList) {
			watchlistListener.consumeWatchlistData(event.getWatchlistData());
		}
	}
	
	/*
	 * Process StaticDataRequestEvent
	 */
	public void processStaticDataRequestEvent(final StaticDataRequestEvent event) {
		RefData refData = null;
		StaticDataReplyEvent reply = null;
		try {
			// The event key is used as the symbol for the reference data lookup.
			String symbol = event.getKey();
			refData = refDataManager.getRefData(symbol);
			// The reply carries a new RefData holding only two entries, the symbol and the lot
			// size, rather than the full stored record. For example, a symbol with lot size 100
			// yields SYMBOL mapped to that symbol and LOT_SIZE mapped to 100.
			RefData refDataToSend = new RefData();
			refDataToSend.put(RefDataField.SYMBOL.value(),symbol);
			reply = new StaticDataReplyEvent(null,null,refDataToSend);
			// If getRefData returns null, this throws; the catch below logs it and the reply
			// carries the symbol without a lot size.
			refDataToSend.put(RefDataField.LOT_SIZE.value(), refData.getLotSize());
			log.info("Retrieved refData=" + refData);
		}
		catch (Exception e) {
			log.error("Error:" + e.getMessage(), e);
		}
		// Sent after a failed lookup too; send errors are logged and swallowed.
		try {
			eventManager.sendRemoteEvent(reply);
		}
		catch (Exception e) {
			log.error("Error:" + e.getMessage(), e);
		}
	}
	
	/*
	 * Process LoginRequestEvent
	 */
	public void processLoginRequestEvent(final LoginRequestEvent event) throws Exception {
		// The event manager is passed along so the login manager sends its own replies. This class
		// publishes nothing for login, add-user or password-change events.
		loginManager.processLoginRequestEvent(eventManager,event);
	}
	
	/*
	 * Process AddUserRequestEvent
	 */
	public void processAddUserRequestEvent(final AddUserRequestEvent event) throws Exception {
		// Like the login handler, this delegates completely. loginManager must be set first, or
		// the call throws.
		loginManager.processAddUserRequestEvent(eventManager,event);
	}
	/*
	 * Process PasswordChangeRequestEvent
	 */
	public void processPasswordChangeRequestEvent(final PasswordChangeRequestEvent event) throws Exception {
		// Password changes follow the same delegation: any exception from the login manager
		// propagates to the caller.
		loginManager.processPasswordChangeRequestEvent(eventManager,event);
	}
	
	/**** Setters and Getters  ****/
	
	public DBReferenceDataManager getRefDataManager() {
		return refDataManager;
	}
	public void setRefDataManager(DBReferenceDataManager refDataManager) {

		this.refDataManager = refDataManager;
	}

	public IRemoteEventManager getEventManager() {
		return eventManager;
	}
	/**
	 * Replacing the manager after init changes where replies go. The processor also reads this
	 * field, so it sees the new value on its next getEventManager call.
	 */
	public void setEventManager(IRemoteEventManager eventManager) {
		this.eventManager = eventManager;
	}

	public AlgoRiskPropertiesPersistenceManager getRiskPersistenceManager() {
		return riskPersistenceManager;
	}
	public void setRiskPersistenceManager(AlgoRiskPropertiesPersistenceManager riskPersistenceManager) {
		this.riskPersistenceManager = riskPersistenceManager;
	}

	public PnlManager getPnlManager() {
		return pnlManager;
	}
	public void setPnlManager(PnlManager pnlManager) {
		this.pnlManager = pnlManager;
	}
	public MarketRiskAnalyzer getMarketRiskAnalyzer() {
		return marketRiskAnalyzer;
	}
	public void setMarketRiskAnalyzer(MarketRiskAnalyzer marketRiskAnalyzer) {
		this.marketRiskAnalyzer = marketRiskAnalyzer;
	}
	public ExecutionSummaryProvider getExecutionSummaryProvider() {
		return executionSummaryProvider;
	}
	public void setExecutionSummaryProvider(ExecutionSummaryProvider executionSummaryProvider) {
		this.executionSummaryProvider = executionSummaryProvider;
	}
	public List<WatchlistListener> getWatchlistConsumerList() {
		return watchlistConsumerList;
	}
	public void setWatchlistConsumerList(List<WatchlistListener> watchlistConsumerList) {
		// Stores the given list without copying it. Changes the caller later makes to that list
		// change which listeners receive watchlist updates.
		this.watchlistConsumerList = watchlistConsumerList;
	}

	public PersistDummyPosition getPersistDummyPosition() {
		return persistDummyPosition;
	}

	public void setPersistDummyPosition(PersistDummyPosition persistDummyPosition) {
		// Needed before any AddDummyPositionRequestEvent arrives. If it is still null, that
		// handler replies with status false.
		this.persistDummyPosition = persistDummyPosition;
	}

	public LoginManager getLoginManager() {
		return loginManager;
	}
	public void setLoginManager(LoginManager loginManager) {
		// Needed by all three login-related handlers, which call it without a null check.
		this.loginManager = loginManager;
	}
}
