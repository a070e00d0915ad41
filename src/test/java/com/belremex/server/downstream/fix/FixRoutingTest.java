/*
 * Loads the "fix" profile of conf/oms.xml into its own context, with the test server's event
 * manager in place of its own, and routes orders through its DownStreamManager to a
 * FixCounterparty stub on a free port. Updates reach the shared TestClient, and expect takes them
 * in arrival order. A second test checks that the FIX side and order type converters map codes
 * both ways and refuse unknown ones.
 */
package com.belremex.server.downstream.fix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belremex.common.business.ChildOrder;
import com.belremex.common.business.OrderField;
import com.belremex.common.business.util.DataConvertException;
import com.belremex.common.downstream.DownStreamManager;
import com.belremex.common.event.IRemoteEventManager;
import com.belremex.common.event.order.UpdateChildOrderEvent;
import com.belremex.common.type.ExecType;
import com.belremex.common.type.OrderSide;
import com.belremex.common.type.OrderType;
import com.belremex.server.TestClient;
import com.belremex.server.TestServer;
import com.belremex.server.downstream.fix.converter.FixOrdTypeConverter;
import com.belremex.server.downstream.fix.converter.FixSideConverter;
import com.belremex.stubs.FixCounterparty;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.FileSystemResource;

class FixRoutingTest {

	/**
	 * Static so that expect can read updates from the same client.
	 */
	static TestClient client;

	/** The "fix" profile's downStreamManager from conf/oms.xml, sending its updates through the test server's bus. */
	@Test
	void fixProfileRoutesNewAmendAndCancelThroughTheCounterparty() throws Exception {
		TestServer server = TestServer.get();
		client = server.client();
		int port = TestServer.freePort();
		// The property and the counterparty both use the same free port.
		System.setProperty("oms.fix.port", String.valueOf(port));
		try (FixCounterparty counterparty = new FixCounterparty(port);
				GenericXmlApplicationContext fix = new GenericXmlApplicationContext()) {
			fix.getEnvironment().setActiveProfiles("fix");
			fix.load(new FileSystemResource("conf/oms.xml"));
			// Every bean is made lazy, so refresh creates only what getBean later needs.
			for (String name : fix.getBeanDefinitionNames())
				fix.getBeanDefinition(name).setLazyInit(true);
			// The server's own event manager replaces the profile's, so updates are sent on the
			// test server's bus.
			fix.removeBeanDefinition("remoteEventManager");
			fix.getBeanFactory().registerSingleton("remoteEventManager", server.bean(IRemoteEventManager.class));
			fix.refresh();
			DownStreamManager manager = fix.getBean(DownStreamManager.class);
			// Updates are sent to the test client's inbox.
			manager.setResponseReceiver(client.getInbox(), "F");
			manager.login();
			// Waits up to ten seconds for the manager to be ready.
			for (int i = 0; i < 100 && !manager.allReady(); i++)
				TimeUnit.MILLISECONDS.sleep(100);
			assertEquals("OMS", manager.getCTCL());
			// Drains older updates so that expect starts with this test's.
			while (client.await(UpdateChildOrderEvent.class, 0) != null)
				;

			// A buy of 10 at 100 is confirmed and then amended to 20.
			manager.processNewOrderEventRequest(new ChildOrder("FB", "P", "F", "NIFTY-35001", OrderSide.Buy, 10, 100));
			ChildOrder buy = expect(ExecType.NEW).getOrder();
			manager.processAmendOrderEventRequest(buy, Map.of(OrderField.QUANTITY.value(), 20.0));
			assertEquals(20, expect(ExecType.REPLACE).getOrder().getQuantity());
			// Selling 5 at 99 crosses the buy at its resting price of 100: FS is confirmed, FB is
			// partly filled, then FS is filled for 5.
			ChildOrder sell = new ChildOrder("FS", "P", "F", "NIFTY-35001", OrderSide.SS, 5, 99);
			manager.processNewOrderEventRequest(sell);
			expect(ExecType.NEW);
			UpdateChildOrderEvent partial = expect(ExecType.PARTIALLY_FILLED);
			assertEquals("FB", partial.getOrder().getId());
			assertEquals(100, partial.getExecution().getPrice(), "at the resting price");
			assertEquals(5, expect(ExecType.FILLED).getExecution().getQuantity());

			// The cancel reports the 5 filled so far; cancelling again is rejected.
			manager.processCancelOrderEventRequest(buy);
			assertEquals(5, expect(ExecType.CANCELED).getOrder().getCumQty());
			manager.processCancelOrderEventRequest(buy);
			expect(ExecType.REJECTED);
			// The counterparty rejects market orders with the message "Refused".
			ChildOrder market = new ChildOrder("FM", "P", "F", "NIFTY-35001", OrderSide.Sell, 5, 0);
			market.setOrderType(OrderType.Market);
			manager.processNewOrderEventRequest(market);
			assertEquals("Refused", expect(ExecType.REJECTED).getMessage());

			manager.logout();
			// Waits up to ten seconds for the logout to make the manager not ready.
			for (int i = 0; i < 100 && manager.allReady(); i++)
				TimeUnit.MILLISECONDS.sleep(100);
			assertFalse(manager.allReady());
		}
	}

	static UpdateChildOrderEvent expect(ExecType type) throws Exception {
		UpdateChildOrderEvent update = client.await(UpdateChildOrderEvent.class, 10000);
		assertNotNull(update, type.toString());
		assertEquals(type, update.getExecType(), update.getMessage());
		return update;
	}

	@Test
	void convertersMapFixCodesBothWaysAndRefuseOthers() throws Exception {
		FixSideConverter side = new FixSideConverter();
		FixOrdTypeConverter ordType = new FixOrdTypeConverter();
		// Each row pairs a converter with a FIX code and its value, and is checked with fromString
		// and then toString.
		Object[][] pairs = { { side, "1", OrderSide.Buy }, { side, "2", OrderSide.Sell }, { side, "5", OrderSide.SS },
				{ ordType, "1", OrderType.Market }, { ordType, "2", OrderType.Limit } };
		for (Object[] pair : pairs) {
			com.belremex.common.business.util.IDataConverter converter = (com.belremex.common.business.util.IDataConverter) pair[0];
			assertEquals(pair[2], converter.fromString((String) pair[1]));
			assertEquals(pair[1], converter.toString(pair[2]));
		}
		// "3" is outside both tables, so both converters throw DataConvertException.
		assertThrows(DataConvertException.class, () -> side.fromString("3"));
		assertThrows(DataConvertException.class, () -> ordType.fromString("3"));
	}
}
