/*
 * Drives WatchlistManager end to end on a running TestServer, sending requests over the bus
 * through the test client and reading results from the live manager's watchlist data and from
 * PersistenceManager. Before any test runs, loadContracts loads seven contracts from a temporary
 * file, sets the expense rate to 0.001 and points the live manager at the 20-day NIFTY future. The
 * tests run in @Order sequence and build on one another. Positions filled in the third test are
 * valued in the fourth, the expired item's loss moves into the future's brought-forward PnL, and
 * executions stored earlier are summed in the ninth. ask, until and update are the waiting
 * helpers: one awaits a reply, one polls a condition, and one awaits a matching watchlist update.
 */
package com.belremex.server.watchlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belremex.common.Clock;
import com.belremex.common.business.Execution;
import com.belremex.common.event.AsyncEvent;
import com.belremex.common.event.IRemoteEventManager;
import com.belremex.common.business.ChildOrder;
import com.belremex.common.business.RefDataField;
import com.belremex.common.event.IAsyncEventListener;
import com.belremex.common.event.order.CancelParentOrderRequestEvent;
import com.belremex.common.event.order.EnterParentOrderRequestEvent;
import com.belremex.common.event.order.UpdateChildOrderEvent;
import com.belremex.common.event.risk.DeleteNewPositionEvent;
import com.belremex.common.event.risk.MarketRiskData;
import com.belremex.common.event.risk.MarketRiskRequestEvent;
import com.belremex.common.event.risk.MarketRiskResponseEvent;
import com.belremex.common.event.signal.AddSymbolToWatchListEvent;
import com.belremex.common.event.signal.ContractDataReplyEvent;
import com.belremex.common.event.signal.ContractDataRequestEvent;
import com.belremex.common.event.signal.ExecutionSummaryReplyEvent;
import com.belremex.common.event.signal.ExecutionSummaryRequestEvent;
import com.belremex.common.event.signal.RemoveExpiredItemsEvent;
import com.belremex.common.event.signal.RemoveExpiredItemsReplyEvent;
import com.belremex.common.event.signal.RemoveSymbolFromWatchListEvent;
import com.belremex.common.event.signal.SystemTradeEvent;
import com.belremex.common.event.signal.SystemTradeEventReply;
import com.belremex.common.event.signal.WatchListEvent;
import com.belremex.common.event.signal.WatchListReplyEvent;
import com.belremex.common.event.signal.WatchlistUpdateEvent;
import com.belremex.common.event.strategy.AddDummyPositionReplyEvent;
import com.belremex.common.event.strategy.AddDummyPositionRequestEvent;
import com.belremex.common.event.strategy.ExecutionSummary;
import com.belremex.common.event.strategy.SetDeltaNeutralRequestEvent;
import com.belremex.common.event.system.AddPositionReplyEvent;
import com.belremex.common.event.system.AddPositionRequestEvent;
import com.belremex.common.marketdata.Quote;
import com.belremex.common.type.ExecType;
import com.belremex.common.type.TradeState;
import com.belremex.server.marketdata.MarketDataManager;
import com.belremex.strategy.risk.AlgoRiskManager;
import com.belremex.strategy.utils.ExpenseCalculator;
import com.belremex.strategy.utils.StrategyUtil;
import com.its.common.analytics.options.BlackScholesFormula;
import com.its.common.analytics.options.OptionDetails;
import com.belremex.common.event.system.LoadRefDataReplyEvent;
import com.belremex.common.event.system.LoadRefDataRequestEvent;
import com.belremex.common.type.OrderSide;
import com.belremex.common.watchlist.SystemGreeks;
import com.belremex.common.watchlist.WatchlistItem;
import com.belremex.server.TestServer;
import com.belremex.server.persistence.PersistenceManager;
import com.belremex.server.persistence.WatchList;
import com.belremex.server.risk.MarketRiskAnalyzer;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.hibernate.Session;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;

/**
 * The watchlist jobs through the running server. The test loads its own contracts, with expiries
 * relative to today: NIFTY futures in 20 and 48 days, a 24000 call and put in 20 days, an expired
 * call, and a BANKNIFTY future and call.
 */
@TestMethodOrder(OrderAnnotation.class)
class WatchlistManagerTest {

	/**
	 * Each symbol is an order symbol joined to a token loaded in loadContracts; for example, FUT
	 * is token 71001, the 20-day future.
	 */
	static final String FUT = "NIFTY-71001", CALL = "NIFTY-72001", PUT = "NIFTY-72002", EXPIRED = "NIFTY-72003";
	static final String BANK_FUT = "BANKNIFTY-81001", BANK_CALL = "BANKNIFTY-82001";

	/**
	 * These are set once in loadContracts and shared by the tests. live is the server's own
	 * WatchlistManager bean, so its state carries from one ordered test into the next.
	 */
	static TestServer server;
	static WatchlistManager live;
	static PersistenceManager pm;

	@BeforeAll
	static void loadContracts() throws Exception {
		server = TestServer.get();
		live = server.bean(WatchlistManager.class);
		pm = server.bean(PersistenceManager.class);
		// Reference data is loaded from a file holding one pipe-separated contract per line,
		// through the same LoadRefDataRequestEvent a client sends.
		File file = File.createTempFile("contracts", ".txt");
		Files.write(file.toPath(), List.of(
				contract(71001, "FUTIDX|NIFTY", 20, "-1|XX", 24000),
				contract(71002, "FUTIDX|NIFTY", 48, "-1|XX", 24100),
				contract(72001, "OPTIDX|NIFTY", 20, "2400000|CE", 500),
				contract(72002, "OPTIDX|NIFTY", 20, "2400000|PE", 480),
				contract(72003, "OPTIDX|NIFTY", -2, "2300000|CE", 5),
				contract(81001, "FUTIDX|BANKNIFTY", 20, "-1|XX", 51000),
				contract(82001, "OPTIDX|BANKNIFTY", 20, "5100000|CE", 900)));
		LoadRefDataRequestEvent load = new LoadRefDataRequestEvent(null, null);
		load.setRefDataType("Contract File");
		load.setFilePath(file.getAbsolutePath());
		// All later tests depend on these contracts, so a false status stops the class here.
		assertTrue(ask(load, LoadRefDataReplyEvent.class).isStatus());
		// The expected expenses below use a rate of 0.001; for example, 75 * 460 * 0.001 = 34.5 in
		// the first test. The AfterAll hook sets the rate back to 0.
		server.bean(ExpenseCalculator.class).setExpenseRate(0.001);
		// The server started before these contracts existed: its manager takes up the future as init does.
		live.setIndexFuture();
		StrategyUtil.updateUnderlyingSymbol(live.getRefDataManager(), item(FUT));
	}

	@AfterAll
	static void restoreExpenseRate() {
		server.bean(ExpenseCalculator.class).setExpenseRate(0);
	}

	/**
	 * Builds one contract line in this order: token, instrument type and name, expiry seconds from
	 * expiry(days), strike in hundredths with option type, fixed fields, then the close price in
	 * the last four fields. For example, 2400000|CE is the 24000 call and -1|XX is a future.
	 */
	static String contract(int token, String name, int days, String strikeType, double close) {
		return token + "|" + name + "|" + expiry(days) + "|" + strikeType + "|75|5|5|9000000|" + close + "|" + close
				+ "|" + close + "|" + close;
	}

	/** Seconds since 1980-01-01 of 15:30 that many days from today. */
	static int expiry(int days) {
		Calendar base = Calendar.getInstance();
		// clear() zeroes the time fields before set(), so the base is midnight rather than the
		// current time of day.
		base.clear();
		base.set(1980, 0, 1);
		Calendar day = Calendar.getInstance();
		// The date comes from the server's Clock, not the system time, so expiries sit the
		// intended number of days ahead as the server sees them. days = -2 gives EXPIRED an expiry
		// that has already passed.
		day.setTime(Clock.getInstance().now());
		day.add(Calendar.DAY_OF_MONTH, days);
		day.set(Calendar.HOUR_OF_DAY, 15);
		day.set(Calendar.MINUTE, 30);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		// The millisecond difference is divided down to whole seconds and narrowed to int, which
		// is the form the contract line carries.
		return (int) ((day.getTimeInMillis() - base.getTimeInMillis()) / 1000);
	}

	/**
	 * Clears the client first so an older reply of the same type is not picked up. It waits up to
	 * 10 seconds and fails, naming the reply type, when no reply arrives.
	 */
	static <T extends AsyncEvent> T ask(AsyncEvent request, Class<T> replyType) throws Exception {
		server.client().clear();
		server.client().send(request);
		T reply = server.client().await(replyType, 10000);
		assertNotNull(reply, replyType.getSimpleName());
		return reply;
	}

	/**
	 * Builds an execution with a unique order id from System.nanoTime() and fixed P1/S1 ids.
	 * daysAgo back-dates creation by whole days: 1 makes a brought-forward execution and 0 makes
	 * one from today. The long literal keeps the product from overflowing int.
	 */
	static Execution execution(String symbol, OrderSide side, double qty, double price, int daysAgo) {
		Execution execution = new Execution(symbol, side, qty, price, "O" + System.nanoTime(), "P1", "S1", "E1");
		execution.setCreated(new Date(Clock.getInstance().now().getTime() - daysAgo * 86400000L));
		return execution;
	}

	/**
	 * Polls up to 200 times, 50 ms apart (about 10 seconds), and fails if the condition still does
	 * not hold. It is used wherever the server handles a sent event asynchronously.
	 */
	static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Reads the live manager's item, which is null when the symbol is not on the watchlist.
	 */
	static WatchlistItem item(String symbol) {
		return live.getWatchlistData().getWatchlistItem(symbol);
	}

	/**
	 * Wraps the execution in a FILLED child-order update and sends it over the bus, so the manager
	 * handles it asynchronously; callers wait with until().
	 */
	static void fill(Execution execution) {
		ChildOrder order = new ChildOrder("C1", "P1", "S1", execution.getSymbol(), execution.getSide(),
				execution.getQuantity(), execution.getPrice());
		server.client().send(new UpdateChildOrderEvent(null, null, order, ExecType.FILLED, execution, null));
	}

	/**
	 * Feeds the quote straight into MarketDataManager.onQuote instead of sending it over the bus.
	 */
	static void quote(String symbol, double bid, double ask, double last) {
		Quote quote = new Quote(symbol, null, null);
		quote.setBid(bid);
		quote.setAsk(ask);
		quote.setLast(last);
		server.bean(MarketDataManager.class).onQuote(quote);
	}

	/** The next watchlist update that passes the check. */
	static WatchlistUpdateEvent update(Predicate<WatchlistUpdateEvent> check) throws Exception {
		// Only updates published after this call count. It makes up to 30 waits of 2 seconds; a
		// null result or a failed check moves on to the next wait.
		server.client().clear();
		for (int i = 0; i < 30; i++) {
			WatchlistUpdateEvent update = server.client().await(WatchlistUpdateEvent.class, 2000);
			if (update != null && check.test(update))
				return update;
		}
		throw new AssertionError("no such WatchlistUpdateEvent");
	}

	/**
	 * Asserts that the reply echoes the requested state, so trading is known to be switched before
	 * the caller goes on.
	 */
	static void systemTrade(TradeState state) throws Exception {
		SystemTradeEvent request = new SystemTradeEvent(null, null);
		request.setState(state);
		assertEquals(state, ask(request, SystemTradeEventReply.class).getSystemTrade());
	}

	/**
	 * The fields are sent as strings, as a client sends them; accepted is the status the reply
	 * must carry.
	 */
	static void dummy(String symbol, String side, String qty, String price, boolean accepted) throws Exception {
		AddDummyPositionRequestEvent request = new AddDummyPositionRequestEvent(null, null);
		request.setSymbol(symbol);
		request.setSide(side);
		request.setQuantity(qty);
		request.setPrice(price);
		assertEquals(accepted, ask(request, AddDummyPositionReplyEvent.class).isStatus());
	}

	/**
	 * Sent without waiting for a reply; callers check the outcome through until() or item().
	 */
	static void remove(String symbol) {
		RemoveSymbolFromWatchListEvent request = new RemoveSymbolFromWatchListEvent(null, null);
		request.setSymbol(symbol);
		server.client().send(request);
	}

	static void neutral(String... symbols) {
		SetDeltaNeutralRequestEvent request = new SetDeltaNeutralRequestEvent(null, null);
		request.setSymbols(List.of(symbols));
		server.client().send(request);
	}

	/**
	 * Reads the first stored row for the symbol, and throws when none is stored.
	 */
	static boolean storedNeutral(String symbol) {
		return pm.retrieveWatchlistItem(symbol).get(0).getIsNeutral();
	}

	@Test
	@Order(1)
	void startUpFindsTheFutureReloadsTheWatchlistAndFoldsEarlierExecutionsIntoBF() throws Exception {
		// Start-up replays every stored execution: this test starts from its own.
		try (Session session = pm.getSessionFactory().openSession()) {
			session.beginTransaction();
			// Deletes all stored executions so that the replay sees only the two persisted below.
			session.createQuery("delete from Execution").executeUpdate();
			session.getTransaction().commit();
		}
		pm.processAddSymbolToWatchListEvent(PUT, "test");
		WatchList stored = pm.retrieveWatchlistItem(PUT).get(0);
		// Sets the put's stored brought-forward state: short 75 at 470 with a PnL of 100.
		stored.setBFQty(-75);
		stored.setBFAvgPrice(470);
		stored.setBFPnl(100);
		pm.updateWatchlist(stored);
		// A day-old buy of 75 at 460 closes that short, while today's sell of the call stays a
		// today position.
		pm.persistExecution(execution(PUT, OrderSide.Buy, 75, 460, 1));
		pm.persistExecution(execution(CALL, OrderSide.Sell, 75, 500, 0));

		// A second manager, wired by hand from the live one's collaborators, runs init on the
		// stored data without disturbing the live manager. uninit follows at once because only the
		// state left by init is checked.
		WatchlistManager started = new WatchlistManager();
		// Fills the new manager's autowired fields from the server context; the setters below then
		// set the rest.
		server.bean(AutowiredAnnotationBeanPostProcessor.class).processInjection(started);
		started.setFutureOrderSymbol("NIFTY");
		started.setRefDataManager(live.getRefDataManager());
		started.setPersistenceManager(pm);
		started.setDmaHelper(live.getDmaHelper());
		started.setExpenseCalculator(live.getExpenseCalculator());
		started.setTradeManager(live.getTradeManager());
		started.setMarginCalculator(live.getMarginCalculator());
		started.setRiskManager(live.getRiskManager());
		started.setMarketDataManager(live.getMarketDataManager());
		started.init();
		started.uninit();

		SystemGreeks greeks = started.getWatchlistData().getSystemGreeks().get(0);
		assertEquals(FUT, greeks.getSymbol());
		// The future expires 20 days out at 15:30, so the count can land on 19 or 20 depending on
		// the time of day; the tolerance of 1 allows either.
		assertEquals(19, greeks.getDaysToExpire(), 1);
		assertFalse(pm.retrieveWatchlistItem(FUT).isEmpty());
		WatchlistItem put = started.getWatchlistData().getWatchlistItem(PUT);
		assertEquals(0, put.getBFQty());
		// Worked example: 100 + 75 * (470 - 460) = 850, less the buy's expense of 75 * 460 * 0.001
		// = 34.5, gives 815.5. The quantity closes to 0.
		assertEquals(100 + 75 * (470 - 460) - 75 * 460 * 0.001, put.getBFPnl(), 1e-9);
		assertEquals(put.getBFPnl(), pm.retrieveWatchlistItem(PUT).get(0).getBFPnl());
		WatchlistItem call = started.getWatchlistData().getWatchlistItem(CALL);
		// Today's sell leaves the call net short 75, and its underlying is the future that init
		// took up.
		assertEquals(-75, call.getNetPos());
		assertEquals(FUT, call.getUnderlyingSymbol());
		// After init, one of the two stored executions is still recovered.
		assertEquals(1, pm.recoverExecutions().size());
	}

	@Test
	@Order(2)
	void watchlistReplyListsTheStoredSymbolsAndLoadsThem() throws Exception {
		// Handling this request also loads the stored symbols into the live manager, which the
		// item() checks below rely on. The strike comes back as stored, in hundredths.
		WatchListReplyEvent reply = ask(new WatchListEvent(null, null), WatchListReplyEvent.class);
		assertTrue(reply.getSymbols().containsAll(List.of(FUT, CALL, PUT)));
		assertEquals("2400000", reply.getSymbolStrikePriceMap().get(PUT));
		assertEquals("PE", reply.getSymbolOptionTypeMap().get(PUT));
		assertEquals(FUT, item(PUT).getUnderlyingSymbol());
		assertNotNull(item(CALL));
	}

	@Test
	@Order(3)
	void executionsAndDummyPositionsUpdateTodayAndBF() throws Exception {
		// Today the call is bought 150 at 400 and sold 75 at 420; yesterday the put was bought 75
		// at 410.
		fill(execution(CALL, OrderSide.Buy, 150, 400, 0));
		fill(execution(CALL, OrderSide.Sell, 75, 420, 0));
		fill(execution(PUT, OrderSide.Buy, 75, 410, 1));
		// Fills are handled asynchronously, so the test waits until the last call fill and the put
		// fill are both counted.
		until(() -> item(CALL).getSellQty() == 75 && item(PUT).getBFQty() == 75);
		WatchlistItem call = item(CALL);
		assertEquals(75, call.getNetPos());
		// Worked example: the average buy is 400, realized PnL is 75 * (420 - 400) = 1500, expense
		// is (60000 + 31500) * 0.001 = 91.5, and a net 75 is one lot.
		assertEquals(400, call.getTodayAvgPrice());
		assertEquals(75 * (420 - 400), call.getTodayPnl());
		assertEquals((150 * 400 + 75 * 420) * 0.001, call.getTodayExpense(), 1e-9);
		assertEquals(1, call.getLots());
		assertEquals(410, item(PUT).getBFPrice());
		// The day-old fill becomes brought-forward quantity 75 at 410, with only its expense
		// (30.75) as PnL.
		assertEquals(-75 * 410 * 0.001, item(PUT).getBFPnl(), 1e-9);

		// Only the 75 sell is accepted. It leaves the put's net position at -75, while its open
		// position, which counts the brought-forward 75, is 0.
		dummy(PUT, "Sell", "100", "430", false);
		dummy(PUT, "Sell", "75", "430", true);
		assertEquals(-75, item(PUT).getNetPos());
		assertEquals(0, item(PUT).getOpenPos());
	}

	@Test
	@Order(4)
	void eachTickValuesOptionsAndSumsGreeksMtmAndMarginPerUnderlying() throws Exception {
		// The quotes go straight into market data, and the test waits for an update that carries
		// both option LTPs.
		quote(FUT, 23990, 24010, 24000);
		quote(CALL, 495, 505, 500);
		quote(PUT, 470, 490, 480);
		WatchlistUpdateEvent update = update(u -> u.getWatchlistData().getWatchlistItem(CALL).getLTP() == 500
				&& u.getWatchlistData().getWatchlistItem(PUT).getLTP() == 480);
		WatchlistItem call = update.getWatchlistData().getWatchlistItem(CALL);
		// Repricing the call with its own IV (a percentage, hence /100) at spot and strike 24000,
		// rate 0 and the time left reproduces the 500 LTP. This shows the IV is implied from the
		// LTP and the delta comes from the same model.
		double years = StrategyUtil.getTimeToExpire(call.getExpiry());
		OptionDetails repriced = BlackScholesFormula
				.calculateWithGreeks(new OptionDetails(true, 24000, 24000, 0, years, call.getIv() / 100));
		assertEquals(500, repriced.getPrice(), 0.01);
		assertEquals(repriced.getDelta(), call.getDelta(), 1e-6);
		// The delta value is the delta times the net 75.
		assertEquals(75 * call.getDelta(), call.getDeltaValue(), 1e-9);

		WatchlistItem put = update.getWatchlistData().getWatchlistItem(PUT);
		// Long marked at the bid; the put is flat overall, so both of its legs are marked at the LTP.
		assertEquals(75 * 20 + 75 * (495 - 400) - call.getTodayExpense(), call.getTotalMTM(), 1e-9);
		// Worked example for the call: 1500 realized plus 75 * (495 - 400) = 7125 open, less its
		// expense. For the put: brought-forward PnL, plus 75 * (480 - 410) = 5250 on the long leg,
		// plus 75 * (430 - 480) = -3750 on the dummy short, less today's expense.
		assertEquals(put.getBFPnl() + 75 * (480 - 410) + 75 * (430 - 480) - put.getTodayExpense(), put.getTotalMTM(),
				1e-9);
		SystemGreeks greeks = update.getWatchlistData().getSystemGreeks().get(0);
		// The system greeks row is the future's. With the put flat and the future holding nothing
		// yet, its delta value and call vega equal the call's, and toNeutral is the delta to
		// offset.
		assertEquals(call.getDeltaValue(), greeks.getDeltaValue(), 1e-9);
		assertEquals(-greeks.getDeltaValue(), greeks.getToNeutral(), 1e-9);
		assertEquals(call.getVegaValue(), greeks.getCallVega(), 1e-9);
		assertEquals(call.getTotalMTM() + put.getTotalMTM(), greeks.getMTM(), 1e-9);
		// A long option takes no margin, only its premium.
		assertEquals(75 * 500, greeks.getCurrentMargin(), 1e-9);
		// Error code is 0 here; the last test sees 1 once the loss limit trips.
		assertEquals(0, update.getErrorCode());
	}

	@Test
	@Order(5)
	void symbolsAreAddedWithTheirFutureAndRemovedOnlyWhenFlatOrExpired() throws Exception {
		AddSymbolToWatchListEvent add = new AddSymbolToWatchListEvent(null, null);
		add.setSymbol(BANK_CALL);
		add.setUserId("u1");
		server.client().send(add);
		// Adding the BANKNIFTY call also puts its future on the watchlist. The wait covers both,
		// plus the stored row, which keeps the user id.
		until(() -> item(BANK_FUT) != null && !pm.retrieveWatchlistItem(BANK_CALL).isEmpty());
		assertEquals("u1", pm.retrieveWatchlistItem(BANK_CALL).get(0).getUserId());

		// Of these three removals only the flat BANKNIFTY call goes. The call still holds 75, and
		// the future, though flat, is the index future the live manager took up.
		remove(BANK_CALL);
		remove(CALL);
		remove(FUT);
		until(() -> item(BANK_CALL) == null);
		assertTrue(pm.retrieveWatchlistItem(BANK_CALL).isEmpty());
		assertNotNull(item(CALL));
		assertNotNull(item(FUT));

		add.setSymbol(EXPIRED);
		server.client().send(add);
		// EXPIRED's expiry lies two days back, and a buy of 75 at 5 with no quote makes its MTM
		// negative.
		until(() -> item(EXPIRED) != null);
		fill(execution(EXPIRED, OrderSide.Buy, 75, 5, 0));
		until(() -> item(EXPIRED).getTotalMTM() < 0);
		// Of the items on the watchlist, only EXPIRED is removed as expired.
		RemoveExpiredItemsReplyEvent reply = ask(new RemoveExpiredItemsEvent(null, null),
				RemoveExpiredItemsReplyEvent.class);
		assertEquals(1, reply.getCount());
		assertNull(item(EXPIRED));
		// No quote came for it: its loss at the last price of 0 moves into the current future.
		double moved = -75 * 5 - 75 * 5 * 0.001;
		assertEquals(moved, item(FUT).getBFPnl(), 1e-9);
		assertEquals(moved, pm.retrieveWatchlistItem(FUT).get(0).getBFPnl(), 1e-9);

		// A manager that found no index future at start removes a flat symbol too.
		WatchlistManager noFuture = new WatchlistManager();
		server.bean(AutowiredAnnotationBeanPostProcessor.class).processInjection(noFuture);
		noFuture.setRefDataManager(live.getRefDataManager());
		noFuture.setPersistenceManager(pm);
		// The item is put straight into this manager's data and the handler is called directly, so
		// the removal is complete when the call returns.
		noFuture.getWatchlistData().addWatchlistItem("NIFTY-71002", live.getRefDataManager(), 0);
		RemoveSymbolFromWatchListEvent request = new RemoveSymbolFromWatchListEvent(null, null);
		request.setSymbol("NIFTY-71002");
		noFuture.processRemoveSymbolFromWatchListEvent(request);
		assertNull(noFuture.getWatchlistData().getWatchlistItem("NIFTY-71002"));
	}

	@Test
	@Order(6)
	void systemTradeAndContractDataAreReplied() throws Exception {
		// Both states are replied to; ending on Off keeps later tests from trading until they
		// switch it on.
		systemTrade(TradeState.On);
		systemTrade(TradeState.Off);
		ContractDataReplyEvent reply = ask(new ContractDataRequestEvent(null, null), ContractDataReplyEvent.class);
		assertTrue(reply.isStatus());
		assertNotNull(reply.getContractData());
	}

	@Test
	@Order(7)
	void deltaNeutralIsAFutureOrACallPutPairAndIsStored() throws Exception {
		// Asking for the put pairs it with the 24000 call: both enter the neutral set and both
		// stored rows are flagged.
		neutral(PUT);
		until(() -> live.getWatchlistData().getNeutralInstrument().startsWith("CE/PE"));
		assertEquals("CE/PE 2400000", live.getWatchlistData().getNeutralInstrument());
		assertEquals(2, live.getDeltaNeutralItemSet().size());
		assertTrue(storedNeutral(PUT) && storedNeutral(CALL));

		// A call whose put is not on the watchlist is neutral alone.
		AddSymbolToWatchListEvent add = new AddSymbolToWatchListEvent(null, null);
		add.setSymbol(BANK_CALL);
		server.client().send(add);
		until(() -> item(BANK_CALL) != null);
		neutral(BANK_CALL);
		until(() -> live.getWatchlistData().getNeutralInstrument().equals("CE/PE 5100000"));
		assertEquals(1, live.getDeltaNeutralItemSet().size());
		// The BANKNIFTY call is taken off again while flat, so it is absent from the watchlist in
		// later tests.
		remove(BANK_CALL);

		// The last request determines the result: the future alone is neutral, shown as its option
		// type and order symbol, and the put's stored flag is cleared.
		neutral(CALL, FUT);
		neutral(FUT);
		until(() -> live.getWatchlistData().getNeutralInstrument().startsWith("XX"));
		assertEquals("XX NIFTY", live.getWatchlistData().getNeutralInstrument());
		assertEquals(FUT, live.getDeltaNeutralItemSet().iterator().next().getSymbol());
		assertFalse(storedNeutral(PUT));
		assertTrue(storedNeutral(FUT));
	}

	@Test
	@Order(8)
	void marketRiskRepricesThePositionsAndTakesHypotheticalOnes() throws Exception {
		// Before any market risk request selects a future, init copies nothing.
		MarketRiskAnalyzer starting = new MarketRiskAnalyzer();
		starting.setWatchlistManager(live);
		starting.init();

		MarketRiskRequestEvent request = new MarketRiskRequestEvent(null, null);
		request.setSelectedDate(Clock.getInstance().now());
		request.setFutureNPrice(23500);
		request.setFuturePPrice(24500);
		// The current index price is the future's LTP of 24000 from the fourth test, and the
		// scenarios are offsets from it: 23800 and 24200 at 200.
		MarketRiskData risk = ask(request, MarketRiskResponseEvent.class).getMarketRiskData();
		assertEquals(24000, risk.getCurrentIndexPrice());
		assertEquals(23800, risk.getIndexN200Price());
		assertEquals(24200, risk.getIndexP200Price());
		// Net long delta: the MTM rises with the index.
		assertTrue(risk.getIndexN200MTM() < risk.getIndexN100MTM());
		assertTrue(risk.getIndexN100MTM() < risk.getIndexP100MTM());
		assertTrue(risk.getIndexP100MTM() < risk.getIndexP200MTM());
		// A future price of 23500 lies below the -200 scenario, so with a long delta its MTM is
		// lower still.
		assertTrue(risk.getFutureNMTM() < risk.getIndexN200MTM());
		assertTrue(risk.getExistingPositions().containsKey(CALL));

		// The search parameters come from position(). The BANKNIFTY call is refused with error 1,
		// while the 20-day NIFTY put is added at its LTP of 480.
		AddPositionReplyEvent missing = ask(position("BANKNIFTY", "5100000|CE"), AddPositionReplyEvent.class);
		assertFalse(missing.isStatus());
		assertEquals(1, missing.getErrorCode());
		AddPositionReplyEvent added = ask(position("NIFTY", "2400000|PE"), AddPositionReplyEvent.class);
		assertTrue(added.isStatus());
		assertEquals(480, added.getMarketRiskData().getNewPositions().get(PUT).getTodayAvgPrice());

		DeleteNewPositionEvent delete = new DeleteNewPositionEvent(null, null);
		delete.setSymbol(PUT);
		// Deleting the put leaves no hypothetical positions.
		assertTrue(ask(delete, MarketRiskResponseEvent.class).getMarketRiskData().getNewPositions().isEmpty());

		// Another day: a position added without an index price is priced at the future's LTP, and a
		// new IV change shifts every copy, whose greeks the copy of the future's greeks sums.
		Date tomorrow = new Date(Clock.getInstance().now().getTime() + 86400000L);
		AddPositionRequestEvent future = position("NIFTY", "-1|XX");
		// With the date set a day ahead, the future, given no index price, takes its LTP as the
		// index price.
		future.setSelectedDate(tomorrow);
		risk = ask(future, AddPositionReplyEvent.class).getMarketRiskData();
		assertEquals(risk.getCurrentIndexPrice(), risk.getNewPositions().get(FUT).getLTP());
		assertTrue(ask(position("NIFTY", "2400000|PE"), AddPositionReplyEvent.class).isStatus());
		request.setSelectedDate(tomorrow);
		// This shifts IV by 5 points: each repriced copy's IV is the live item's IV plus 5, since
		// IV is held in percent.
		request.setIvChange(5);
		risk = ask(request, MarketRiskResponseEvent.class).getMarketRiskData();
		assertEquals(item(CALL).getIv() + 5, risk.getExistingPositions().get(CALL).getIv(), 0.01);
		assertEquals(item(PUT).getIv() + 5, risk.getNewPositions().get(PUT).getIv(), 0.01);
		// The delta values of all copies, existing and hypothetical, sum to the future's system
		// greeks row.
		double delta = Stream.concat(risk.getExistingPositions().values().stream(),
				risk.getNewPositions().values().stream()).mapToDouble(WatchlistItem::getDeltaValue).sum();
		assertTrue(delta > 0);
		assertEquals(delta, risk.getSystemGreeks().stream().filter(g -> FUT.equals(g.getSymbol())).findFirst().get()
				.getDeltaValue(), 1e-9);
	}

	/**
	 * Splits the "strike|type" string into search fields, adding the order symbol and the 20-day
	 * expiry of the loaded contracts. For example, "NIFTY" with "-1|XX" searches for the 20-day
	 * NIFTY future.
	 */
	static AddPositionRequestEvent position(String orderSymbol, String strikeType) {
		AddPositionRequestEvent request = new AddPositionRequestEvent(null, null);
		String[] f = strikeType.split("\\|");
		request.setSearchParameters(Map.of(RefDataField.ORDER_SYMBOL.value(), orderSymbol,
				RefDataField.STRIKE_PRICE.value(), f[0], RefDataField.OPTION_TYPE.value(), f[1],
				RefDataField.EXPIRY.value(), "" + expiry(20)));
		request.setSelectedDate(Clock.getInstance().now());
		return request;
	}

	@Test
	@Order(9)
	void executionSummarySumsStoredExecutionsPerStrategyAndSymbol() throws Exception {
		// The CALL row matches the execution stored directly in the first test: 75 sold at 500 =
		// 37500. A PUT row worth 75 * 430 = 32250 matches the dummy sell accepted in the third
		// test.
		List<ExecutionSummary> list = ask(new ExecutionSummaryRequestEvent(null, null),
				ExecutionSummaryReplyEvent.class).getExecutionSummaryList();
		ExecutionSummary call = list.stream().filter(e -> "S1".equals(e.getStrategyId()) && CALL.equals(e.getSymbol()))
				.findFirst().get();
		assertEquals(75, call.getSellQty());
		assertEquals(75 * 500, call.getSellValue());
		assertTrue(list.stream().anyMatch(e -> PUT.equals(e.getSymbol()) && e.getSellValue() == 75 * 430));
	}

	@Test
	@Order(10)
	void deltaBeyondTheLimitIsHedgedInTheFutureAndCancelledUntilItTrades() throws Exception {
		// Collects the parent-order requests published on the bus, to see what the hedger sends.
		LinkedBlockingQueue<AsyncEvent> orders = new LinkedBlockingQueue<AsyncEvent>();
		IAsyncEventListener listener = orders::add;
		IRemoteEventManager bus = server.bean(IRemoteEventManager.class);
		bus.subscribe(EnterParentOrderRequestEvent.class, listener);
		bus.subscribe(CancelParentOrderRequestEvent.class, listener);
		// A delta limit of 10 is below the call's delta value, so switching trading on should
		// start a hedge.
		server.bean(AlgoRiskManager.class).updateRiskProperty("Delta Neutral Max Limit", "10");
		DeltaNeutralManager hedger = server.bean(DeltaNeutralManager.class);
		hedger.setDeltaNeutralEnabled(true);
		hedger.init();
		try {
			systemTrade(TradeState.On);
			EnterParentOrderRequestEvent order = (EnterParentOrderRequestEvent) orders.poll(10, TimeUnit.SECONDS);
			// The long delta is sold in the future, one lot of 75.
			assertEquals(FUT, order.getSymbol());
			assertEquals(OrderSide.Sell, order.getSide());
			assertEquals(75, order.getQuantity());
			// Five ticks of 0.05 under the bid.
			assertEquals(23989.75, order.getPrice(), 1e-9);
			// Further entries may arrive before the cancel; they are skipped until a cancel
			// arrives or nothing comes within 5 seconds.
			AsyncEvent next;
			do {
				next = orders.poll(5, TimeUnit.SECONDS);
			} while (next instanceof EnterParentOrderRequestEvent);
			assertTrue(next instanceof CancelParentOrderRequestEvent);
			// A partial fill leaves the rest open: it is still cancelled on the next ticks.
			String parent = ((CancelParentOrderRequestEvent) next).getParentOrderId();
			// Fills 25 of the 75 against the cancelled parent, then waits until the future's sell
			// quantity rises by 25.
			double sold = item(FUT).getSellQty();
			ChildOrder child = new ChildOrder("C1", parent, "S1", FUT, OrderSide.Sell, 75, order.getPrice());
			server.client().send(new UpdateChildOrderEvent(null, null, child, ExecType.PARTIALLY_FILLED,
					execution(FUT, OrderSide.Sell, 25, order.getPrice(), 0), null));
			until(() -> item(FUT).getSellQty() == sold + 25);
			// Drops earlier events, then gives the hedger 2.5 seconds of ticks to cancel the same
			// parent again.
			orders.clear();
			Thread.sleep(2500);
			assertTrue(orders.stream().anyMatch(e -> e instanceof CancelParentOrderRequestEvent
					&& parent.equals(((CancelParentOrderRequestEvent) e).getParentOrderId())));
		} finally {
			// Trading is switched off, the hedger stopped and the listeners removed whatever the
			// asserts did, so later tests see no hedging.
			systemTrade(TradeState.Off);
			hedger.uninit();
			bus.unsubscribe(EnterParentOrderRequestEvent.class, listener);
			bus.unsubscribe(CancelParentOrderRequestEvent.class, listener);
		}
	}

	@Test
	@Order(11)
	void aLossBeyondTheMtmLimitTurnsSystemTradingOff() throws Exception {
		// The rate is set to 0 so the loss comes from price alone.
		server.bean(ExpenseCalculator.class).setExpenseRate(0);
		systemTrade(TradeState.On);
		// 100 lots bought at 30000 and marked at the bid of 23990: a loss far beyond the limit.
		dummy(FUT, "Buy", "7500", "30000", true);
		try {
			// Worked example: 7500 * (30000 - 23990) = 45,075,000 lost. The update carrying error
			// code 1 also reports trading as off.
			WatchlistUpdateEvent update = update(u -> u.getErrorCode() == 1);
			assertEquals(TradeState.Off, update.getSystemTrade());
			assertEquals(TradeState.Off, live.getTradeManager().getSystemTrade());
		} finally {
			// Selling the 7500 back at the same price flattens the dummy position even when an
			// assert fails.
			dummy(FUT, "Sell", "7500", "30000", true);
		}
	}
}
