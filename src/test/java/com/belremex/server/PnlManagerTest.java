/*
 * Checks that PnlManager stores the P/L of injected strategies and instruments under today's date,
 * and answers a PnlRequestEvent on the bus with a map keyed by date and id.
 */
package com.belremex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belremex.common.Clock;
import com.belremex.common.business.Instrument;
import com.belremex.common.business.MultiInstrumentStrategyData;
import com.belremex.common.business.OrderField;
import com.belremex.common.data.DataObject;
import com.belremex.common.event.system.PnlReplyEvent;
import com.belremex.common.event.system.PnlRequestEvent;
import com.belremex.common.util.TimeUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PnlManagerTest {

	/**
	 * Sets the id and the "P/L" entry on the given object and returns that same object.
	 */
	static DataObject strategy(DataObject data, String id, Object pnl) {
		data.put(OrderField.ID.value(), id);
		data.put("P/L", pnl);
		return data;
	}

	@Test
	void storesTodaysPnlOfStrategiesAndInstrumentsAndRepliesItByDateAndStrategy() throws Exception {
		TestServer server = TestServer.get();
		PnlManager pnlManager = server.bean(PnlManager.class);
		// Of the four, only objects that are not plain DataObjects and have a number P/L are
		// expected in the reply.
		pnlManager.injectStrategies(List.of(strategy(new MultiInstrumentStrategyData(), "PNL-S1", 100.0),
				strategy(new Instrument(), "PNL-I1", -25.5), strategy(new DataObject(), "PNL-D1", 7.0),
				strategy(new Instrument(), "PNL-I2", "not a number")));
		// Injecting PNL-S1 again replaces its stored value, so the reply gives 150, not 100.
		pnlManager.injectStrategies(List.of(strategy(new MultiInstrumentStrategyData(), "PNL-S1", 150.0)));

		Date today = TimeUtil.getOnlyDate(Clock.getInstance().now());
		PnlRequestEvent request = new PnlRequestEvent(null, null);
		// The range runs from the start of yesterday to now, which takes in today's entries.
		request.setFromDate(new Date(today.getTime() - 86400000L));
		request.setToDate(Clock.getInstance().now());
		// Clearing before sending makes await return this request's reply rather than an older
		// one.
		server.client().clear();
		server.client().send(request);
		PnlReplyEvent reply = server.client().await(PnlReplyEvent.class, 10000);
		assertTrue(reply.isStatus());
		Map<String, Double> pnl = reply.getDateToPnlMap();
		// Keys are the date's string form, then "=", then the id.
		assertEquals(150.0, pnl.get(today + "=PNL-S1"));
		assertEquals(-25.5, pnl.get(today + "=PNL-I1"));
		assertTrue(pnl.keySet().stream().noneMatch(k -> k.endsWith("=PNL-D1") || k.endsWith("=PNL-I2")), pnl.toString());
	}
}
