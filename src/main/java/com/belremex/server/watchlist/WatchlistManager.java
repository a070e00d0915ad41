/*
 * Keeps a live watchlist of instruments with positions, prices, greeks and mark-to-market, plus
 * per-underlying totals held in SystemGreeks entries. init finds the nearest index future,
 * rebuilds carried-over positions from DB rows and replays recovered executions, and then
 * subscribes to events. Every event goes through onEvent into one worker thread, so all handlers
 * run one at a time and share watchlistData, deltaNeutralItemSet and currentFutureSymbol without
 * locks. A repeating timer refreshes quotes, greeks and MTM in that order and broadcasts a
 * WatchlistUpdateEvent. The setters must all be called before init, and uninit undoes the
 * subscriptions, the timer and the worker thread.
 */
package com.belremex.server.watchlist;

import com.belremex.common.Clock;
import com.belremex.common.IPlugin;
import com.belremex.common.business.ContractDataProvider;
import com.belremex.common.business.Execution;
import com.belremex.common.business.RefDataField;
import com.belremex.common.event.AsyncEvent;
import com.belremex.common.event.AsyncTimerEvent;
import com.belremex.common.event.IAsyncEventInbox;
import com.belremex.common.event.IAsyncExecuteEventListener;
import com.belremex.common.event.IRemoteEventManager;
import com.belremex.common.event.ScheduleManager;
import com.belremex.common.event.marketdata.QuoteEvent;
import com.belremex.common.event.marketdata.QuoteSubEvent;
import com.belremex.common.event.order.UpdateChildOrderEvent;
import com.belremex.common.event.signal.AddSymbolToWatchListEvent;
import com.belremex.common.event.signal.ContractDataReplyEvent;
import com.belremex.common.event.signal.ContractDataRequestEvent;
import com.belremex.common.event.signal.RemoveExpiredItemsEvent;
import com.belremex.common.event.signal.RemoveExpiredItemsReplyEvent;
import com.belremex.common.event.signal.RemoveSymbolFromWatchListEvent;
import com.belremex.common.event.signal.SystemTradeEvent;
import com.belremex.common.event.signal.SystemTradeEventReply;
import com.belremex.common.event.signal.WatchListEvent;
import com.belremex.common.event.signal.WatchListReplyEvent;
import com.belremex.common.event.signal.WatchlistUpdateEvent;
import com.belremex.common.event.strategy.SetDeltaNeutralRequestEvent;
import com.belremex.common.event.system.SearchInstrumentReplyEvent;
import com.belremex.common.event.system.SearchInstrumentRequestEvent;
import com.belremex.common.marketdata.Quote;
import com.belremex.common.staticdata.RefData;
import com.belremex.common.type.OptionType;
import com.belremex.common.type.TradeState;
import com.belremex.common.util.QuoteUtil;
import com.belremex.common.util.TimeUtil;
import com.belremex.common.watchlist.SystemGreeks;
import com.belremex.common.watchlist.WatchlistData;
import com.belremex.common.watchlist.WatchlistItem;
import com.belremex.event.AsyncExecuteEventThread;
import com.belremex.server.DBReferenceDataManager;
import com.belremex.server.marketdata.MarketDataManager;
import com.belremex.server.persistence.PersistenceManager;
import com.belremex.server.persistence.WatchList;
import com.belremex.server.risk.MTMRiskCheck;
import com.belremex.server.risk.MarginCalculator;
import com.belremex.strategy.risk.AlgoRiskManager;
import com.belremex.strategy.utils.DMAHelper;
import com.belremex.strategy.utils.ExpenseCalculator;
import com.belremex.strategy.utils.StrategyUtil;
import com.belremex.strategy.utils.TradeManager;
import com.its.common.analytics.options.BlackScholesFormula;
import com.its.common.analytics.options.OptionDetails;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Plugin that owns the in-memory watchlist and mirrors position, neutral-flag and brought-forward
 * changes into the persistence layer.
 */
public class WatchlistManager implements IAsyncExecuteEventListener, IPlugin {
	private static final Logger log = LoggerFactory
			.getLogger(WatchlistManager.class);

	private DBReferenceDataManager refDataManager;
	private PersistenceManager persistenceManager;
	private WatchlistData watchlistData = new WatchlistData();
	/**
	 * Order symbol of the index future, given through the setter. It must be set before init,
	 * because setIndexFuture calls equals on it for each search result.
	 */
	private String futureOrderSymbol;
	/**
	 * Symbol of the future chosen by setIndexFuture. It stays null when no future qualifies.
	 * Removal requests refuse to drop this symbol unless it has expired, and removed unexpired
	 * futures move their MTM into it.
	 */
	private String currentFutureSymbol;
	/**
	 * One timer event object is reused for every tick. init gives it a per-instance key, and
	 * uninit cancels it by the same object.
	 */
	private AsyncTimerEvent timerEvent = new AsyncTimerEvent();
	/**
	 * Repeat interval passed to scheduleRepeatTimerEvent. Its unit is whatever ScheduleManager
	 * expects.
	 */
	private int timerInterval = 600;
	@Autowired
	private IRemoteEventManager eventManager;
	@Autowired
	private ScheduleManager scheduleManager;
	/**
	 * Computed once, when the instance is built. processExecution treats any execution created
	 * before this date as brought forward rather than as today's trade.
	 */
	private Date onlyDate = TimeUtil.getOnlyDate(Clock.getInstance().now());

	ExpenseCalculator expenseCalculator;
	private ContractDataProvider contractDataProvider;
	private DMAHelper dmaHelper;
	private TradeManager tradeManager;

	/**
	 * After a request this holds the chosen item plus its CE/PE counterpart if that is on the
	 * watchlist. At startup it is filled from every row flagged neutral in the DB.
	 */
	private Set<WatchlistItem> deltaNeutralItemSet = new HashSet<WatchlistItem>();
	private MarginCalculator marginCalculator;
	private AlgoRiskManager riskManager;
	private String watchlistUpdateEventKey = "";
	private MarketDataManager marketDataManager;
	/**
	 * Running delta per underlying symbol, filled during updateGreeks. It is zeroed at the start
	 * of every run and copied onto each SystemGreeks at the end.
	 */
	private Map<String, Double> systemGreekDelta = new ConcurrentHashMap<String, Double>();


	/**
	 * Startup rebuild. It loads DB rows into items, fills in underlyings and yesterday IV, replays
	 * recovered executions, writes the resulting BF figures back, and then truncates the stored
	 * executions. Any exception outside the per-row try abandons the remaining steps, truncation
	 * included.
	 */
	private void updateBFData() {
		try {
			// The no-argument retrieve returns every stored watchlist row. Each row becomes a
			// watchlist item seeded with its stored BF quantity, price, P&L and neutral flag.
			List<WatchList> existingWatchlistItems = persistenceManager
					.retrieveWatchlistItem();
			log.info("Going to load watchlistManager with existing watlist items");
			for (WatchList watchlist : existingWatchlistItems) {
				try {
					log.info("Symbol:" + watchlist.getSymbol());
					// Yesterday's closing price is taken from dmaHelper when the item is created,
					// so the price-change and MTM figures have a base.
					WatchlistItem watchlistItem = watchlistData
							.addWatchlistItem(watchlist.getSymbol(),
									refDataManager,
									dmaHelper.getYesterdayClosing(watchlist
											.getSymbol()));
					watchlistItem.setBFQty(watchlist.getBFQty());
					watchlistItem.setBFPrice(watchlist.getBFAvgPrice());
					watchlistItem.setBFPnl(watchlist.getBFPnl());
					watchlistItem.setIsNeutral(watchlist.getIsNeutral());
					// Rows flagged neutral in the DB rebuild the delta-neutral set. The set is not
					// cleared here, so it adds to anything already in it.
					if (watchlist.getIsNeutral()) {
						deltaNeutralItemSet.add(watchlistItem);
					}
					subscibeToQuote(watchlist.getSymbol());
					log.info("Symbol added to watchlist, Symbol:"
							+ watchlist.getSymbol());

				} catch (Exception e) {
					log.error("error while loading BF data"
							+ watchlist.getSymbol());
					continue;
				}

			}

			// Built only after every row is read, so the display text reflects the whole neutral
			// set.
			watchlistData.setNeutralInstrument(getDeltaNeutralString());
			
			// This loop runs after all rows are added, so an option's underlying future is already
			// on the watchlist when its yesterday IV is derived.
			for (WatchlistItem watchlistItem : watchlistData
					.getWatchlistItems()) {
				StrategyUtil.updateUnderlyingSymbol(refDataManager,
						watchlistItem);

				// The utility returns IV as a fraction. Multiplying by 100 stores it as a
				// percentage, for example 0.18 becomes 18.
				double yesterdayIV = StrategyUtil.getYesterdayIV(dmaHelper,
						watchlistData, watchlistItem) * 100;
				watchlistItem.setYesterdayIV(yesterdayIV);
				
				// Future IV should be always zero
				if(OptionType.XX.toString().equals(watchlistItem.getOptionType())){
					watchlistItem.setYesterdayIV(0);
				}
				

			}
			
			// Each recovered execution goes through the live execution path. That path may add
			// missing symbols and sends a WatchlistUpdateEvent per execution, even during startup.
			List<Execution> oldExecutions = persistenceManager
					.recoverExecutions();
			for (Execution execution : oldExecutions) {
				processExecution(execution);
			}

			// Writes the BF quantity, price and P&L changed by the replay back to every DB row for
			// the symbol. Open position and lots are then recomputed from them.
			for (WatchlistItem watchlistItem : watchlistData
					.getWatchlistItems()) {
				List<WatchList> items = persistenceManager
						.retrieveWatchlistItem(watchlistItem.getSymbol());
				for (WatchList watchlist : items) {
					watchlist.setBFQty(watchlistItem.getBFQty());
					watchlist.setBFAvgPrice(watchlistItem.getBFPrice());
					watchlist.setBFPnl(watchlistItem.getBFPnl());
					persistenceManager.updateWatchlist(watchlist);
				}
				updateTotalDetails(watchlistItem);
			}

			// Runs only after the write-back above. If anything earlier throws, the outer catch
			// skips it.
			persistenceManager.truncateBFExecutions();
		} catch (Exception e) {
			log.error("Error while trying to populate and derive BF data", e);
		}

	}

	/**
	 * Builds the neutral-instrument display text from one element of the set. HashSet order is
	 * unspecified, so this relies on all members giving the same text. For a future it gives the
	 * option type followed by the order symbol. For options it gives "CE/PE" followed by the
	 * strike. An empty set gives "".
	 */
	private String getDeltaNeutralString() {
		StringBuilder deltaNeutralString = new StringBuilder("");
		// The same set is read with a fresh iterator on the next line. This test only guards
		// against an empty set.
		if (deltaNeutralItemSet.iterator().hasNext()) {
			WatchlistItem watchlistItem = deltaNeutralItemSet.iterator().next();
			if (OptionType.XX.toString()
					.equals(watchlistItem.getOptionType())) {
				deltaNeutralString.append(watchlistItem.getOptionType());
				deltaNeutralString.append(" ");
				deltaNeutralString.append(watchlistItem.getOrderSymbol());
			} else {
				deltaNeutralString.append(OptionType.CE.toString());
				deltaNeutralString.append("/");
				deltaNeutralString.append(OptionType.PE.toString());
				deltaNeutralString.append(" ");
				deltaNeutralString.append(watchlistItem.getStrikePrice());
			}
		}

		return deltaNeutralString.toString();
	}

	/**
	 * Registers for QuoteEvent on this symbol before sending the subscription request, so quotes
	 * that arrive in response are already routed here. A failed send is only logged, and the local
	 * subscription stays in place.
	 */
	protected void subscibeToQuote(String symbol) {
		QuoteSubEvent request = new QuoteSubEvent(symbol, null, symbol);
		eventManager.subscribe(QuoteEvent.class, symbol, this);
		try {
			eventManager.sendLocalOrRemoteEvent(request);
		} catch (Exception e) {
			log.error("Error while subsribing to quote", e);
		}
	}

	/**
	 * The order matters. setIndexFuture runs first so currentFutureSymbol and the future's
	 * SystemGreeks exist before BF loading. Event subscriptions come after that, and the timer and
	 * worker thread start last.
	 */
	public void init() throws Exception {
		log.info("Initializing Watchlist Manager");
		setIndexFuture();

		updateBFData();

		eventManager.subscribe(WatchListEvent.class, this);

		eventManager.subscribe(AddSymbolToWatchListEvent.class, this);
		eventManager.subscribe(RemoveSymbolFromWatchListEvent.class, this);
		eventManager.subscribe(UpdateChildOrderEvent.class, this);
		eventManager.subscribe(WatchListEvent.class, this);
		eventManager.subscribe(ContractDataRequestEvent.class, this);
		eventManager.subscribe(SetDeltaNeutralRequestEvent.class, this);
		
		eventManager.subscribe(RemoveExpiredItemsEvent.class, this);
		

		// hashCode makes the timer key distinct per instance, so two managers in one process do
		// not share a timer key.
		timerEvent.setKey("WatchlistManager-Key-"+this.hashCode());
		scheduleManager.scheduleRepeatTimerEvent(timerInterval, this,
				timerEvent);
		
		// Events reach this thread through onEvent and getInbox. It must be running before any
		// handler logic executes.
		thread.setName("Watchlist Manager");
		thread.start();
		
		watchlistUpdateEventKey = "WM-WUE-"+this.hashCode();
		eventManager.subscribe(SystemTradeEvent.class, this);
		
		// Sends an initial snapshot so listeners see the loaded state. The error-code check can
		// itself switch system trading off when the loaded MTM already breaches the limit.
		try{
			WatchlistUpdateEvent watchlistUpdateEvent = new WatchlistUpdateEvent(null, null,
					watchlistData);
			watchlistUpdateEvent
					.setErrorCode(getMTMLimitErrorCode());
			watchlistUpdateEvent.setSystemTrade(tradeManager.getSystemTrade());
			eventManager.sendLocalOrRemoteEvent(watchlistUpdateEvent);
		}catch(Exception e){
			log.error("Error while sending watchlist update event",e);
		}
	}

	/**
	 * Mirrors the subscriptions made in init, then cancels the timer and stops the worker thread.
	 * Per-symbol QuoteEvent subscriptions are not touched here.
	 */
	public void uninit() {
		eventManager.unsubscribe(WatchListEvent.class, this);

		eventManager.unsubscribe(AddSymbolToWatchListEvent.class, this);
		eventManager.unsubscribe(RemoveSymbolFromWatchListEvent.class, this);
		eventManager.unsubscribe(UpdateChildOrderEvent.class, this);
		eventManager.unsubscribe(WatchListEvent.class, this);
		eventManager.unsubscribe(ContractDataRequestEvent.class, this);
		eventManager.unsubscribe(SetDeltaNeutralRequestEvent.class, this);
		
		eventManager.unsubscribe(RemoveExpiredItemsEvent.class, this);

		scheduleManager.cancelTimerEvent(timerEvent);
		thread.exit();
		
		eventManager.unsubscribe(SystemTradeEvent.class, this);
	}

	/**
	 * Function will get index future. This future will nearest expiry. Function
	 * will subscribe for the future
	 */
	protected void setIndexFuture() {
		// Searches reference data for contracts with this order symbol, option type "XX" and
		// strike "-1", the parameters this code uses to select futures.
		SearchInstrumentRequestEvent request = new SearchInstrumentRequestEvent(
				null, null);
		Map<String, String> searchParameters = new HashMap<String, String>();
		searchParameters.put(RefDataField.ORDER_SYMBOL.value(),
				futureOrderSymbol);
		searchParameters.put(RefDataField.OPTION_TYPE.value(), "XX");
		searchParameters.put(RefDataField.STRIKE_PRICE.value(), "-1");

		request.setSearchParameters(searchParameters);
		try {
			SearchInstrumentReplyEvent searchInstrumentReplyEvent = refDataManager
					.processSearchInstrumentRequestEvent(request);
			// Only contracts with a time to expiry in [0, 1.0) can qualify, and the smallest wins.
			// For example, with values 0.05 and 0.13 the 0.05 contract becomes current. A contract
			// already past expiry (negative) is ignored.
			double maxTimeToExpire = 1.0;
			Map<String, Object> currentFuture = null;
			for (Map<String, Object> instrMap : searchInstrumentReplyEvent
					.getInstruments()) {
				String orderSymbolResult = (String) instrMap.get(
						RefDataField.ORDER_SYMBOL.value());
				// The search may return other order symbols, so an exact match is checked again
				// before comparing expiries.
				if (futureOrderSymbol.equals(orderSymbolResult)) {
					int expiryResult = (Integer) instrMap.get(RefDataField.EXPIRY
							.value());
					double timeToExpire = StrategyUtil.getTimeToExpire(expiryResult);
					if (timeToExpire >= 0 && timeToExpire < maxTimeToExpire) {
						currentFuture = instrMap;
						maxTimeToExpire = timeToExpire;
					}
				}
			}

			// With no qualifying contract, nothing is registered and currentFutureSymbol keeps its
			// previous value, null at startup.
			if (currentFuture != null) {
				// The future gets its own SystemGreeks entry with zeroed money figures.
				// updateGreeks and updateMTM then add into it every item whose underlying symbol
				// equals this future's symbol.
				SystemGreeks systemGreeks = new SystemGreeks();
				String symbol = (String) currentFuture.get(RefDataField.SYMBOL
						.value());
				int expiry = (Integer) currentFuture
						.get(RefDataField.EXPIRY.value());
				systemGreeks.setOrderSymbol(futureOrderSymbol);
				systemGreeks.setSymbol(symbol);
				systemGreeks.setExpiry(expiry);
				systemGreeks.setPriceIncreased(true);
				
				// The second argument selects a day count here. The cast to int truncates any
				// fraction toward zero.
				int daysToExpire = (int)StrategyUtil.getTimeToExpire(expiry, false);
				systemGreeks.setDaysToExpire(daysToExpire);
				
				systemGreeks.setMTM(0);
				systemGreeks.setTmpMargin(0D);
				systemGreeks.setYesterdayToTodayMTM(0);
				systemGreeks.setPremiumUsed(0D);
				systemGreeks.setYesterdayMTM(0D);
				watchlistData.addSystemGreeks(systemGreeks);
				WatchlistItem futureWatchlistItem = watchlistData
						.getWatchlistItem(symbol);
				// The future is added in memory only if absent. It is written to the DB only when
				// no row exists for it, so repeated starts do not create duplicate rows.
				if (futureWatchlistItem == null) {
					futureWatchlistItem = watchlistData.addWatchlistItem(symbol,
							refDataManager, dmaHelper.getYesterdayClosing(symbol));
					// Futures carry no IV, matching the zero IV that updateBFData forces for type
					// XX.
					futureWatchlistItem.setYesterdayIV(0.0);
					
					
					try {
						if (persistenceManager.retrieveWatchlistItem(symbol)
								.isEmpty()) {
							log.info("Adding Index Future to DB : " + symbol);
							persistenceManager
									.processAddSymbolToWatchListEvent(symbol,"WatchlistManager");
						}else{
							log.info("Not adding Index Future to DB as already present : " + symbol);
						}
					} catch (Exception e) {
						log.error("Error persisting future sysmbol");
					}
				}
				// Subscribes even when the future was already on the watchlist, so quotes flow for
				// it in either case.
				subscibeToQuote(symbol);
				currentFutureSymbol = symbol;
				log.info("Setting index future, currentFutureSymbol:" + symbol);
			}

		} catch (Exception e) {
			log.error("Error finding instrument", e);
		}
	}

	/**
	 * Single worker that dispatches queued events by type. The first matching instanceof branch
	 * wins, and events of any other type are dropped without a log.
	 */
	private AsyncExecuteEventThread thread = new AsyncExecuteEventThread() {
		protected void onNormalEvent(AsyncEvent event) {
			
			if (event instanceof QuoteEvent) {
				processQuoteEvent((QuoteEvent) event);
			} else if (event instanceof AddSymbolToWatchListEvent) {
				processAddSymbolToWatchListEvent((AddSymbolToWatchListEvent) event);
			} else if (event instanceof RemoveSymbolFromWatchListEvent) {
				processRemoveSymbolFromWatchListEvent((RemoveSymbolFromWatchListEvent) event);
			} else if (event instanceof UpdateChildOrderEvent) {
				processUpdateChildOrderEvent((UpdateChildOrderEvent) event);
			} else if (event instanceof AsyncTimerEvent) {
				updateWatchListData();
			} else if (event instanceof WatchListEvent) {
				processWatchListEvent((WatchListEvent) event);
			} else if (event instanceof ContractDataRequestEvent) {
				processContractDataRequestEvent((ContractDataRequestEvent) event);
			}else if (event instanceof SystemTradeEvent) {
				processSystemTradeEvent((SystemTradeEvent) event);
			}else if (event instanceof SetDeltaNeutralRequestEvent) {
				processSetDeltaNeutralRequestEvent((SetDeltaNeutralRequestEvent) event);
			}else if (event instanceof RemoveExpiredItemsEvent){
				processRemoveExpiredItemsEvent((RemoveExpiredItemsEvent)event);
			}

		} 
	};

	/**
	 * Only enqueues. No watchlist state is touched on the caller's thread.
	 */
	@Override
	public void onEvent(AsyncEvent event) {
		thread.addEvent(event);
	}

	
	/**
	 * Applies the requested trading state, then replies with the state read back from tradeManager
	 * rather than the requested one.
	 */
	protected void processSystemTradeEvent(SystemTradeEvent event) {
		tradeManager.setSystemTrade(event.getState());
		SystemTradeEventReply reply = new SystemTradeEventReply(null, null);
		try {
			reply.setSystemTrade(tradeManager.getSystemTrade());
			eventManager.sendRemoteEvent(reply);
			log.info("sent StartSystemTradeEventReply. systemTrade="
					+ reply.getSystemTrade());
		} catch (Exception e) {
			log.error("Error while sending StartSystemTradeEventReply", e);
		}
	}
	
	@Override
	public IAsyncEventInbox getInbox() {
		return thread;
	}

	/**
	 * Replaces the whole neutral selection with exactly one chosen symbol, plus its option
	 * counterpart when that counterpart is on the watchlist. Requests with zero or several symbols
	 * are only logged and change nothing.
	 */
	public void processSetDeltaNeutralRequestEvent(
			SetDeltaNeutralRequestEvent event) {
		log.info("In processSetDeltaNeutralRequestEvent");
		List<String> symbols = event.getSymbols();
		if (symbols != null && symbols.size() == 1) {
			String symbol = symbols.get(0);
			WatchlistItem watchlistItem = watchlistData
					.getWatchlistItem(symbol);

			// Reset old Delta Neutral
			deltaNeutralItemSet
					.stream()
					.forEach(
							deltaNeutralInstrument -> {
								deltaNeutralInstrument.setIsNeutral(false);
								try {
									List<WatchList> items = persistenceManager
											.retrieveWatchlistItem(deltaNeutralInstrument
													.getSymbol());
									for (WatchList watchlist : items) {
										watchlist.setIsNeutral(false);
										persistenceManager
												.updateWatchlist(watchlist);
										log.info("Persisted symbol:"
												+ deltaNeutralInstrument
														.getSymbol());
									}
								} catch (Exception e) {
									log.error(
											"Error persisting neutral instrument",
											e);
								}

							});

			// Emptied only after the old flags are reset, since the loop above iterates this same
			// set.
			deltaNeutralItemSet.clear(); // Remove Old entry

			// Add selected item as Delta Neutral
			deltaNeutralItemSet.add(watchlistItem);
			log.info("deltaNeutralItemSet: Added Symbol:" + symbol);

			// Only CE and PE receive a counterpart, PE for CE and CE for PE. XX and any other type
			// leave counterpartOptionType null.
			String optionType = watchlistItem.getOptionType();
			OptionType counterpartOptionType = null;

			// Only for CE and PE option type, corresponding item should be
			// added as part Delta Neutral
			if (!OptionType.XX.toString().equals(optionType)) {
				if (OptionType.CE.toString().equals(optionType)
						|| OptionType.PE.toString().equals(optionType)) {
					if (OptionType.CE.toString().equals(optionType)) {
						counterpartOptionType = OptionType.PE;
					} else if (OptionType.PE.toString().equals(optionType)) {
						counterpartOptionType = OptionType.CE;
					}
				}
			}

			// For a CE or PE, the opposite type with the same order symbol, strike and expiry
			// joins the set if it is on the watchlist. Futures and other types stay alone.
			if (counterpartOptionType != null) {
				// For NIFTY-0522WPE on 7472, it should add NIFTY-0522WCE on
				// 7472 as part delta neutral
				String correspondingOptionSymbol = getCorrespondingOption(
						watchlistItem.getOrderSymbol(),
						counterpartOptionType.toString(),
						watchlistItem.getStrikePrice(),
						watchlistItem.getExpiry());
				// The lookup returns null when reference data has no match. The getWatchlistItem
				// call then finds nothing, and the chosen item stays neutral on its own.
				WatchlistItem counterpartWatchlistItem = watchlistData
						.getWatchlistItem(correspondingOptionSymbol);
				if (counterpartWatchlistItem != null) {
					deltaNeutralItemSet.add(counterpartWatchlistItem);
					log.info("deltaNeutralItemSet: Added Symbol:"
							+ correspondingOptionSymbol);
				}
			}

			// Persist newly selected Delta Neutral
			deltaNeutralItemSet.stream().forEach(deltaNeutralInstrument -> {
				deltaNeutralInstrument.setIsNeutral(true);
				try {
					List<WatchList> items = persistenceManager
							.retrieveWatchlistItem(deltaNeutralInstrument
									.getSymbol());
					for (WatchList watchlist : items) {
						watchlist.setIsNeutral(true);
						persistenceManager.updateWatchlist(watchlist);
						log.info("Persisted symbol:"
								+ deltaNeutralInstrument.getSymbol());

					}
				} catch (Exception e) {
					log.error("Error persisting neutral instrument", e);
				}

			});

			// Refreshes the display text so the next update event shows the new selection.
			watchlistData.setNeutralInstrument(getDeltaNeutralString());
		} else {
			log.error("Setting multiple instruments as delta neutral is not supported");
		}

	}



	/**
	 * From expiry, strike price and option type, get corresponding option
	 * symbol from reference data manager
	 * 
	 * @param orderSymbol
	 * @param optionType
	 * @param strikePrice
	 * @param expiry
	 * @return corresponding option symbol from reference data manager
	 */
	protected String getCorrespondingOption(String orderSymbol,
			String optionType, String strikePrice, int expiry) {
		// Returns null when the search fails or finds no result with the same order symbol.
		// Callers must handle a null symbol.
		String symbol = null;
		SearchInstrumentRequestEvent request = new SearchInstrumentRequestEvent(
				null, null);
		Map<String, String> searchParameters = new HashMap<String, String>();
		searchParameters.put(RefDataField.ORDER_SYMBOL.value(), orderSymbol);
		searchParameters.put(RefDataField.OPTION_TYPE.value(), optionType);
		searchParameters.put(RefDataField.STRIKE_PRICE.value(), strikePrice);
		// Expiry is sent as its decimal string, because the search parameters hold only strings.
		searchParameters.put(RefDataField.EXPIRY.value(), "" + expiry);

		request.setSearchParameters(searchParameters);
		try {
			SearchInstrumentReplyEvent searchInstrumentReplyEvent = refDataManager
					.processSearchInstrumentRequestEvent(request);
			Map<String, Object> correspondingOption = null;
			for (Map<String, Object> instrMap : searchInstrumentReplyEvent
					.getInstruments()) {
				String orderSymbolResult = (String) instrMap.get(RefDataField.ORDER_SYMBOL
						.value());
				// When several results share the order symbol, the last one in iteration order is
				// kept.
				if (orderSymbol.equals(orderSymbolResult)) {
					correspondingOption = instrMap;
				}
			}

			// With no match, correspondingOption is null and this call throws. The catch below
			// logs it and the method returns null.
			symbol = (String) correspondingOption.get(RefDataField.SYMBOL
					.value());

		} catch (Exception e) {
			log.error("Error finding instrument", e);
		}
		return symbol;
	}

	/**
	 * Reply status reflects only whether the provider was read. The send sits in a separate try,
	 * so a send failure does not change the status already set.
	 */
	public void processContractDataRequestEvent(ContractDataRequestEvent event) {
		log.info("Recieved ContractDataRequestEvent:" + event);
		ContractDataReplyEvent reply = new ContractDataReplyEvent(null, null);
		try {
			reply.setContractData(getContractDataProvider());
			reply.setStatus(true);
			log.info("ContractDataRequestEvent processed.");
		} catch (Exception e) {
			log.error("Error while processing ContractDataRequestEvent event", e);
			reply.setStatus(false);
		}
		
		try {
			eventManager.sendRemoteEvent(reply);
			log.info("sent ContractDataReplyEvent:" + reply.isStatus());
		} catch (Exception e) {
			log.error("Error while sending ContractDataReplyEvent", e);
		}
		
	}

	/**
	 * Unwraps the quote and feeds the same path that the timer-driven loadQuotes uses.
	 */
	public void processQuoteEvent(QuoteEvent event) {
		Quote quote = event.getQuote();
		processQuote(quote);
	}

	/**
	 * Updates the item's last, bid and ask and its up/down flag. It also updates every
	 * SystemGreeks whose symbol equals the quote's symbol, which covers the index future set up by
	 * setIndexFuture.
	 */
	protected void processQuote(Quote quote) {
		String symbol = quote.getSymbol();

		WatchlistItem watchlistItem = watchlistData.getWatchlistItem(symbol);
		if (watchlistItem != null) {
			watchlistItem.setLTP(quote.getLast());
			watchlistItem.setBid(quote.getBid());
			watchlistItem.setAsk(quote.getAsk());
			setPriceIncreased(watchlistItem);
		}

		for (SystemGreeks systemGreeks : watchlistData.getSystemGreeks()) {
			// For index futures symbol and order symbol is same
			if (symbol.equals(systemGreeks.getSymbol())) {
				systemGreeks.setLTP(quote.getLast());
				// Set Close Chg for underlying
				if (watchlistItem != null) {
					double yesterdayClose = watchlistItem.getYesterdayCP();
					double ltp = quote.getLast();
					double closeChg = ltp - yesterdayClose;

					if (ltp >= yesterdayClose) {
						systemGreeks.setPriceIncreased(true);
					} else {
						systemGreeks.setPriceIncreased(false);
					}
					systemGreeks.setCloseChg(closeChg);
				}
			}

		}

	}

	/**
	 * Loads all quotes for watchlist items
	 */
	protected void loadQuotes() {
		for (WatchlistItem watchlistItem : watchlistData.getWatchlistItems()) {
			String symbol = watchlistItem.getSymbol();
			Quote quote = marketDataManager.getQuote(symbol);
			if (quote != null) {
				processQuote(quote);
			}
		}

	}

	/**
	 * A price equal to yesterday's close counts as increased.
	 */
	private void setPriceIncreased(WatchlistItem watchlistItem) {
		if (watchlistItem.getLTP() >= watchlistItem.getYesterdayCP()) {
			watchlistItem.setPriceIncreased(true);
		} else {
			watchlistItem.setPriceIncreased(false);
		}
	}

	/**
	 * Answers a client's watchlist request from the DB rows that persistence returns. Any of those
	 * symbols missing in memory is added and subscribed. Rows without reference data are left out
	 * of the reply entirely.
	 */
	public void processWatchListEvent(WatchListEvent event) {
		log.info("Recieved WatchListEvent:" + event);
		WatchListReplyEvent reply = new WatchListReplyEvent(null, null);
		List<String> symbols = null;
		Map<String, String> symbolStrikePriceMap = new HashMap<>();
		Map<String, String> symbolOptioTypeMap = new HashMap<>();
		try {
			List<WatchList> list = persistenceManager
					.processWatchListEvent(event);
			symbols = new ArrayList<String>();
			for (WatchList watchEntity : list) {
				String symbol = watchEntity.getSymbol();
				RefData refData = refDataManager.getRefData(symbol);
				// The strike and option-type maps are keyed by symbol and hold the raw
				// reference-data strings.
				if(refData!=null){
					symbolStrikePriceMap.put(symbol,
							refData.get(String.class, RefDataField.STRIKE_PRICE.value()));
					symbolOptioTypeMap.put(symbol,
							refData.get(String.class, RefDataField.OPTION_TYPE.value()));
					symbols.add(symbol);
					if(watchlistData.getWatchlistItem(symbol)==null){
						WatchlistItem watchlistItem = watchlistData.addWatchlistItem(symbol, refDataManager, 
								dmaHelper.getYesterdayClosing(symbol));
						StrategyUtil.updateUnderlyingSymbol(refDataManager, watchlistItem);
						
						double yesterdayIV = StrategyUtil.getYesterdayIV(dmaHelper, watchlistData, watchlistItem) * 100;
						watchlistItem.setYesterdayIV(yesterdayIV);
						subscibeToQuote(symbol);
						
						log.info("Symbol added to watchlist, Symbol:"+symbol);
					}
				}
				
			}

			// Status and symbol lists are set only after the loop completes. If the loop throws,
			// the reply goes out with status false and no symbol lists.
			reply.setStatus(true);
			reply.setSymbols(symbols);
			reply.setSymbolStrikePriceMap(symbolStrikePriceMap);
			reply.setSymbolOptionTypeMap(symbolOptioTypeMap);
			
			
			log.info("WatchListEvent processed symbols=" + symbols);
		} catch (Exception e) {
			log.error("Error while processing watchlist event", e);
			reply.setStatus(false);
		}

		try {
			// The current trading state is attached in the send block, so even a failed reply
			// carries it.
			reply.setSystemTrade(tradeManager.getSystemTrade());
			eventManager.sendRemoteEvent(reply);
			log.info("WatchListReplyEvent:" + reply.isStatus());
		} catch (Exception e) {
			log.error("Error while sending WatchListReplyEvent", e);
		}

	}

	/**
	 * Function to add a symbol to watchlist
	 * 
	 * @param event
	 */
	public void processAddSymbolToWatchListEvent(AddSymbolToWatchListEvent event) {
		// Delegates, passing the event so its user id is recorded with the new DB row.
		String symbolToAdd = event.getSymbol();
		addSymbolToWatchList(symbolToAdd, event);
	}

	/**
	 * Adds the symbol to the watchlist, adding its underlying first when it is
	 * not yet present.
	 * 
	 * @param symbolToAdd
	 * @param event
	 * @return the watchlist item of the symbol
	 */
	private WatchlistItem addSymbolToWatchList(String symbolToAdd,
			AddSymbolToWatchListEvent event) {

		WatchlistItem watchlistItem = null;
		try {
			log.info("Recieved request to add symbol:" + symbolToAdd);
			watchlistItem = watchlistData.getWatchlistItem(symbolToAdd);
			if (watchlistItem == null) {
				// The underlying is resolved from reference data. Adding it before the derivative
				// means later greek, margin and P&L-transfer lookups by underlying symbol can find
				// it.
				String underlyingSymbol = StrategyUtil.getUnderlyingSymbol(refDataManager,
						symbolToAdd);
				boolean result = isInstrumentAvailable(underlyingSymbol);

				if (!result) {
					log.info(" FUTURE is not available for: "+symbolToAdd+ ", Adding FUTURE : "+underlyingSymbol);
					addSymbol(underlyingSymbol, event);	

					
					log.info("FUTURE added.");
				}
				addSymbol(symbolToAdd, event);
				watchlistItem = watchlistData.getWatchlistItem(symbolToAdd);
			} else {
				log.info("Symbol:" + symbolToAdd + " already present in watchlist");
			}
		} catch (Exception e) {
			log.error("Error while adding symbol to watchlist", e);
		}

		return watchlistItem;
	}

	/**
	 * 
	 * @param symbolToAdd
	 * @param event
	 */
	private void addSymbol(String symbolToAdd, AddSymbolToWatchListEvent event) {

		try {
			log.info("Going to add symbol:" + symbolToAdd);
			WatchlistItem watchlistItem = watchlistData.addWatchlistItem(
					symbolToAdd, refDataManager,
					dmaHelper.getYesterdayClosing(symbolToAdd));

			StrategyUtil.updateUnderlyingSymbol(refDataManager, watchlistItem);
			double yesterdayIV = StrategyUtil.getYesterdayIV(dmaHelper, watchlistData, watchlistItem) * 100;
			watchlistItem.setYesterdayIV(yesterdayIV);

			// Executions reach here with a null event, so rows they create are recorded under this
			// default user id.
			String userId = "WatchlistManager";
			if (event != null) {
				userId = event.getUserId();
			}
			persistenceManager.processAddSymbolToWatchListEvent(symbolToAdd,
					userId);
			subscibeToQuote(symbolToAdd);

			log.info("Symbol added to watchlist:" + symbolToAdd);

		} catch (Exception e) {
			log.error("Unable to add symbol:" + symbolToAdd);
			e.printStackTrace();
		}

	}

	/**
	 * Checks only the in-memory watchlist, not reference data or the DB.
	 */
	private boolean isInstrumentAvailable(String underlyingSymbol) {
		if (watchlistData.getWatchlistItem(underlyingSymbol) == null) {
			return false;
		}
		return true;
	}

	/**
	 * 
	 * @param event
	 */
	public void processRemoveExpiredItemsEvent(RemoveExpiredItemsEvent event) {
		log.info("Received RemoveExpiredWatchlistItemsEvent.");
		
		ArrayList<String> optionSymbols = new ArrayList<String>();
		ArrayList<String> futureSymbols = new ArrayList<String>();
		
		RemoveSymbolFromWatchListEvent removeSymbolEvent = new RemoveSymbolFromWatchListEvent(null, null);
		RemoveExpiredItemsReplyEvent reply = new RemoveExpiredItemsReplyEvent (null, null);
		
		int count = 0;
		Iterator<WatchlistItem> iter = watchlistData.getWatchlistItems()
				.iterator();
		while (iter.hasNext()) {
			WatchlistItem watchlistItem = iter.next();
			boolean expired = TimeUtil.isTimeInPast(watchlistItem
					.getExpiry());
			String optionType = watchlistItem.getOptionType();
			String symbol = watchlistItem.getSymbol();
			removeSymbolEvent.setSymbol(symbol);
			
			if (expired) {
				// Only CE and PE count as options. Any other expired type, futures included, goes
				// to the second list.
				if (optionType.equals(OptionType.CE.toString()) || optionType.equals(OptionType.PE.toString())){
					optionSymbols.add(symbol);
				}
				else{
					futureSymbols.add(symbol);
				}
			}
		}
		
		// Options are removed before futures
		for(String symbol : optionSymbols) {
			RemoveSymbolFromWatchListEvent optionEvent = new RemoveSymbolFromWatchListEvent(null, null);
			optionEvent.setSymbol(symbol);
			processRemoveSymbolFromWatchListEvent(optionEvent);
			// The count grows for each symbol handed over for removal, whether or not the removal
			// succeeded.
			count++;
			log.info("Removed option watchlist item:"+symbol);
		}

		for(String symbol : futureSymbols) {
			RemoveSymbolFromWatchListEvent futureEvent = new RemoveSymbolFromWatchListEvent(null, null);
			futureEvent.setSymbol(symbol);
			processRemoveSymbolFromWatchListEvent(futureEvent);
			count++;
			log.info("Removed Future watchlist item:"+symbol);
		}
		
		try {
			// Trying to Remove Expired Items from System Greeks
			try{
				deleteExpiredDataFromSystemGreeks();
				reply.setStatus(true); 
			}catch(Exception e){
				log.error("Unable to Delete System Greeks Expired items.");
				reply.setStatus(false); 
			}
			
		} 
		
		finally {
			log.info("Removed "+ count + " watchlist items");
			try{
				updateWatchListData();
				reply.setWatchlistData(watchlistData);
				reply.setCount(count);
				eventManager.sendRemoteEvent(reply);
				log.info("Sent RemoveExpiredItemsReplyEvent :"+reply);
			}catch (Exception e1){
				log.info("unable to send RemoveExpiredItemsReplyEvent :"+reply);
				e1.printStackTrace();
			}
		}
	}
	
	
	/**
	 * 
	 * @param event
	 */
	public void processRemoveSymbolFromWatchListEvent(
			RemoveSymbolFromWatchListEvent event) {

		try {
			String symbolToRemove = event.getSymbol();
			log.info("Recieved request to remove symbol:" + symbolToRemove);

			WatchlistItem watchlistItem = watchlistData.getWatchlistItem(symbolToRemove);

			// Expired items are removed even with open quantity or when they are the current
			// future.
			boolean expired = TimeUtil.isTimeInPast(watchlistItem.getExpiry());

			// Expired items are always removed; others only when flat and not the current future
			if (expired || (watchlistItem.getOpenPos() == 0
					&& watchlistItem.getBFQty() == 0
					&& watchlistItem.getBuyQty() == 0
					&& watchlistItem.getSellQty() == 0 && !symbolToRemove
						.equals(currentFutureSymbol))) {

				log.info("Deleting signal: " + event.getKey());
	
				// The local watchlistItem reference still holds the removed item's figures, and
				// those are read by the P&L transfer below.
				removeWatchlistItem(event.getSymbol());
	
				RefData refData = refDataManager.getRefData(symbolToRemove);
				String instrumentName = refData.get(String.class,
						RefDataField.INSTRUMENT_NAME.value());
	
				// Futures are identified by reference-data instrument name. Any other instrument
				// is treated as a derivative whose MTM belongs to its underlying.
				if ("FUTIDX".equals(instrumentName)
						|| "FUTSTK".equals(instrumentName)) {
					// Only unexpired futures pass their MTM on. An expired future's MTM is not
					// transferred anywhere.
					if (!expired) {
						movePnlFromFutureToCurrentFuture(watchlistItem);
					} else {
						log.info("Not Moving Pnl from this Future as it is expired : "+symbolToRemove);
					}
					
				} else {
					movePnlFromExpiredOptionToUnderlying(watchlistItem);
				}
			} else {

				log.error("Not removing symbol as it is current future or it has open position"
						+ " or Buy/BF/Sell qty!=0 :"+ symbolToRemove);
			}
		} catch (Exception e) {
			log.error("Error while removing symbol from watchlist", e);
		}

	}

	/**
	 * if currentFutureSymbol exist then move MTM into it.
	 * 
	 * @param watchlistItem
	 * 
	 */
	private void movePnlFromFutureToCurrentFuture(WatchlistItem watchlistItem) {
		if (currentFutureSymbol != null) {
			try {
				WatchlistItem currentFuture = watchlistData
						.getWatchlistItem(currentFutureSymbol);

				movePnlToAnotherContract(watchlistItem, currentFuture,
						currentFutureSymbol);

			} catch (Exception e) {
				log.error("Error moving MTM from derivative to underlying", e);
			}

		} else {
			log.error("Not able to movePnlFromFutureToCurrentFuture");
		}

	}

	/**
	 * Adds the removed derivative's total MTM into its underlying's BF P&L. A missing underlying
	 * symbol only logs, and a missing underlying item makes the transfer throw and be logged.
	 */
	private void movePnlFromExpiredOptionToUnderlying(
			WatchlistItem watchlistItem) {
		String underlyingSymbol = watchlistItem.getUnderlyingSymbol();

		if (underlyingSymbol != null) {
			try {
				WatchlistItem underlying = watchlistData
						.getWatchlistItem(underlyingSymbol);

				movePnlToAnotherContract(watchlistItem, underlying,
						underlyingSymbol);

			} catch (Exception e) {
				log.error("Error moving MTM from derivative to underlying", e);
			}

		} else {
			log.error("Not able to movePnlFromExpiredOptionToUnderlying");
		}
	}


	/**
	 * The target's BF P&L becomes its old value plus the source's total MTM. For example, 1500
	 * plus -200 gives 1300. It is updated in memory and on the first DB row for the target symbol.
	 * The method throws when the target has no DB row.
	 */
	private void movePnlToAnotherContract(WatchlistItem watchlistItem,
			WatchlistItem underlying, String underlyingSymbol) throws Exception {
		Double derivativePnlValue = watchlistItem.getTotalMTM();

		Double underlyingBFPnlValue = underlying.getBFPnl();

		log.info("derivativePnlValue : +" + derivativePnlValue);
		log.info("underlyingBFPnlValue : +" + underlyingBFPnlValue);

		Double underlyingNewBFPnlValue = derivativePnlValue
				+ underlyingBFPnlValue;

		// set WatchlistItem
		underlying.setBFPnl(underlyingNewBFPnlValue);

		// Persist WatchlistItem
		WatchList watchlist = persistenceManager
				.retrieveWatchlistItem(underlyingSymbol).get(0);
		watchlist.setBFPnl(underlyingNewBFPnlValue);

		persistenceManager.updateWatchlist(watchlist);

		log.info("Successfully moved MTM from derivative to underlying");

	}

	/**
	 * The DB row is removed first. If that throws, the quote subscription and the in-memory item
	 * stay. Every in-memory entry with this symbol is removed, not just the first.
	 */
	private void removeWatchlistItem(String symbol) throws Exception {
		persistenceManager.processRemoveSymbolFromWatchListEvent(symbol);

		eventManager.unsubscribe(QuoteEvent.class, symbol, this);
		Iterator<WatchlistItem> iter = watchlistData.getWatchlistItems().iterator();
		while (iter.hasNext()) {
			WatchlistItem entry = iter.next();
			if (symbol.equals(entry.getSymbol())) {
				iter.remove();
			}
		}

		log.info("Removed symbol from watchlist:" + symbol);

	}

	/**
	 * Removes SystemGreeks entries whose expiry is in the past, through the iterator so the list
	 * can be changed while walking it.
	 */
	private void deleteExpiredDataFromSystemGreeks(){
		// Try to delete Expired Items from System Greeks
		Iterator<SystemGreeks> iter = watchlistData.getSystemGreeks().iterator();
		while (iter.hasNext()) {
			SystemGreeks systemGreeks = iter.next();
			int expiry = systemGreeks.getExpiry();

			boolean expired = TimeUtil.isTimeInPast(expiry);

			if(expired){
				try{
					log.info("Going to remove expired System Greek from system greeks, Symbol  : "+systemGreeks.getSymbol());
					iter.remove();
					log.info("Expired System Greek from system greeks removed, Symbol :  "+systemGreeks.getSymbol());
				}catch(Exception e){
					log.info("Error while removing expired System Greek from System Greeks, Symbol : "+systemGreeks.getSymbol(),e);
				}
			}
		}

		
	}
	/**
	 * Update OpenPos,Lots variables.
	 * 
	 * @param event
	 */
	public void processUpdateChildOrderEvent(UpdateChildOrderEvent event) {
		Execution execution = event.getExecution();

		if (event.getExecution() != null) {
			processExecution(execution);
		}

	}

	/**
	 * Shared by live order updates and the startup replay. It makes sure the symbol is on the
	 * watchlist, books the fill into BF or today's figures by creation date, recomputes open
	 * position and lots, and sends a local-or-remote update.
	 */
	protected void processExecution(Execution execution) {
		log.info("Recieved UpdateChildOrderEvent for a new execution");
		String symbol = execution.getSymbol();

		// A null event means any rows this creates are recorded under the default user id.
		WatchlistItem watchlistItem = addSymbolToWatchList(symbol, null);
		// Bring forward old/BF
		if (execution.getCreated().before(onlyDate)) {
			updateBFDetails(execution, watchlistItem);
		} else {
			// Update today's details
			updateTodayDetails(execution, watchlistItem);
		}

		updateTotalDetails(watchlistItem);
		log.info("Instrument:" + symbol + ", Current Position:"
				+ watchlistItem.getOpenPos());

		// Send Watchlist Update Event
		try {
			WatchlistUpdateEvent watchlistUpdateEvent = new WatchlistUpdateEvent(null,
					null, watchlistData);
			watchlistUpdateEvent.setErrorCode(getMTMLimitErrorCode());
			watchlistUpdateEvent.setSystemTrade(tradeManager.getSystemTrade());
			eventManager.sendLocalOrRemoteEvent(watchlistUpdateEvent);
		}catch(Exception e){
			log.error("Error while sending watchlist update event",e);
		}
	}

	
	/**
	 * Open position is BF quantity plus today's net position, and lots is that divided by the lot
	 * size. For example, BF 150 and net -50 with lot size 50 give open 100 and lots 2. The symbol
	 * must have reference data.
	 */
	protected void updateTotalDetails(WatchlistItem watchlistItem) {
		double totalQty = watchlistItem.getBFQty() + watchlistItem.getNetPos();
		
		RefData refData = refDataManager.getRefData(watchlistItem.getSymbol());
		double noOfLots = totalQty/refData.getLotSize();
		
		watchlistItem.setLots(noOfLots);
		watchlistItem.setOpenPos(totalQty);
	}

	
	protected void updateBFDetails(Execution execution,
			WatchlistItem watchlistItem) {

		// Buys are positive and sells negative. The same signed quantity feeds both the position
		// and the P&L formula.
		double qty = execution.getSide().isBuy() ? execution.getQuantity()
				: -execution.getQuantity();

		double oldPos = watchlistItem.getBFQty();
		double newPos = oldPos + qty;

		double oldAvgPx = watchlistItem.getBFPrice();
		double newAvgPx = oldAvgPx;

		double oldPnl = watchlistItem.getBFPnl();
		double newPnl = oldPnl;

		// Update BF PNL if quantity is reduced
		if (Math.abs(oldPos) > Math.abs(newPos)) {
			newPnl += qty * (oldAvgPx - execution.getPrice());
		} else {
			newAvgPx = ((oldPos * oldAvgPx) + (qty * execution.getPrice()))
					/ newPos;
		}

		// For carried-over positions the expense is taken straight out of BF P&L. The log line
		// below prints P&L before this deduction.
		double expense = expenseCalculator.calculateExpense(execution);
		watchlistItem.setBFPnl(newPnl - expense);
		watchlistItem.setBFPrice(newAvgPx);
		watchlistItem.setBFQty(newPos);

		log.info("Symbol:" + watchlistItem.getSymbol() + ", BF Position:"
				+ newPos + ", BF Avg. Price:" + newAvgPx + ", BF Pnl:" + newPnl);

	}

	
	/**
	 * Same average-price and realised-P&L rules as updateBFDetails, applied to today's net
	 * position. It also keeps gross buy and sell totals and accumulates the expense separately in
	 * todayExpense instead of subtracting it from today's P&L.
	 */
	protected void updateTodayDetails(Execution execution,
			WatchlistItem watchlistItem) {
		double qty = execution.getSide().isBuy() ? execution.getQuantity()
				: -execution.getQuantity();

		double oldPos = watchlistItem.getNetPos();
		double newPos = oldPos + qty;

		double oldAvgPx = watchlistItem.getTodayAvgPrice();
		double newAvgPx = oldAvgPx;

		double oldPnl = watchlistItem.getTodayPnl();
		double newPnl = oldPnl;

		// Update today's PNL if quantity is reduced
		if (Math.abs(oldPos) > Math.abs(newPos)) {
			newPnl += qty * (oldAvgPx - execution.getPrice());
		} else {
			newAvgPx = ((oldPos * oldAvgPx) + (qty * execution.getPrice()))
					/ newPos;
		}

		// Buy and sell totals stay positive. A sell of 30 adds 30 to the sell total.
		if (qty > 0) {
			watchlistItem.setBuyQty(qty + watchlistItem.getBuyQty());
		} else {
			watchlistItem.setSellQty(Math.abs(qty)
					+ watchlistItem.getSellQty());
		}

		double expense = expenseCalculator.calculateExpense(execution);
		double previousExpense = watchlistItem.getTodayExpense();
		watchlistItem.setTodayExpense(previousExpense + expense);
		watchlistItem.setTodayPnl(newPnl);
		watchlistItem.setTodayAvgPrice(newAvgPx);
		watchlistItem.setNetPos(newPos);

		log.info("Symbol:" + watchlistItem.getSymbol() + ", Today Position:"
				+ newPos + ", Today Avg. Price:" + newAvgPx + ", Today Pnl:"
				+ newPnl);
	}

	
	/**
	 * Update today's MTM. Expenses are also being deducted here
	 * 
	 * @param watchlistItem
	 */
	protected void updateTodayMTM(WatchlistItem watchlistItem) {
		StrategyUtil.updateTodayMTM(watchlistItem);
	}

	
	//Total MTM = EOD positions( from BF qty ) + current positions( netpos )
	//Yesterday's MTM = EOD positions( from BF qty )
	/**
	 * Calculate total MTM for position (accumulates previous day position)
	 * 
	 * @param watchlistItem
	 */
	protected void updateTotalMTM(WatchlistItem watchlistItem) {
		StrategyUtil.updateTotalMTM(watchlistItem);
	}

	
	
	/**
	 * Timer-driven cycle. Quotes come first, because greeks use LTP and open position. MTM comes
	 * next, and the snapshot is sent last. Unlike processExecution, this sends remote only.
	 */
	protected void updateWatchListData() {

		loadQuotes();
		updateGreeks();
		updateMTM();

		try {
			WatchlistUpdateEvent watchlistUpdateEvent = new WatchlistUpdateEvent(null,
					null, watchlistData);

			watchlistUpdateEvent
					.setErrorCode(getMTMLimitErrorCode());
			watchlistUpdateEvent.setSystemTrade(tradeManager.getSystemTrade());
			eventManager.sendRemoteEvent(watchlistUpdateEvent);
		}catch(Exception e){
			log.error("Error while sending watchlist update event",e);
		}
	}

	/**
	 * Has a side effect: a loss larger than the limit switches system trading off and returns 1.
	 * Gains never trip it. For example, with total MTM -12000 and limit 10000 it returns 1, and
	 * with -8000 it returns 0.
	 */
	private int getMTMLimitErrorCode() {
		if(watchlistData.getTotalMTM()<0 && Math.abs(watchlistData.getTotalMTM())>getTotalMtmLimit()){
			tradeManager.setSystemTrade(TradeState.Off);
			return 1;
		}
		return 0;
	}

	/**
	 * Reads the static limit on each call, so a change to it applies at the next check.
	 */
	private double getTotalMtmLimit() {
		return MTMRiskCheck.totalMtmLimit;
	}

	/**
	 * Update gamma, vega, theta, delta, iv and adjusted vol for a watchlist
	 * item and also update the neutral limit.
	 * 
	 * @param watchlistItem
	 */
	protected void updateGreeksForWatchlistItem(WatchlistItem watchlistItem) {
		double delta;
		double gamma;
		double vega;
		double theta;
		double iv;
		double adjIV;
		if (OptionType.XX.toString().equals(watchlistItem.getOptionType())) {
			delta = 1;
			gamma = 0;
			vega = 0;
			theta = 0;
			iv = 0;
			adjIV = 0;
		} else {
			OptionDetails greeks = calculateGreeks(watchlistItem);
			delta = greeks.getDelta();
			gamma = greeks.getGamma();
			vega = greeks.getVega();
			theta = greeks.getTheta();
			// The solved volatility is a fraction. Multiplying by 100 puts it on the same
			// percentage scale as yesterdayIV, so the difference below is in the same units.
			iv = greeks.getVolatility() * 100;
			adjIV = getAdjustedIV(watchlistData, watchlistItem, dmaHelper, 1) * 100;
		}

		watchlistItem.setDelta(delta);
		watchlistItem.setGamma(gamma);
		watchlistItem.setVega(vega);
		watchlistItem.setTheta(theta);

		// Open position must already be current, from updateTotalDetails. For example, delta 0.4
		// on an open position of -100 gives a delta value of -40.
		watchlistItem.setDeltaValue(delta * watchlistItem.getOpenPos());
		watchlistItem.setGammaValue(gamma * watchlistItem.getOpenPos());
		watchlistItem.setVegaValue(vega * watchlistItem.getOpenPos());
		watchlistItem.setThetaValue(theta * watchlistItem.getOpenPos());

		watchlistItem.setIv(iv);
		watchlistItem.setIvDiff(iv - watchlistItem.getYesterdayIV());
		// Adjusted vol
		watchlistItem.setAdjustedVol(adjIV);
		// The neutral limit is updated only when the risk property exists. Otherwise the item
		// keeps its previous value.
		String deltaNeutralMaxLimit = riskManager
				.getRiskPropertyValue("Delta Neutral Max Limit");

		if (deltaNeutralMaxLimit != null) {
			double neutralLimit = Double.valueOf(deltaNeutralMaxLimit);
			watchlistItem.setNeutralLimit(neutralLimit);
		}
	}



	/**
	 * Get adjusted volatility. Adjusted volatility will be given based on
	 * number of days
	 * 
	 * @param watchlistData
	 * @param watchlistItem
	 * @param dmaHelper
	 * @param daysToAdjust
	 * @return
	 */
	public double getAdjustedIV(WatchlistData watchlistData,
			WatchlistItem watchlistItem, DMAHelper dmaHelper, int daysToAdjust) {
		double strikePrice = Double.parseDouble(watchlistItem.getStrikePrice());
		strikePrice = strikePrice / 100;

		int secondsTillExpiry = watchlistItem.getExpiry();
		String optionType = watchlistItem.getOptionType();
		Boolean callOption = false;
		if (OptionType.CE.toString().equals(optionType)) {
			callOption = true;
		}

		double optionPrice = watchlistItem.getYesterdayCP();
		double spotPrice = watchlistData.getWatchlistItem(
				watchlistItem.getUnderlyingSymbol()).getYesterdayCP();

		return getAdjustedIV(strikePrice, secondsTillExpiry, callOption,
				optionPrice, spotPrice, dmaHelper, daysToAdjust);
	}

	/**
	 * Calculate adjusted implied volatility - volatility today when we have
	 * adjusted old IV
	 * 
	 * @param strikePrice
	 * @param secondsTillExpiry
	 * @param callOption
	 * @param optionPrice
	 * @param spotPrice
	 * @param dmaHelper
	 * @param daysToAdjust
	 * @return
	 */
	public double getAdjustedIV(double strikePrice, int secondsTillExpiry,
			Boolean callOption, double optionPrice, double spotPrice,
			DMAHelper dmaHelper, int daysToAdjust) {

		double ivFromYesterday = StrategyUtil.getAdjustedIV(strikePrice,
				secondsTillExpiry, callOption, optionPrice, spotPrice,
				dmaHelper, daysToAdjust);
		double iv = StrategyUtil.getIV(strikePrice, secondsTillExpiry,
				callOption, optionPrice, spotPrice);

		return iv - ivFromYesterday;

	}

	/**
	 * Calculate Greeks
	 * 
	 * @param watchlistItem
	 * @return OptionDetails
	 */
	public OptionDetails calculateGreeks(WatchlistItem watchlistItem){
		double strikePrice = Double.parseDouble(watchlistItem.getStrikePrice());
		strikePrice = strikePrice / 100;

		int secondsTillExpiry = watchlistItem.getExpiry();
		double timeToExpire = StrategyUtil.getTimeToExpire(secondsTillExpiry);
		
		String optionType = watchlistItem.getOptionType();
		Boolean callOption = false;
		if (OptionType.CE.toString().equals(optionType)) {
			callOption = true;
		}

		double optionPrice = watchlistItem.getLTP();
		double spotPrice = watchlistData.getWatchlistItem(
				watchlistItem.getUnderlyingSymbol()).getLTP();

		double interestRate = 0.0;
		double impliedVolatility = BlackScholesFormula.calculateImpliedVolatility (callOption,
				spotPrice, strikePrice, interestRate, timeToExpire, 
				optionPrice);
		
		OptionDetails request = new OptionDetails(callOption, spotPrice, strikePrice, 
				interestRate, timeToExpire, impliedVolatility);
		
		OptionDetails response =  BlackScholesFormula.calculateWithGreeks(request);
		
		return response;
	}


	/**
	 * Update Greeks of the symbol
	 */
	protected void updateGreeks() {
		//Need to reset all symbols
		for (SystemGreeks systemGreeks : watchlistData.getSystemGreeks()) {
			//For all underlying symbol
			systemGreekDelta.put(systemGreeks.getSymbol(),0D);
			
			systemGreeks.setGammaValue(0);
			systemGreeks.setVegaValue(0);
			systemGreeks.setThetaValue(0);
			systemGreeks.setCallVega(0);
			systemGreeks.setPutVega(0);
		}
		
		for (WatchlistItem watchlistItem : watchlistData.getWatchlistItems()) {
			updateGreeksForWatchlistItem(watchlistItem);

			for (SystemGreeks systemGreeks : watchlistData.getSystemGreeks()) {
				if (watchlistItem.getUnderlyingSymbol().equals(
						systemGreeks.getSymbol())) {
					//Get total delta
					double totalDelta = systemGreekDelta.get(systemGreeks.getSymbol()) + watchlistItem.getDeltaValue();
					double totalGamma = systemGreeks.getGammaValue()
							+ watchlistItem.getGammaValue();
					double totalVega = systemGreeks.getVegaValue()
							+ watchlistItem.getVegaValue();
					double totalTheta = systemGreeks.getThetaValue()
							+ watchlistItem.getThetaValue();

					double callVega = systemGreeks.getCallVega();
					double putVega = systemGreeks.getPutVega();
					// Vega is also split by option type. Futures and other types add to the total
					// vega but not to the call or put vega.
					if (OptionType.CE.toString().equals(
							watchlistItem.getOptionType())) {
						callVega = systemGreeks.getCallVega()
								+ watchlistItem.getVegaValue();
					} else if (OptionType.PE.toString().equals(
							watchlistItem.getOptionType())) {
						putVega = systemGreeks.getPutVega()
								+ watchlistItem.getVegaValue();
					}

					systemGreekDelta.put(systemGreeks.getSymbol(), totalDelta);
					systemGreeks.setGammaValue(totalGamma);
					systemGreeks.setVegaValue(totalVega);
					systemGreeks.setThetaValue(totalTheta);

					// Hedge quantity is the negated running delta. It is rewritten per item, so
					// after the loop it matches the final total. For example, a future delta value
					// of 50 plus an option delta value of -40 gives a total of 10 and a to-neutral
					// value of -10.
					systemGreeks.setToNeutral(totalDelta * -1);
					systemGreeks.setCallVega(callVega);
					systemGreeks.setPutVega(putVega);
				}
			}
		}
		
		//Calculate delta
		for (SystemGreeks systemGreeks : watchlistData.getSystemGreeks()) {
			systemGreeks.setDeltaValue(systemGreekDelta.get(systemGreeks.getSymbol()));
		}
	}

	/**
	 * Update MTM, Expenses and margin MTM is slightly more complex because it
	 * includes both previous day position and today's position
	 */
	protected void updateMTM() {
		double totalMTM = 0;
		double todayMTM = 0;
		double todayExpense = 0;
		// Reset first, because the loop below only adds onto these fields.
		for (SystemGreeks systemGreeks : watchlistData.getSystemGreeks()) {
			systemGreeks.setTmpMargin(0D);
			systemGreeks.setMTM(0);
			systemGreeks.setPremiumUsed(0D);
			systemGreeks.setYesterdayToTodayMTM(0);
		}
		
		for (WatchlistItem watchlistItem : watchlistData.getWatchlistItems()) {
			updateTodayMTM(watchlistItem);
			updateTotalMTM(watchlistItem);

			todayExpense += watchlistItem.getTodayExpense();
			todayMTM += watchlistItem.getTodayMTM();
			totalMTM += watchlistItem.getTotalMTM();

			for (SystemGreeks systemGreeks : watchlistData.getSystemGreeks()) {
				if (watchlistItem.getUnderlyingSymbol().equals(
						systemGreeks.getSymbol())) {
					double totalSystemGreekMTM = systemGreeks.getMTM()
							+ watchlistItem.getTotalMTM();
					
					double yesterdayToTodayMtm = systemGreeks.getYesterdayToTodayMTM()
							+ watchlistItem.getYesterdayToTodayMtm();
					
					// Margin is calculated on the underlying's yesterday closing price
					String underlyingSymbol = watchlistItem
							.getUnderlyingSymbol();
					// Margin for every item on an underlying uses that underlying's yesterday
					// close. This requires the underlying item to exist in the watchlist.
					double underlyingSymbolYCP = watchlistData
							.getWatchlistItem(underlyingSymbol)
							.getYesterdayCP();

					double currentMarginUsed = systemGreeks.getTmpMargin()
							+ marginCalculator.getMarginUsed(refDataManager,
									watchlistItem, underlyingSymbolYCP);

					
					systemGreeks.setMTM(totalSystemGreekMTM);
					systemGreeks.setYesterdayToTodayMTM(yesterdayToTodayMtm);
					systemGreeks.setTmpMargin(currentMarginUsed);
					
					double currentPremiumUsed = 
							systemGreeks.getPremiumUsed() + marginCalculator.getPremiumUsed(refDataManager, watchlistItem);
					systemGreeks.setPremiumUsed(currentPremiumUsed);
				}
			}
		}

		watchlistData.setTodayExpenses(todayExpense);
		watchlistData.setTodayMTM(todayMTM);
		watchlistData.setTotalMTM(totalMTM);


		for (SystemGreeks systemGreeks : watchlistData.getSystemGreeks()) {
			// Premium is added to margin only when positive. A total of zero or below leaves
			// margin as the margin calculator produced it.
			if(systemGreeks.getPremiumUsed()>0){
				systemGreeks.setTmpMargin(systemGreeks.getTmpMargin() 
						+ systemGreeks.getPremiumUsed());
			}
			systemGreeks.setCurrentMargin(systemGreeks.getTmpMargin());
			// Yesterday's MTM is today's total minus the yesterday-to-today part. For example,
			// 5000 - 1200 gives 3800.
			systemGreeks.setYesterdayMTM(systemGreeks.getMTM()-systemGreeks.getYesterdayToTodayMTM());
		}
	}

	/**
	 * @return the persistenceManager
	 */
	public PersistenceManager getPersistenceManager() {
		return persistenceManager;
	}

	/**
	 * @param persistenceManager
	 *            the persistenceManager to set
	 */
	public void setPersistenceManager(PersistenceManager persistenceManager) {
		this.persistenceManager = persistenceManager;
	}

	/**
	 * @return the refDataManager
	 */
	public DBReferenceDataManager getRefDataManager() {
		return refDataManager;
	}

	/**
	 * @param refDataManager
	 *            the refDataManager to set
	 */
	public void setRefDataManager(DBReferenceDataManager refDataManager) {
		this.refDataManager = refDataManager;
	}

	/**
	 * @return the scheduleManager
	 */
	public ScheduleManager getScheduleManager() {
		return scheduleManager;
	}

	/**
	 * @param scheduleManager
	 *            the scheduleManager to set
	 */
	public void setScheduleManager(ScheduleManager scheduleManager) {
		this.scheduleManager = scheduleManager;
	}

	/**
	 * @return the futureOrderSymbol
	 */
	public String getFutureOrderSymbol() {
		return futureOrderSymbol;
	}

	/**
	 * @param futureSymbol
	 *            the futureOrderSymbol to set
	 */
	public void setFutureOrderSymbol(String futureSymbol) {
		this.futureOrderSymbol = futureSymbol;
	}

	/**
	 * @return the expenseCalculator
	 */
	public ExpenseCalculator getExpenseCalculator() {
		return expenseCalculator;
	}

	/**
	 * @param expenseCalculator
	 *            the expenseCalculator to set
	 */
	public void setExpenseCalculator(ExpenseCalculator expenseCalculator) {
		this.expenseCalculator = expenseCalculator;
	}

	/**
	 * @return the contractDataProvider
	 */
	public ContractDataProvider getContractDataProvider() {
		return contractDataProvider;
	}

	/**
	 * @param contractDataProvider
	 *            the contractDataProvider to set
	 */
	public void setContractDataProvider(
			ContractDataProvider contractDataProvider) {
		this.contractDataProvider = contractDataProvider;
	}

	/**
	 * @return the dmaHelper
	 */
	public DMAHelper getDmaHelper() {
		return dmaHelper;
	}

	/**
	 * @param dmaHelper
	 *            the dmaHelper to set
	 */
	public void setDmaHelper(DMAHelper dmaHelper) {
		this.dmaHelper = dmaHelper;
	}

	/**
	 * @return the tradeManager
	 */
	public TradeManager getTradeManager() {
		return tradeManager;
	}

	/**
	 * @param tradeManager
	 *            the tradeManager to set
	 */
	public void setTradeManager(TradeManager tradeManager) {
		this.tradeManager = tradeManager;
	}

	/**
	 * Returns the live object the worker thread keeps mutating, not a copy.
	 */
	public WatchlistData getWatchlistData() {
		return watchlistData;
	}


	/**
	 * Returns the live set that processSetDeltaNeutralRequestEvent clears and refills.
	 */
	public Set<WatchlistItem> getDeltaNeutralItemSet() {
		return deltaNeutralItemSet;
	}

	public MarginCalculator getMarginCalculator() {
		return marginCalculator;
	}

	public void setMarginCalculator(MarginCalculator marginCalculator) {
		this.marginCalculator = marginCalculator;
	}

	public AlgoRiskManager getRiskManager() {
		return riskManager;
	}

	public void setRiskManager(AlgoRiskManager riskManager) {
		this.riskManager = riskManager;
	}

	public MarketDataManager getMarketDataManager() {
		return marketDataManager;
	}

	public void setMarketDataManager(MarketDataManager marketDataManager) {
		this.marketDataManager = marketDataManager;
	}
}
