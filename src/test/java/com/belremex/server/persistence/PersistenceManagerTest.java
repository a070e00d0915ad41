package com.belremex.server.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belremex.common.Clock;
import com.belremex.common.business.Execution;
import com.belremex.common.type.OrderSide;
import com.belremex.server.TestServer;
import com.belremex.strategy.risk.RiskProperty;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;

class PersistenceManagerTest {

	@Test
	void riskPropertiesBelongToThisServer() throws Exception {
		PersistenceManager pm = TestServer.get().bean(PersistenceManager.class);
		RiskProperty other = new RiskProperty();
		other.setName("Test Limit");
		other.setValue("1");
		other.setServerId("OTHER");
		pm.updateRiskProperty(other);
		RiskProperty fresh = pm.getRiskProperty("Test Limit");
		assertNull(fresh.getId());
		assertNull(fresh.getValue());

		List<RiskProperty> mine = pm.updateRiskProperties(Map.of("Test Limit", "2"));
		assertEquals("2", mine.stream().filter(p -> p.getName().equals("Test Limit")).findFirst().get().getValue());
		assertTrue(mine.stream().noneMatch(p -> "OTHER".equals(p.getServerId())));
		assertEquals("2", pm.getRiskProperty("Test Limit").getValue());
		assertEquals(List.of("1", "2"), pm.getRiskPropertyAcrossServers("Test Limit").stream().map(RiskProperty::getValue)
				.sorted().collect(Collectors.toList()));
	}

	@Test
	void truncateDeletesOnlyExecutionsCreatedBeforeToday() throws Exception {
		PersistenceManager pm = TestServer.get().bean(PersistenceManager.class);
		Execution old = new Execution("TRUNC-1", OrderSide.Buy, 75, 10, "o1", "p1", "s1", "e1");
		old.setCreated(new Date(Clock.getInstance().now().getTime() - 86400000L));
		Execution today = new Execution("TRUNC-1", OrderSide.Sell, 75, 11, "o2", "p2", "s1", "e2");
		assertTrue(pm.persistExecution(old) && pm.persistExecution(today));
		pm.truncateBFExecutions();
		List<String> left = pm.recoverExecutions().stream().filter(e -> "TRUNC-1".equals(e.getSymbol()))
				.map(e -> e.getExecId() + e.getSide()).collect(Collectors.toList());
		assertEquals(List.of("e2Sell"), left);
		try (Session session = TestServer.get().bean(SessionFactory.class).openSession()) {
			session.beginTransaction();
			session.createQuery("delete from Execution where symbol = ?1").setParameter(1, "TRUNC-1").executeUpdate();
			session.getTransaction().commit();
		}
	}

	@Test
	void passwordExpiresAfterTheConfiguredDays() throws Exception {
		TestServer server = TestServer.get();
		PersistenceManager pm = server.bean(PersistenceManager.class);
		pm.addUser("expiry-user", "pw", false);
		assertFalse(pm.isPasswordExpired("expiry-user"));
		try (Session session = server.bean(SessionFactory.class).openSession()) {
			session.beginTransaction();
			Login login = session.get(Login.class, "expiry-user");
			login.setLastLoginTime(new Timestamp(System.currentTimeMillis() - 91 * 86400000L));
			session.getTransaction().commit();
		}
		assertTrue(pm.isPasswordExpired("expiry-user"));
		pm.changePassword("expiry-user", "pw2");
		assertFalse(pm.isPasswordExpired("expiry-user"));
	}
}
