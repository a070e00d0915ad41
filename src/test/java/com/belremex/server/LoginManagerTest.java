/*
 * Tests user handling through the bus: adding a user, logging in and changing a password, each a
 * request sent by the test client with a five-second wait for its reply. storeRemoteUser changes a
 * stored user directly in the database so that it looks like it belongs to another server and has
 * an expired password. Each test works on user ids of its own.
 */
package com.belremex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belremex.common.event.AsyncEvent;
import com.belremex.common.event.system.AddUserRequestEvent;
import com.belremex.common.event.system.AddUserRequestEventReply;
import com.belremex.common.event.system.LoginRequestEvent;
import com.belremex.common.event.system.LoginRequestEventReply;
import com.belremex.common.event.system.PasswordChangeRequestEvent;
import com.belremex.common.event.system.PasswordChangeRequestEventReply;
import com.belremex.server.persistence.Login;
import com.belremex.server.persistence.PersistenceManager;

import java.sql.Timestamp;

import org.hibernate.Session;
import org.junit.jupiter.api.Test;

/** Users over the bus: the replies come on the node channel. */
class LoginManagerTest {

	/**
	 * Waits up to five seconds for the first reply of the given type and fails if none comes.
	 */
	static <T extends AsyncEvent> T ask(AsyncEvent request, Class<T> replyType) throws Exception {
		TestServer.get().client().send(request);
		T reply = TestServer.get().client().await(replyType, 5000);
		assertNotNull(reply);
		return reply;
	}

	static AddUserRequestEventReply add(String userId, String password, boolean admin) throws Exception {
		AddUserRequestEvent request = new AddUserRequestEvent(null, null);
		request.setUserId(userId);
		request.setPassword(password);
		request.setAdmin(admin);
		return ask(request, AddUserRequestEventReply.class);
	}

	static LoginRequestEventReply login(String userId, String password) throws Exception {
		LoginRequestEvent request = new LoginRequestEvent(null, null);
		request.setUserId(userId);
		request.setPassword(password);
		return ask(request, LoginRequestEventReply.class);
	}

	static PasswordChangeRequestEventReply changePassword(String userId, String password) throws Exception {
		PasswordChangeRequestEvent request = new PasswordChangeRequestEvent(null, null);
		request.setUserId(userId);
		request.setPassword(password);
		return ask(request, PasswordChangeRequestEventReply.class);
	}

	/** A user added as usual, then moved to another server. */
	static void storeRemoteUser(String userId, boolean admin) throws Exception {
		// The user is created over the bus first, so the row edited below exists.
		add(userId, "pw", admin);
		try (Session session = TestServer.get().bean(PersistenceManager.class).getSessionFactory().openSession()) {
			session.beginTransaction();
			Login login = session.get(Login.class, userId);
			// Any server id other than the test server's makes the user remote.
			login.setServerId("OTHER");
			// Set 91 days ago: past the 90 days of conf, so the password has expired.
			login.setLastLoginTime(new Timestamp(System.currentTimeMillis() - 91 * 86400000L));
			// The change takes effect only once committed; the session closes when the try block
			// ends.
			session.getTransaction().commit();
		}
	}

	/**
	 * Reads the stored password straight from persistence, without going through the bus.
	 */
	static String storedPassword(String userId) throws Exception {
		return TestServer.get().bean(PersistenceManager.class).getClientPassword(userId).getPassword();
	}

	@Test
	void addsNewUsersOnlyWithAFreshNonEmptyId() throws Exception {
		AddUserRequestEventReply reply = add("lm-new", "pw", false);
		assertTrue(reply.isAddRequestSuccessfull());
		assertEquals("User Added successfully", reply.getMessage());

		reply = add("lm-new", "other", true);
		assertFalse(reply.isAddRequestSuccessfull());
		// A second add with the same id is refused and the first password stays.
		assertEquals("User not Added. User lm-new Already exists.", reply.getMessage());

		// An empty id is refused with its own message.
		reply = add("", "pw", false);
		assertFalse(reply.isAddRequestSuccessfull());
		assertEquals("User Id cannot be empty", reply.getMessage());
	}

	@Test
	void logsInWithTheRightPasswordAdminsAnywhereOthersOnTheirServer() throws Exception {
		add("lm-trader", "secret", false);
		// The stored form never contains the plain password.
		assertFalse(storedPassword("lm-trader").contains("secret"));
		LoginRequestEventReply reply = login("lm-trader", "secret");
		assertTrue(reply.isLoginSuccessfull());
		assertFalse(reply.isAdmin());
		assertFalse(reply.isPasswordExpired());
		// A successful login gives back the server's inbox.
		assertEquals(TestServer.get().inbox(), reply.getInbox());

		assertFalse(login("lm-trader", "wrong").isLoginSuccessfull());
		assertFalse(login("lm-nobody", "secret").isLoginSuccessfull());

		storeRemoteUser("lm-remote", false);
		// A non-admin user of another server can't log in, even with the right password.
		assertFalse(login("lm-remote", "pw").isLoginSuccessfull());

		storeRemoteUser("lm-remote-admin", true);
		reply = login("lm-remote-admin", "pw");
		assertTrue(reply.isLoginSuccessfull());
		assertTrue(reply.isAdmin());
		// An admin logs in from any server and is told the password has expired, since the last
		// login is set 91 days back.
		assertTrue(reply.isPasswordExpired());
	}

	@Test
	void changesThePasswordOfAnExistingUserOnly() throws Exception {
		add("lm-change", "old", false);
		PasswordChangeRequestEventReply reply = changePassword("lm-change", "new");
		assertTrue(reply.isPasswordChanged());
		assertEquals("Password changed successfully", reply.getMessage());
		// The stored password differs from the new plain text, yet logging in with it works and
		// the old one no longer does.
		assertNotEquals("new", storedPassword("lm-change"));
		assertTrue(login("lm-change", "new").isLoginSuccessfull());
		assertFalse(login("lm-change", "old").isLoginSuccessfull());

		reply = changePassword("lm-ghost", "new");
		assertFalse(reply.isPasswordChanged());
		// Changing the password of an unknown user fails with a message naming it.
		assertEquals("Password was not changed. User lm-ghost does not exist.", reply.getMessage());
	}
}
