/*
 * Exercises each risk check the way a strategy engine calls it. A check is set up through init or
 * setters, and checkRiskLimit is then given the strategy, the instrument's RefData and either a
 * new PriceAllocation or an ExecutionInstruction amending a child order. TestStrategy records the
 * error messages and pause calls that a failing check makes. JUnit builds a new instance per test,
 * so each test gets its own strategy, reference data and watchlist. Checks backed by persistence
 * use the shared TestServer's PersistenceManager, and the static MTM limit is saved and restored
 * around code that may change it.
 */
package com.belremex.server.risk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belremex.common.business.ChildOrder;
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
import com.belremex.server.OrderManager;
import com.belremex.server.TestServer;
import com.belremex.server.persistence.PersistenceManager;
import com.belremex.server.watchlist.WatchlistManager;
import com.belremex.strategy.Strategy;
import com.belremex.strategy.risk.RiskProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The risk checks as a strategy engine calls them. */
class RiskChecksTest {

	/** Keeps what the checks tell the strategy. */
	static class TestStrategy implements Strategy {
		/**
		 * The messages are kept in the order the checks logged them, and tests read them by index.
		 */
		final List<String> errors = new ArrayList<String>();
		int pauses;

		public void logError(String message) {
			errors.add(message);
		}

		public void pause() {
			pauses++;
		}
	}

	final TestStrategy strategy = new TestStrategy();
	final RefData refData = new RefData();
	final WatchlistManager watchlistManager = new WatchlistManager();
	/**
	 * Checks given watchlistManager read their positions, greeks and MTM from this data.
	 */
	final WatchlistData data = watchlistManager.getWatchlistData();

	/**
	 * Every allocation is for NIFTY-1, so messages and watchlist lookups use that symbol.
	 */
	static PriceAllocation allocation(OrderSide side, double price, double qty) {
		return new PriceAllocation("NIFTY-1", side, price, qty);
	}

	/**
	 * Amends both quantity and price of a buy child order of 1 at 1, so the check judges the new
	 * values: 60 at 100 is worth 6000.
	 */
	static ExecutionInstruction amendment(double qty, double price) {
		Map<String, Object> changes = new HashMap<String, Object>();
		changes.put(OrderField.QUANTITY.value(), qty);
		changes.put(OrderField.PRICE.value(), price);
		return new ExecutionInstruction(new ChildOrder("C1", "P1", "S1", "NIFTY-1", OrderSide.Buy, 1, 1), changes);
	}

	/** An amendment of one field of a buy of 100 at 100. */
	static ExecutionInstruction amendment(OrderField field, double value) {
		return new ExecutionInstruction(new ChildOrder("C1", "P1", "S1", "NIFTY-1", OrderSide.Buy, 100, 100),
				Map.<String, Object>of(field.value(), value));
	}

	/**
	 * Each call adds another SystemGreeks entry, and entries added earlier in the same test stay
	 * in the data.
	 */
	void greeks(double delta, double gamma, double vega, double theta, double margin) {
		SystemGreeks greeks = new SystemGreeks();
		greeks.setDeltaValue(delta);
		greeks.setGammaValue(gamma);
		greeks.setVegaValue(vega);
		greeks.setThetaValue(theta);
		greeks.setCurrentMargin(margin);
		data.addSystemGreeks(greeks);
	}

	/**
	 * With a null server id the named property must already exist, since its value is set on what
	 * getRiskProperty returns. Any other id stores a new property under that server, which places
	 * another branch's values beside this server's.
	 */
	static void store(String serverId, String name, String value) throws Exception {
		PersistenceManager persistenceManager = TestServer.get().bean(PersistenceManager.class);
		RiskProperty property = serverId == null ? persistenceManager.getRiskProperty(name) : new RiskProperty();
		property.setName(name);
		property.setValue(value);
		if (serverId != null)
			property.setServerId(serverId);
		persistenceManager.updateRiskProperty(property);
	}

	@Test
	void orderValueAndQuantityPassUpToTheLimitAndTakeAmendedValues() {
		OrderValueCheck value = new OrderValueCheck();
		// A buy of 50 at 100 is worth 5000, equals the limit and passes. 50.01 makes 5001 and
		// fails, and so does the amendment to 60 at 100 (6000). Each failure pauses once, hence
		// two pauses.
		value.init(Map.of("Order Value Limit", "5000"));
		assertTrue(value.checkRiskLimit(strategy, refData, allocation(OrderSide.Buy, 100, 50)));
		assertFalse(value.checkRiskLimit(strategy, refData, allocation(OrderSide.Buy, 100, 50.01)));
		assertFalse(value.checkRiskLimit(strategy, refData, amendment(60, 100)));
		assertEquals(2, strategy.pauses);
		// the instrument's own limit in its reference data comes first
		refData.put("Order Value Limit", 10000d);
		// With the instrument's limit at 10000, the same 6000 amendment now passes.
		assertTrue(value.checkRiskLimit(strategy, refData, amendment(60, 100)));

		QuantityCheck quantity = new QuantityCheck();
		quantity.init(Map.of("Single Order Quantity Limit", "100"));
		// Only the quantity counts here: 100 passes at a price of 1e6, and 100.5 fails. Its
		// message is the third error, after the two order value failures, and the pause count
		// reaches three.
		assertTrue(quantity.checkRiskLimit(strategy, refData, allocation(OrderSide.Sell, 1e6, 100)));
		assertFalse(quantity.checkRiskLimit(strategy, refData, amendment(100.5, 1)));
		assertEquals("Quantity Limit breached for instrument: NIFTY-1, Limit:100.0, Requested Qty was:100.5",
				strategy.errors.get(2));
		assertEquals(3, strategy.pauses);
		// an amendment of one field keeps the other as the order has it
		assertFalse(value.checkRiskLimit(strategy, refData, amendment(OrderField.PRICE, 101)));
		assertTrue(value.checkRiskLimit(strategy, refData, amendment(OrderField.QUANTITY, 100)));
		assertTrue(quantity.checkRiskLimit(strategy, refData, amendment(OrderField.PRICE, 1e6)));
	}

	@Test
	void mtmAndDeltaLimitsFailFromTheLimitOn() {
		// totalMtmLimit is static, so it is shared by every MTMRiskCheck and by the other tests;
		// the finally block puts it back in case init changed it.
		double saved = MTMRiskCheck.totalMtmLimit;
		try {
			MTMRiskCheck mtm = new MTMRiskCheck();
			mtm.setWatchlistManager(watchlistManager);
			mtm.init(Map.of("Total MTM Limit", "50000"));
			// Of these cases, a loss of 49999 and a profit of 80000 pass, while a loss that
			// reaches 50000 fails. That failure's one error is exactly the check's violation
			// message.
			data.setTotalMTM(-49999);
			assertTrue(mtm.checkRiskLimit(strategy, refData, allocation(OrderSide.Buy, 1, 1)));
			data.setTotalMTM(80000);
			assertTrue(mtm.checkRiskLimit(strategy, refData, allocation(OrderSide.Buy, 1, 1)));
			data.setTotalMTM(-50000);
			assertFalse(mtm.checkRiskLimit(strategy, refData, amendment(1, 1)));
			assertEquals(List.of(mtm.getViolationMessage()), strategy.errors);
			assertEquals(1, strategy.pauses);
		} finally {
			MTMRiskCheck.totalMtmLimit = saved;
		}

		DeltaNeutralCheck delta = new DeltaNeutralCheck();
		delta.setWatchlistManager(watchlistManager);
		delta.init(Map.of("Total Delta Neutral Max Limit", "100"));
		// With entries of -500 and 99.9 the check passes, and once an entry of 100 is added it
		// fails, so reaching the delta limit fails too.
		greeks(-500, 0, 0, 0, 0);
		greeks(99.9, 0, 0, 0, 0);
		assertTrue(delta.checkRiskLimit(strategy, refData, allocation(OrderSide.Buy, 1, 1)));
		greeks(100, 0, 0, 0, 0);
		assertFalse(delta.checkRiskLimit(strategy, refData, amendment(1, 1)));
	}

	@Test
	void netPositionCountsMarginInUseButLetsReductionsThrough() throws Exception {
		// Every instrument is made a FUTIDX with a margin of 0.1, and the stub manager below
		// returns this data for any symbol or token, NIFTY-2 included.
		refData.put(RefDataField.INSTRUMENT_NAME.value(), "FUTIDX");
		refData.put(RefDataField.MARGIN_PERCENT.value(), 0.1);
		refData.put(RefDataField.EXPIRY.value(), 0);
		IRefDataManager refs = new IRefDataManager() {
			public RefData getRefData(String symbol) {
				return refData;
			}

			public RefData getRefData(int token) {
				return refData;
			}

			public List<Map<String, Object>> searchReferenceData(Map<String, String> parameters, boolean unique) {
				return List.of();
			}
		};
		// NIFTY-1 is long 50 with NIFTY-FUT, also on the watchlist, as its underlying; the margin
		// already in use is 900000 against a limit of 1000000.
		data.addWatchlistItem("NIFTY-1", refs, 0).setOpenPos(50);
		data.getWatchlistItem("NIFTY-1").setUnderlyingSymbol("NIFTY-FUT");
		data.addWatchlistItem("NIFTY-FUT", refs, 100);
		greeks(0, 0, 0, 0, 900000);
		NetPositionCheck check = new NetPositionCheck();
		check.setWatchlistManager(watchlistManager);
		check.setMarginCalculator(new MarginCalculator());
		check.setRefDataManager(refs);
		check.init(Map.of("Net Position Limit", "1000000"));

		// selling 30 of a long 50 only reduces it, whatever the margin
		assertTrue(check.checkRiskLimit(strategy, refData, allocation(OrderSide.Sell, 100000, 30)));
		// selling 60 crosses zero and is checked: 900000 + 60 stays below the limit
		assertTrue(check.checkRiskLimit(strategy, refData, allocation(OrderSide.Sell, 10, 60)));
		// Margin added is quantity times price times 0.1: 100 at 10000 adds 100000, which brings
		// the total to the 1000000 limit, so the order fails with the first pause.
		assertFalse(check.checkRiskLimit(strategy, refData, allocation(OrderSide.Buy, 10000, 100)));
		assertEquals(1, strategy.pauses);
		// an amended price alone keeps the order's quantity: 900000 + 100 * 1 * 0.1 passes
		assertTrue(check.checkRiskLimit(strategy, refData, amendment(OrderField.PRICE, 1)));
		// an instrument off the watchlist has no position to reduce and is checked
		assertFalse(check.checkRiskLimit(strategy, refData, new PriceAllocation("NIFTY-2", OrderSide.Sell, 10000, 100)));
		assertEquals(2, strategy.pauses);
	}

	@Test
	void openOrderValueSumsTheActiveChildOrders() {
		// Strategy S1's open child orders are worth 50 * 100 + 10 * 200 = 7000, with buys and
		// sells both counted, against a limit of 8000.
		OrderManager orderManager = new OrderManager();
		orderManager.getActiveChildOrders().put("S1", Map.of(
				"C1", new ChildOrder("C1", "P1", "S1", "NIFTY-1", OrderSide.Buy, 50, 100),
				"C2", new ChildOrder("C2", "P1", "S1", "NIFTY-1", OrderSide.Sell, 10, 200)));
		OpenOrderValueCheck check = new OpenOrderValueCheck();
		check.setOrderManager(orderManager);
		check.init(Map.of("Cummulative Open Order Value Limit", "8000"));
		// 7000 + 1000 equals the limit and passes, while 7000 + 1001 fails. An amendment passes
		// even at a value of 1e9, so only one failure pauses.
		assertTrue(check.checkRiskLimit(strategy, refData, allocation(OrderSide.Buy, 100, 10)));
		assertFalse(check.checkRiskLimit(strategy, refData, allocation(OrderSide.Buy, 100, 10.01)));
		assertTrue(check.checkRiskLimit(strategy, refData, amendment(1e9, 1)));
		assertEquals(1, strategy.pauses);
		// After reset(), even an allocation of zero value fails.
		check.reset();
		assertFalse(check.checkRiskLimit(strategy, refData, allocation(OrderSide.Buy, 0, 0)));
	}

	@Test
	void branchAndTradingLimitsCapTheRunningBuyAndSellValues() throws Exception {
		// BranchCheck gets no init and reads its limits and running values from the server's
		// store.
		PersistenceManager persistenceManager = TestServer.get().bean(PersistenceManager.class);
		store(null, "Branch Buy Value Limit", "10000");
		store(null, "Branch Sell Value Limit", "500");
		store(null, "Current Buy Value", "3000");
		store(null, "Current Sell Value", "0");
		// Another server's current buy value of 2000 sits beside this server's 3000.
		store("OTHER-BRANCH", "Current Buy Value", "2000");
		BranchCheck branch = new BranchCheck();
		branch.setPersistenceManager(persistenceManager);
		// 3000 + 2000 + 100 * 50 = 10000 equals the buy limit and passes, while 5001 makes 10001
		// and fails, so both servers' current buy values are added. A short sell counts against
		// the sell limit: 600 exceeds 500.
		assertTrue(branch.checkRiskLimit(strategy, refData, allocation(OrderSide.Buy, 100, 50)));
		assertFalse(branch.checkRiskLimit(strategy, refData, allocation(OrderSide.Buy, 100, 50.01)));
		assertFalse(branch.checkRiskLimit(strategy, refData, allocation(OrderSide.SS, 100, 6)));

		TradingLimitCheck trading = new TradingLimitCheck();
		trading.setPersistenceManager(persistenceManager);
		// The map is a mutable copy, because updateRiskProperties writes the new running values
		// into it.
		Map<String, String> properties = new HashMap<String, String>(Map.of("Trader Buy Value Limit", "1000",
				"Trader Sell Value Limit", "1000"));
		trading.init(properties);
		// Buying 9 at 100 sets the current buy value to 900. The store's earlier 3000 is replaced,
		// not added to.
		trading.updateRiskProperties(new Execution("NIFTY-1", OrderSide.Buy, 9, 100, "C1", "P1", "S1", "E1"), properties);
		assertEquals("900.0", properties.get("Current Buy Value"));
		assertEquals("900.0", persistenceManager.getRiskProperty("Current Buy Value").getValue());
		assertEquals("0.0", persistenceManager.getRiskProperty("Current Sell Value").getValue());
		// 900 + 100 equals the 1000 limit and passes, and 900 + 101 fails. A sell of 1001 fails
		// against a current sell value of 0. None of these failures pauses the strategy.
		assertTrue(trading.checkRiskLimit(strategy, refData, allocation(OrderSide.Buy, 100, 1)));
		assertFalse(trading.checkRiskLimit(strategy, refData, allocation(OrderSide.Buy, 101, 1)));
		assertFalse(trading.checkRiskLimit(strategy, refData, allocation(OrderSide.Sell, 1001, 1)));
		assertEquals(0, strategy.pauses);
	}

	@Test
	void rbiCheckStopsBannedSymbols() {
		RBIViolationCheck check = new RBIViolationCheck();
		// The order is the same both times, so the banned flag in the reference data alone changes
		// the outcome.
		refData.put(RefDataField.SYMBOL_BANNED.value(), false);
		assertTrue(check.checkRiskLimit(strategy, refData, allocation(OrderSide.Buy, 1, 1)));
		refData.put(RefDataField.SYMBOL_BANNED.value(), true);
		assertFalse(check.checkRiskLimit(strategy, refData, allocation(OrderSide.Buy, 1, 1)));
	}

	@Test
	void limitUpdatesThatCannotBeStoredLeaveTheOldLimit() {
		double savedMtm = MTMRiskCheck.totalMtmLimit;
		OrderValueCheck value = new OrderValueCheck();
		QuantityCheck quantity = new QuantityCheck();
		NetPositionCheck net = new NetPositionCheck();
		DeltaNeutralCheck delta = new DeltaNeutralCheck();
		// None of these checks is given a persistence manager, so each update returns false. The
		// limits keep their starting values: 0 for order value, quantity and net position, and
		// 1000 for total delta.
		assertFalse(new MTMRiskCheck().updateMTMLimit(1d));
		assertFalse(value.updateOrderValueLimit(1d));
		assertFalse(quantity.updateQuantityLimit(1d));
		assertFalse(net.updateNetPositionLimit(1d));
		assertFalse(delta.updateTotalDeltaLimit(1d));
		assertEquals(savedMtm, MTMRiskCheck.totalMtmLimit);
		assertEquals(0, value.getDefaultOrderValueLimit());
		assertEquals(0, quantity.getDefaultQuantityCheckLimit());
		assertEquals(0, net.getNetPositionLimit());
		assertEquals(1000, delta.getTotalDeltaLimit());
	}
}
