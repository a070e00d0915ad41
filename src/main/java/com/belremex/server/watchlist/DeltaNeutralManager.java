/*
 * Keeps the summed watchlist delta near a risk limit by sending hedge orders from a single worker
 * thread. When enabled, init subscribes to parent-order replies and child-order updates, schedules
 * a repeating timer and starts the thread. Every one of these events is queued onto that thread,
 * so handlers run one after another. On each tick, unless system trading is Off, it cancels hedge
 * orders still tracked from earlier ticks and sums delta over the system greeks. Once the absolute
 * sum has stayed above the configured limit for maxDeltaOutMillis, it trades the one flagged
 * future, or the flagged call and put pair. Transaction ids link each entered order to its reply,
 * whose parent id is tracked until a child update reports it filled, cancelled or rejected.
 */
package com.belremex.server.watchlist;

import com.belremex.common.business.RefDataField;
import com.belremex.common.event.AsyncEvent;
import com.belremex.common.event.AsyncTimerEvent;
import com.belremex.common.event.IAsyncEventInbox;
import com.belremex.common.event.IAsyncExecuteEventListener;
import com.belremex.common.event.IRemoteEventManager;
import com.belremex.common.event.ScheduleManager;
import com.belremex.common.event.order.EnterParentOrderReplyEvent;
import com.belremex.common.event.order.UpdateChildOrderEvent;
import com.belremex.common.staticdata.RefData;
import com.belremex.common.type.ExecType;
import com.belremex.common.type.InstrumentType;
import com.belremex.common.type.OrderSide;
import com.belremex.common.type.TradeState;
import com.belremex.common.util.IdGenerator;
import com.belremex.common.util.PriceUtils;
import com.belremex.common.watchlist.SystemGreeks;
import com.belremex.common.watchlist.WatchlistItem;
import com.belremex.event.AsyncExecuteEventThread;
import com.belremex.server.DBReferenceDataManager;
import com.belremex.strategy.risk.AlgoRiskManager;
import com.belremex.strategy.utils.StrategyUtil;
import com.belremex.strategy.utils.TradeManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DeltaNeutralManager implements IAsyncExecuteEventListener {
	
	private static final Logger log = LoggerFactory.getLogger(DeltaNeutralManager.class);
	
	/**
	 * The same instance is scheduled in init and cancelled in uninit, so the schedule manager can
	 * match the two calls.
	 */
	private AsyncTimerEvent timerEvent = new AsyncTimerEvent();
	/**
	 * Passed to the schedule manager as the repeat interval of the tick.
	 */
	private int timerInterval = 1000;
	
	@Autowired
	private IRemoteEventManager eventManager;
	
	@Autowired
	private ScheduleManager scheduleManager;
	
	private WatchlistManager watchlistManager;
	
	/**
	 * Holds the ids of orders this class entered, so that maintainOrderList can pick its own
	 * replies out of every parent-order reply on the bus.
	 */
	private Set<String> transactionIdSet = new HashSet<String>();
	/**
	 * Parent ids of hedge orders that may still be open; each tick cancels every id left here.
	 */
	private Set<String> parentOrderIdSet = new HashSet<String>();
	/**
	 * Read only by init, so it must be set before the container calls init or no subscription,
	 * timer or thread is set up.
	 */
	private boolean deltaNeutralEnabled;
	private AlgoRiskManager riskManager;
	
	private DBReferenceDataManager refDataManager;
	
	private TradeManager tradeManager;
	
	/**
	 * Starting at zero means the first out-of-limit tick already sees a gap of at least 5000 ms,
	 * so the first hedge is not delayed.
	 */
	private long lastDeltaInTime = 0;
	/**
	 * How long delta must stay continuously outside the limit before a hedge is sent.
	 */
	private int maxDeltaOutMillis = 5000;
	
	/**
	 * Dispatches each queued event by its type; events of any other type are dropped.
	 */
	private AsyncExecuteEventThread thread = new AsyncExecuteEventThread() {
		@Override
		protected void onNormalEvent(AsyncEvent event) {
			if(event instanceof AsyncTimerEvent) {
				checkDeltaNeutral();
			}
			else if(event instanceof EnterParentOrderReplyEvent) {
				maintainOrderList((EnterParentOrderReplyEvent) event);
			}
			else if(event instanceof UpdateChildOrderEvent) {
				processUpdateChildOrderEvent((UpdateChildOrderEvent) event);
			}
		}
	};
	
	@Override
	public void onEvent(AsyncEvent event) {
		// Only queues the event, so the caller's thread never runs hedging logic.
		thread.addEvent(event);
	}

	@Override
	public IAsyncEventInbox getInbox() {
		// Exposes the worker thread as the inbox, so events delivered through it are handled on
		// the same thread as onEvent's.
		return this.thread;
	}
	
	@PostConstruct
	public void init() {
		// With the flag off, nothing is subscribed or scheduled and the thread is never started.
		if(deltaNeutralEnabled) {
			log.info("In init of DeltaNeutralManager");
			eventManager.subscribe(EnterParentOrderReplyEvent.class, this);
			eventManager.subscribe(UpdateChildOrderEvent.class, this);
			scheduleManager.scheduleRepeatTimerEvent(timerInterval, this, timerEvent);
			thread.setName("Delta Neutral Manager");
			thread.start();
		}
		else {
			log.info("Delta Neutral not enabled");
		}
	}
	
	/**
	 * Undoes init in the same order: subscriptions, then the timer, then the thread. It runs
	 * whether or not the flag was set.
	 */
	@PreDestroy
	public void uninit() {
		log.info("In Uninit of DeltaNeutralManager");
		eventManager.unsubscribe(EnterParentOrderReplyEvent.class, this);
		eventManager.unsubscribe(UpdateChildOrderEvent.class, this);
		scheduleManager.cancelTimerEvent(timerEvent);
		thread.exit();
	}
	
	public void checkDeltaNeutral() {
		TradeState tradeState = tradeManager.getSystemTrade();
		// Compared by name, so any state whose name is not "Off" lets the tick go on.
		if(TradeState.Off.name().equals(tradeState.name())) {
			return;
		}
		
		//check any previous pending orders which are open and cancel it
		cancelPendingOrders();
		
		//check those items which have delta_neutral flag as true
		Set<WatchlistItem> deltaNeutralItemList = watchlistManager.getDeltaNeutralItemSet();
		
		//check the delta max limit
		double maxDelta = Double.valueOf(riskManager.getRiskPropertyValue("Delta Neutral Max Limit"));
		
		// Signed sum, so long and short positions offset each other: 120 and -50 give 70.
		double currentDelta = 0;
		//get the sum of all deltas
		for(SystemGreeks systemGreeks : watchlistManager.getWatchlistData().getSystemGreeks()) {
			currentDelta += systemGreeks.getDeltaValue();
		}
		
		// The limit read above is passed on as-is, with no check that it is positive.
		boolean doNeutral = doDeltaNeutral(currentDelta, maxDelta);
		if(doNeutral) {
			//do delta neutral
			getDeltaNeutralPosition(maxDelta, currentDelta, deltaNeutralItemList, eventManager);
		}
	}

	private void cancelPendingOrders() {
		// Ids leave this set only in processUpdateChildOrderEvent, so each tracked order is
		// cancelled again on every tick until it is filled, cancelled or rejected.
		for(String parentOrderId : parentOrderIdSet) {
			StrategyUtil.cancelParentOrder(eventManager, parentOrderId);
		}	
	}

	/**
	 * The time of the last in-limit tick is kept, and true is returned only when that time is at
	 * least maxDeltaOutMillis ago. With a limit of 100, a delta of 150 at t=12000 after last being
	 * in limit at t=7000 gives true. The same delta at t=10000 gives false. An in-limit tick
	 * resets the time, so it always returns false.
	 */
	private boolean doDeltaNeutral(double currentDelta, double maxDelta) {
		boolean doNeutral = true;
		// A delta exactly equal to the limit counts as within it.
		if(!(Math.abs(currentDelta) > maxDelta)) {
			//within limit, set the last time when delta is within limit
			lastDeltaInTime = System.currentTimeMillis();
		}
		
		long currentTime = System.currentTimeMillis();
		if((currentTime - lastDeltaInTime) >= maxDeltaOutMillis) {
			//do delta neutral if delta has been out of limit more than maxDeltaOutMillis
			doNeutral = true;
		}
		else {
			doNeutral = false;
		}
		return doNeutral;
	}

	/**
	 * deltaDiff is how far the absolute delta is past the limit: delta 180 and limit 100 give 80.
	 * Only sets of exactly one or two items do anything. The sign checks in each branch repeat the
	 * limit test because this method is public and does not rely on doDeltaNeutral.
	 */
	public void getDeltaNeutralPosition(double maxDelta, double currentDelta,
			Set<WatchlistItem> deltaNeutralItemSet, IRemoteEventManager eventManager) {
		//do selling of future or buy/sell of call and put if delta goes beyond limit
		double deltaDiff = Math.abs(currentDelta) - maxDelta;
		// The single item is traded only if it is an index future.
		if(deltaNeutralItemSet.size() == 1) {
			WatchlistItem watchlistItem = deltaNeutralItemSet.iterator().next();
			if(InstrumentType.FUTIDX.toString().equals(watchlistItem.getInstrumentName())) {
				String symbol = watchlistItem.getSymbol();
				RefData refData = refDataManager.getRefData(symbol);
				// The defaults 75 and 0.05 apply only when no reference data exists for the
				// symbol.
				int lotSize = 75;
				double tickSize = 0.05;	//default tick size to be 0.05
				if (refData != null) {
					lotSize = refData.get(int.class, "Lot size");
					tickSize = refData.get(double.class, RefDataField.TICK_SIZE.value());
					// A stored tick of 5 becomes 0.05 in price terms.
					tickSize = tickSize * 0.01;	//scale stored tick size to price units
				}
				// With a 0.05 tick the price moves by 0.25 past the touch, so the order crosses
				// the spread.
				double priceDrop = tickSize * 5;	//five ticks
				// Positive delta is reduced by selling the future.
				if(currentDelta > 0 && currentDelta > maxDelta) {
					//sell the future
					double price = watchlistItem.getBid();
					
					price = price - priceDrop;
					price = (price * 100)/100;
					// The grid is always 0.05 whatever the reference tick size. A bid of 100.37
					// minus 0.25 gives 100.12, and 2002.4 rounds to 2002, so the order price is
					// 100.1.
					price = Math.round(price * 20) / 20.0;
					
					//price is rounded to the nearest 0.05
					
					double qty = PriceUtils.getRoundedByLotSize(deltaDiff, lotSize);
					// deltaDiff is used directly as the quantity. When rounding it by lot size
					// gives zero, exactly one lot is sent instead.
					if(qty == 0) {
						//fall back to one lot
						qty = lotSize;
					}
					// The id is recorded before the order is entered, so the reply can never
					// arrive before its id is known.
					String txId = getNextTxId();
					transactionIdSet.add(txId);
					log.info("Going to do delta neutral by selling future");
					// Quantity and price travel as strings, so a one-lot quantity of 75 is sent as
					// "75.0".
					StrategyUtil.enterSingleOrder(eventManager, watchlistItem.getSymbol(), OrderSide.Sell.toString(), String.valueOf(qty), String.valueOf(price), txId);
				}
				else if(currentDelta < 0 && Math.abs(currentDelta) > maxDelta) {
					//buy the future
					double price = watchlistItem.getAsk();
					// A buy pays above the ask: 100.10 plus 0.25 gives 100.35, already on the 0.05
					// grid.
					price = price + priceDrop;
					price = (price * 100)/100;
					price = Math.round(price * 20) / 20.0;

					double qty = PriceUtils.getRoundedByLotSize(deltaDiff, lotSize);
					if(qty == 0) {
						qty = lotSize;
					}
					String txId = getNextTxId();
					transactionIdSet.add(txId);
					log.info("Going to do delta neutral by buying future");
					StrategyUtil.enterSingleOrder(eventManager, watchlistItem.getSymbol(), OrderSide.Buy.toString(), String.valueOf(qty), String.valueOf(price), txId);
				}
			}
		}
		else if(deltaNeutralItemSet.size() == 2) {
			//one call and one put are expected
			
			Iterator<WatchlistItem> iterator = deltaNeutralItemSet.iterator();
			// Items come in set iteration order, so either the call or the put may be first; the
			// two branches below cover both orders.
			WatchlistItem watchlistItem1 = null;
			if(iterator.hasNext()) {
				watchlistItem1 = iterator.next();
			}
			WatchlistItem watchlistItem2 = null;
			if(iterator.hasNext()) {
				watchlistItem2 = iterator.next();
			}
			
			// A pair with two calls or two puts is logged and skipped without trading.
			boolean isCall = StrategyUtil.isCall(watchlistItem1.getOptionType());
			if(isCall) {
				//first item is call, second item must be put
				WatchlistItem call = watchlistItem1;
				isCall = StrategyUtil.isCall(watchlistItem2.getOptionType());
				if(isCall) {
					//first and second are both calls then error
					log.error("second watchlist item should be put");
					return;
				}
				WatchlistItem put = watchlistItem2;
				
				// Both legs must be index options, and the lot and tick size of the first item are
				// applied to both legs.
				if(InstrumentType.OPTIDX.toString().equals(watchlistItem1.getInstrumentName()) &&
						InstrumentType.OPTIDX.toString().equals(watchlistItem2.getInstrumentName())){
					String symbol = watchlistItem1.getSymbol();
					RefData refData = refDataManager.getRefData(symbol);
					int lotSize = 75;
					double tickSize = 0.05;	//default tick size to be 0.05
					if (refData != null) {
						lotSize = refData.get(int.class, "Lot size");
						tickSize = refData.get(double.class, RefDataField.TICK_SIZE.value());
						tickSize = tickSize * 0.01;	//scale stored tick size to price units
					}
					double priceDrop = tickSize * 5;	//five ticks
					// Positive delta: selling the call and buying the put both lower delta, and
					// each leg aims at half the excess.
					if(currentDelta > 0 && currentDelta > maxDelta) {
						// With an excess of 80, each leg targets 40. A call delta of 0.5 then
						// gives 80 units before lot rounding.
						double callDeltaToReduce = Math.abs(deltaDiff/2);
						double callDelta = Math.abs(call.getDelta());
						
						double callQty = callDeltaToReduce/callDelta;
						double qty = PriceUtils.getRoundedByLotSize(callQty, lotSize);
						
						// A rounding result of zero or less falls back to one lot.
						if(qty <= 0) {
							qty = lotSize;
						}
						
						log.info("callDeltaToReduce:"+callDeltaToReduce+", callDelta:"+callDelta+", callQty:"+callQty+", qty:"+qty);
						String txId = getNextTxId();
						transactionIdSet.add(txId);
						
						// A zero bid or ask on either leg stops the whole pair before any order is
						// entered, so a single leg is never sent alone.
						double callPrice = call.getBid();
						if(callPrice == 0) {
							//do not do delta neutral if bid price is 0
							log.info("Not doing delta neutral as call price is 0");
							return;
						}
						
						//put ask price for calculation of put
						double putPrice = put.getAsk();
						if(putPrice == 0) {
							//do not do delta neutral if ask price is 0
							log.info("Not doing delta neutral as put price is 0");
							return;
						}
						
						//sell the call with given price
						callPrice = callPrice - priceDrop;
						callPrice = Math.round(callPrice * 20) / 20.0;
						
						double putDeltaToReduce = Math.abs(deltaDiff/2);
						double putDelta = Math.abs(put.getDelta());
						
						double putQty = putDeltaToReduce/putDelta;
						double putQtyRounded = PriceUtils.getRoundedByLotSize(putQty, lotSize);
						if(putQtyRounded <= 0) {
							putQtyRounded = lotSize;
						}
						String putTxId = getNextTxId();
						
						transactionIdSet.add(putTxId);
						
						//buy the put with given price
						putPrice = putPrice + priceDrop;
						putPrice = Math.round(putPrice * 20) / 20.0;
						// Both legs are cut to the smaller quantity: a call of 150 and a put of
						// 225 both become 150.
						if(qty < putQtyRounded) {
							putQtyRounded = qty;
						}
						else {
							qty = putQtyRounded;
						}
						
						//enter orders
						StrategyUtil.enterSingleOrder(eventManager, call.getSymbol(), OrderSide.Sell.toString(), String.valueOf(qty), String.valueOf(callPrice), txId);
						// Each leg has its own transaction id, so each reply adds its own parent
						// id for later cancellation.
						StrategyUtil.enterSingleOrder(eventManager, put.getSymbol(), OrderSide.Buy.toString(), String.valueOf(putQtyRounded), String.valueOf(putPrice), putTxId);
						log.info("Going to do delta neutral by selling call and buying put. callPrice:"+callPrice+", call qty:"+qty+", putPrice:" +putPrice+", putQtyRounded:"+putQtyRounded);
					}
					else if(currentDelta < 0 && Math.abs(currentDelta) > maxDelta) {
						// Negative delta: buying the call and selling the put both raise delta,
						// using the call ask and the put bid.
						double callDeltaToReduce = Math.abs(deltaDiff/2);
						double callDelta = Math.abs(call.getDelta());
						
						double callQty = callDeltaToReduce/callDelta;
						double qty = PriceUtils.getRoundedByLotSize(callQty, lotSize);
						if(qty <= 0) {
							qty = lotSize;
						}
						log.info("callDeltaToReduce:"+callDeltaToReduce+", callDelta:"+callDelta+", callQty:"+callQty+", qty:"+qty);
						String txId = getNextTxId();
						transactionIdSet.add(txId);
						
						// The call is bought above its ask, so the ask must be non-zero.
						double callPrice = call.getAsk();
						if(callPrice == 0) {
							//do not do delta neutral if ask price is 0
							log.info("Not doing delta neutral as call price is 0");
							return;
						}
						
						double putPrice = put.getBid();
						if(putPrice == 0) {
							//do not do delta neutral if bid price is 0
							log.info("Not doing delta neutral as put price is 0");
							return;
						}
						
						//buy the call with given price
						callPrice = callPrice + priceDrop;
						callPrice = Math.round(callPrice * 20) / 20.0;
						
						double putDeltaToReduce = Math.abs(deltaDiff/2);
						double putDelta = Math.abs(put.getDelta());
						
						double putQty = putDeltaToReduce/putDelta;
						double putQtyRounded = PriceUtils.getRoundedByLotSize(putQty, lotSize);
						if(putQtyRounded <= 0) {
							putQtyRounded = lotSize;
						}
						String putTxId = getNextTxId();
						transactionIdSet.add(putTxId);
						
						//sell the put with given price
						putPrice = putPrice - priceDrop;
						putPrice = Math.round(putPrice * 20) / 20.0;
						
						// As in the other branch, both legs trade the same quantity, so each side
						// moves the same number of units.
						if(qty < putQtyRounded) {
							putQtyRounded = qty;
						}
						else {
							qty = putQtyRounded;
						}
						
						//enter orders
						StrategyUtil.enterSingleOrder(eventManager, call.getSymbol(), OrderSide.Buy.toString(), String.valueOf(qty), String.valueOf(callPrice), txId);
						StrategyUtil.enterSingleOrder(eventManager, put.getSymbol(), OrderSide.Sell.toString(), String.valueOf(putQtyRounded), String.valueOf(putPrice), putTxId);
						log.info("Going to do delta neutral by buying call and selling put callPrice:"+callPrice+", call qty:"+qty+", putPrice:" +putPrice+", putQtyRounded:"+putQtyRounded);
					}
				}
			}
			else {
				//first is put lets check the second one
				WatchlistItem put = watchlistItem1;
				// The put-first order mirrors the call-first branch with the roles of the two
				// items swapped.
				isCall = StrategyUtil.isCall(watchlistItem2.getOptionType());
				if(!isCall) {
					//second is also put this is error 
					log.error("first watchlist item should be call");
					return;
				}
				WatchlistItem call = watchlistItem2;
				
				// Here the first item is the put, so its lot and tick size are applied to both
				// legs.
				if(InstrumentType.OPTIDX.toString().equals(watchlistItem1.getInstrumentName()) &&
						InstrumentType.OPTIDX.toString().equals(watchlistItem2.getInstrumentName())){
					String symbol = watchlistItem1.getSymbol();
					RefData refData = refDataManager.getRefData(symbol);
					int lotSize = 75;
					double tickSize = 0.05;	//default tick size to be 0.05
					if (refData != null) {
						lotSize = refData.get(int.class, "Lot size");
						tickSize = refData.get(double.class, RefDataField.TICK_SIZE.value());
						tickSize = tickSize * 0.01;	//scale stored tick size to price units
					}
					double priceDrop = tickSize * 5;	//five ticks
					// This block prices and sizes the legs exactly as the call-first positive
					// branch does.
					if(currentDelta > 0 && currentDelta > maxDelta) {
						double callDeltaToReduce = Math.abs(deltaDiff/2);
						double callDelta = Math.abs(call.getDelta());
						
						double callQty = callDeltaToReduce/callDelta;
						double qty = PriceUtils.getRoundedByLotSize(callQty, lotSize);
						
						if(qty <= 0) {
							qty = lotSize;
						}
						
						log.info("callDeltaToReduce:"+callDeltaToReduce+", callDelta:"+callDelta+", callQty:"+callQty+", qty:"+qty);
						String txId = getNextTxId();
						transactionIdSet.add(txId);
						
						double callPrice = call.getBid();
						if(callPrice == 0) {
							//do not do delta neutral if bid price is 0
							log.info("Not doing delta neutral as call price is 0");
							return;
						}
						
						//put ask price for calculation of put
						double putPrice = put.getAsk();
						if(putPrice == 0) {
							//do not do delta neutral if ask price is 0
							log.info("Not doing delta neutral as put price is 0");
							return;
						}
						
						//sell the call with given price
						callPrice = callPrice - priceDrop;
						callPrice = Math.round(callPrice * 20) / 20.0;
						
						double putDeltaToReduce = Math.abs(deltaDiff/2);
						double putDelta = Math.abs(put.getDelta());
						
						double putQty = putDeltaToReduce/putDelta;
						double putQtyRounded = PriceUtils.getRoundedByLotSize(putQty, lotSize);
						if(putQtyRounded <= 0) {
							putQtyRounded = lotSize;
						}
						String putTxId = getNextTxId();
						
						transactionIdSet.add(putTxId);
						
						//buy the put with given price
						putPrice = putPrice + priceDrop;
						putPrice = Math.round(putPrice * 20) / 20.0;
						if(qty < putQtyRounded) {
							putQtyRounded = qty;
						}
						else {
							qty = putQtyRounded;
						}
						
						//enter orders
						StrategyUtil.enterSingleOrder(eventManager, call.getSymbol(), OrderSide.Sell.toString(), String.valueOf(qty), String.valueOf(callPrice), txId);
						StrategyUtil.enterSingleOrder(eventManager, put.getSymbol(), OrderSide.Buy.toString(), String.valueOf(putQtyRounded), String.valueOf(putPrice), putTxId);
						log.info("Going to do delta neutral by selling call and buying put. callPrice:"+callPrice+", call qty:"+qty+", putPrice:" +putPrice+", putQtyRounded:"+putQtyRounded);
					}
					else if(currentDelta < 0 && Math.abs(currentDelta) > maxDelta) {
						double callDeltaToReduce = Math.abs(deltaDiff/2);
						double callDelta = Math.abs(call.getDelta());
						
						double callQty = callDeltaToReduce/callDelta;
						double qty = PriceUtils.getRoundedByLotSize(callQty, lotSize);
						if(qty <= 0) {
							qty = lotSize;
						}
						log.info("callDeltaToReduce:"+callDeltaToReduce+", callDelta:"+callDelta+", callQty:"+callQty+", qty:"+qty);
						String txId = getNextTxId();
						transactionIdSet.add(txId);
						
						double callPrice = call.getAsk();
						if(callPrice == 0) {
							//do not do delta neutral if ask price is 0
							log.info("Not doing delta neutral as call price is 0");
							return;
						}
						
						double putPrice = put.getBid();
						if(putPrice == 0) {
							//do not do delta neutral if bid price is 0
							log.info("Not doing delta neutral as put price is 0");
							return;
						}
						
						//buy the call with given price
						callPrice = callPrice + priceDrop;
						callPrice = Math.round(callPrice * 20) / 20.0;
						
						double putDeltaToReduce = Math.abs(deltaDiff/2);
						double putDelta = Math.abs(put.getDelta());
						
						double putQty = putDeltaToReduce/putDelta;
						double putQtyRounded = PriceUtils.getRoundedByLotSize(putQty, lotSize);
						if(putQtyRounded <= 0) {
							putQtyRounded = lotSize;
						}
						String putTxId = getNextTxId();
						transactionIdSet.add(putTxId);
						
						//sell the put with given price
						putPrice = putPrice - priceDrop;
						putPrice = Math.round(putPrice * 20) / 20.0;
						
						if(qty < putQtyRounded) {
							putQtyRounded = qty;
						}
						else {
							qty = putQtyRounded;
						}
						
						//enter orders
						StrategyUtil.enterSingleOrder(eventManager, call.getSymbol(), OrderSide.Buy.toString(), String.valueOf(qty), String.valueOf(callPrice), txId);
						StrategyUtil.enterSingleOrder(eventManager, put.getSymbol(), OrderSide.Sell.toString(), String.valueOf(putQtyRounded), String.valueOf(putPrice), putTxId);
						log.info("Going to do delta neutral by buying call and selling put callPrice:"+callPrice+", call qty:"+qty+", putPrice:" +putPrice+", putQtyRounded:"+putQtyRounded);
					}
				}			
			}		
		}
	}

	/**
	 * The suffix marks the ids this class makes: a generated id of 1234 becomes "1234DN".
	 */
	private String getNextTxId() {
		return IdGenerator.getInstance().getNextID()+"DN";
	}
	
	/**
	 * Replies whose transaction id this class did not create are ignored, so only its own hedge
	 * orders are later cancelled.
	 */
	private void maintainOrderList(EnterParentOrderReplyEvent event) {
		String txId = event.getTxId();
		if(transactionIdSet.contains(txId)) {
			//add to parentOrderIdSet
			parentOrderIdSet.add(event.getOrder().getId());
		}
	}
	
	/**
	 * Any child update with a terminal exec type clears its parent id. Updates for parents that
	 * are not tracked change nothing.
	 */
	private void processUpdateChildOrderEvent(UpdateChildOrderEvent event) {
		String parentOrderId = event.getOrder().getParentOrderId();
		ExecType execType = event.getExecType();
		
		//remove the parent order once nothing of it is open
		if(execType == ExecType.FILLED || execType == ExecType.CANCELED || execType == ExecType.REJECTED) {
			// A partial fill keeps the parent id, so later ticks cancel what remains of that order.
			if(parentOrderIdSet.contains(parentOrderId)) {
				parentOrderIdSet.remove(parentOrderId);
			}
		}
	}

	public WatchlistManager getWatchlistManager() {
		return watchlistManager;
	}

	/**
	 * The watchlist manager must be set before the first tick, because checkDeltaNeutral reads the
	 * flagged items and greeks from it.
	 */
	public void setWatchlistManager(WatchlistManager watchlistManager) {
		this.watchlistManager = watchlistManager;
	}

	public boolean isDeltaNeutralEnabled() {
		return deltaNeutralEnabled;
	}

	/**
	 * This flag must be set before init runs to have any effect.
	 */
	public void setDeltaNeutralEnabled(boolean deltaNeutralEnabled) {
		this.deltaNeutralEnabled = deltaNeutralEnabled;
	}

	public AlgoRiskManager getRiskManager() {
		return riskManager;
	}

	/**
	 * The risk manager must return a numeric text for "Delta Neutral Max Limit". Otherwise
	 * Double.valueOf throws and the tick ends without hedging.
	 */
	public void setRiskManager(AlgoRiskManager riskManager) {
		this.riskManager = riskManager;
	}

	public DBReferenceDataManager getRefDataManager() {
		return refDataManager;
	}

	/**
	 * Symbols missing from the reference data fall back to a lot size of 75 and a tick of 0.05.
	 */
	public void setRefDataManager(DBReferenceDataManager refDataManager) {
		this.refDataManager = refDataManager;
	}

	public TradeManager getTradeManager() {
		return tradeManager;
	}

	/**
	 * The trade manager is consulted first on every tick, and it decides whether the tick runs at
	 * all.
	 */
	public void setTradeManager(TradeManager tradeManager) {
		this.tradeManager = tradeManager;
	}

}
