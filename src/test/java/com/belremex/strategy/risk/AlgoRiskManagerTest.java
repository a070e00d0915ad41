/*
 * Exercises client risk properties on the TestServer. An update request over the bus stores the
 * values and applies them to AlgoRiskManager and the order checks, and a properties request reads
 * them back. AlgoRiskManager.init recovers the stored values into OrderValueCheck and
 * QuantityCheck. Both tests change shared properties; the second restores the order value limit
 * afterwards.
 */
package com.belremex.strategy.risk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belremex.common.event.AsyncEvent;
import com.belremex.common.event.system.ClientRiskPropertiesRequestEvent;
import com.belremex.common.event.system.ClientRiskPropertiesRequestEventReply;
import com.belremex.common.event.system.ClientRiskPropertiesUpdateRequestEvent;
import com.belremex.common.event.system.ClientRiskPropertiesUpdateRequestEventReply;
import com.belremex.server.TestServer;
import com.belremex.server.persistence.PersistenceManager;
import com.belremex.server.risk.OrderValueCheck;
import com.belremex.server.risk.QuantityCheck;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Client risk properties over the bus, and AlgoRiskManager's start-up. */
class AlgoRiskManagerTest {

	/**
	 * Sends the request and waits up to 5 seconds for the reply; unlike the watchlist helper, it
	 * does not clear the client first.
	 */
	static <T extends AsyncEvent> T ask(AsyncEvent request, Class<T> replyType) throws Exception {
		TestServer.get().client().send(request);
		T reply = TestServer.get().client().await(replyType, 5000);
		assertNotNull(reply);
		return reply;
	}

	static ClientRiskPropertiesUpdateRequestEventReply update(Map<String, String> properties) throws Exception {
		ClientRiskPropertiesUpdateRequestEvent request = new ClientRiskPropertiesUpdateRequestEvent(null, null);
		request.setUserId("admin");
		// The properties are copied into a HashMap because maps from Map.of are immutable.
		request.setRiskPropertiesMap(new HashMap<String, String>(properties));
		return ask(request, ClientRiskPropertiesUpdateRequestEventReply.class);
	}

	@Test
	void updateStoresAppliesBranchLimitsEverywhereAndReconfiguresTheChecks() throws Exception {
		TestServer server = TestServer.get();
		PersistenceManager persistenceManager = server.bean(PersistenceManager.class);
		AlgoRiskManager riskManager = server.bean(AlgoRiskManager.class);
		// A row for the same branch limit under another server id shows that the update reaches
		// every server's row.
		RiskProperty otherServers = new RiskProperty();
		otherServers.setName("Branch Buy Value Limit");
		otherServers.setValue("1");
		otherServers.setServerId("OTHER");
		persistenceManager.updateRiskProperty(otherServers);

		ClientRiskPropertiesUpdateRequestEventReply reply = update(Map.of("Branch Buy Value Limit", "700000",
				"Order Value Limit", "5000"));
		assertTrue(reply.isClientRiskPropertiesRequestSuccessfull());
		assertEquals("Client Properties Update Request Successfull.", reply.getMessage());
		List<RiskProperty> branch = persistenceManager.getRiskPropertyAcrossServers("Branch Buy Value Limit");
		assertEquals(2, branch.size());
		// Branch values come back formatted as doubles ("700000.0"), while the order value limit
		// keeps the text that was sent.
		branch.forEach(property -> assertEquals("700000.0", property.getValue()));
		assertEquals("5000", riskManager.getRiskPropertyValue("Order Value Limit"));
		// The order value check is reconfigured to the new limit.
		assertEquals(5000, server.bean(OrderValueCheck.class).getDefaultOrderValueLimit());

		ClientRiskPropertiesRequestEvent request = new ClientRiskPropertiesRequestEvent(null, null);
		request.setUserId("admin");
		Map<String, String> stored = ask(request, ClientRiskPropertiesRequestEventReply.class).getRiskPropertiesMap();
		assertEquals("5000", stored.get("Order Value Limit"));

		// a value longer than its column cannot be stored
		reply = update(Map.of("Order Value Limit", "9".repeat(300)));
		assertFalse(reply.isClientRiskPropertiesRequestSuccessfull());
		assertEquals("Client Properties Update Request Failed.", reply.getMessage());
		// The failed update leaves the earlier value in place.
		assertEquals("5000", riskManager.getRiskPropertyValue("Order Value Limit"));
	}

	@Test
	void startUpRecoversTheStoredPropertiesIntoTheChecks() throws Exception {
		TestServer server = TestServer.get();
		PersistenceManager persistenceManager = server.bean(PersistenceManager.class);
		// Saved so the finally block can restore it after an unreadable value has been written.
		double orderValueLimit = server.bean(OrderValueCheck.class).getDefaultOrderValueLimit();
		// a value that cannot be read, as a failed client update leaves it stored
		persistenceManager.updateRiskProperties(Map.of("Single Order Quantity Limit", "250", "Order Value Limit", "abc"));
		AlgoRiskManager riskManager = server.bean(AlgoRiskManager.class);
		try {
			riskManager.init();
		} finally {
			// Runs even if init throws, writing the saved double back as text.
			persistenceManager.updateRiskProperties(Map.of("Order Value Limit", String.valueOf(orderValueLimit)));
		}
		assertEquals("250", riskManager.getRiskPropertyValue("Single Order Quantity Limit"));
		// The readable 250 reaches the quantity check, while the unreadable order value leaves
		// that check's limit unchanged.
		assertEquals(250, server.bean(QuantityCheck.class).getDefaultQuantityCheckLimit());
		assertEquals(orderValueLimit, server.bean(OrderValueCheck.class).getDefaultOrderValueLimit());
	}
}
