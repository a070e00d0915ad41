/*
 * Checks RiskStatusProvider, which reports risk figures read from the watchlist's greeks and MTM
 * and from the risk checks' limits, most of them as whole numbers. It also passes limit updates on
 * to each check, and the ratio limit to AlgoRiskManager. The first test builds its own watchlist
 * and net position check. The second uses the beans of the shared TestServer and reads the stored
 * properties back.
 */
package com.belremex.server.risk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belremex.common.watchlist.SystemGreeks;
import com.belremex.common.watchlist.WatchlistData;
import com.belremex.server.TestServer;
import com.belremex.server.persistence.PersistenceManager;
import com.belremex.server.watchlist.WatchlistManager;
import com.belremex.strategy.risk.AlgoRiskManager;

import org.junit.jupiter.api.Test;

class RiskStatusProviderTest {

	@Test
	void readsMarginMtmAndGreekTotals() {
		WatchlistManager watchlistManager = new WatchlistManager();
		WatchlistData data = watchlistManager.getWatchlistData();
		// Two entries are added and the totals sum both: margin 300000, delta 1.2, gamma 0.25 +
		// 0.5 = 0.75, vega 21.4 and theta -6.4.
		for (int i = 0; i < 2; i++) {
			SystemGreeks greeks = new SystemGreeks();
			greeks.setDeltaValue(0.6);
			greeks.setGammaValue(0.25 * (i + 1));
			greeks.setVegaValue(10.7);
			greeks.setThetaValue(-3.2);
			greeks.setCurrentMargin(150000);
			data.addSystemGreeks(greeks);
		}
		data.setTotalMTM(-1234.5);
		NetPositionCheck netPositionCheck = new NetPositionCheck();
		netPositionCheck.setWatchlistManager(watchlistManager);
		netPositionCheck.init(java.util.Map.of("Net Position Limit", "250000"));
		RiskStatusProvider provider = new RiskStatusProvider();
		provider.setWatchlistManager(watchlistManager);
		provider.setNetPositionCheck(netPositionCheck);

		// margins in units of 100000, truncated
		assertEquals(3, provider.getCurrentMarginUsed());
		assertEquals(2, provider.getMarginLimit());
		// -1234.5, 1.2, 21.4 and -6.4 drop their fractions toward zero, to -1234, 1, 21 and -6,
		// while gamma keeps its fraction.
		assertEquals(-1234, provider.getTotalMTM());
		assertEquals(1, provider.getTotalDelta());
		assertEquals(0.75, provider.getTotalGamma(), 1e-9);
		assertEquals(21, provider.getTotalVega());
		assertEquals(-6, provider.getTotalTheta());
	}

	@Test
	void updatesEachLimitThroughItsCheckAndTheRatioThroughTheRiskManager() throws Exception {
		TestServer server = TestServer.get();
		RiskStatusProvider provider = server.bean(RiskStatusProvider.class);
		PersistenceManager persistenceManager = server.bean(PersistenceManager.class);
		// Only the static MTM limit is restored afterwards.
		double savedMtm = MTMRiskCheck.totalMtmLimit;
		try {
			assertTrue(provider.updateMarginLimit(500000d));
			assertTrue(provider.updateMTMLimit(60000d));
			assertTrue(provider.updateOrderValueLimit(7000.9));
			assertTrue(provider.updateQuantityLimit(300d));
			assertTrue(provider.updateTotalDeltaMaxLimit(40d));
			assertTrue(provider.updateRatioMaxLimit(3d));
			// The margin limit is reported in units of 100000, so 500000 gives 5. The order value
			// limit is cut to 7000, while the store keeps the text 7000.9.
			assertEquals(5, provider.getMarginLimit());
			assertEquals(60000, provider.getMTMLimit());
			assertEquals(7000, provider.getOrdervalueLimit());
			assertEquals(300, provider.getQuantityLimit());
			assertEquals(40, provider.getTotalDeltaMaxLimit());
			assertEquals(3, provider.getRatioMaxLimit());
			assertEquals("3.0", server.bean(AlgoRiskManager.class).getRiskPropertyValue("Ratio Max Limit"));
			assertEquals("500000.0", persistenceManager.getRiskProperty("Net Position Limit").getValue());
			assertEquals("60000.0", persistenceManager.getRiskProperty("Total MTM Limit").getValue());
			assertEquals("7000.9", persistenceManager.getRiskProperty("Order Value Limit").getValue());
			assertEquals("300.0", persistenceManager.getRiskProperty("Single Order Quantity Limit").getValue());
			assertEquals("40.0", persistenceManager.getRiskProperty("Total Delta Neutral Max Limit").getValue());
		} finally {
			MTMRiskCheck.totalMtmLimit = savedMtm;
		}
	}
}
