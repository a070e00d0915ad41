/*
 * Checks the server's remote event bus against a test client that stands in as another process,
 * with events caught in blocking queues so each check can wait with a timeout. The first test
 * registers one catch-all and one key-filtered listener for a single event type, then has the
 * client publish and send events and has the server raise one itself. The second has the server
 * publish an event and then address one directly to the client's inbox. The first test
 * unsubscribes both listeners at its end.
 */
package com.belremex.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belremex.common.event.AsyncEvent;
import com.belremex.common.event.IAsyncEventListener;
import com.belremex.common.event.IRemoteEventManager;
import com.belremex.server.TestClient;
import com.belremex.server.TestServer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ActiveMQEventManagerTest {

	/**
	 * Event type only these tests use, so only test traffic matches the subscriptions; only the
	 * key is given, the other two constructor arguments are null.
	 */
	static class PingEvent extends AsyncEvent {
		private static final long serialVersionUID = 1L;

		PingEvent(String key) {
			super(key, null, null);
		}
	}

	@Test
	void eventsTravelBetweenTheServerAndAnotherProcess() throws Exception {
		TestServer server = TestServer.get();
		IRemoteEventManager bus = server.bean(IRemoteEventManager.class);
		TestClient client = server.client();
		LinkedBlockingQueue<AsyncEvent> all = new LinkedBlockingQueue<AsyncEvent>();
		LinkedBlockingQueue<AsyncEvent> keyed = new LinkedBlockingQueue<AsyncEvent>();
		// A queue's add serves as the listener, and poll returns null on timeout, so a missing
		// event fails the getKey calls below.
		IAsyncEventListener allListener = all::add;
		IAsyncEventListener keyedListener = keyed::add;
		bus.subscribe(PingEvent.class, allListener);
		bus.subscribe(PingEvent.class, "K", keyedListener);

		client.publish(new PingEvent("K"));
		assertEquals("K", all.poll(5, TimeUnit.SECONDS).getKey());
		assertEquals("K", keyed.poll(5, TimeUnit.SECONDS).getKey());

		client.send(new PingEvent("other"));
		assertEquals("other", all.poll(5, TimeUnit.SECONDS).getKey());
		// The 300 ms wait bounds the search for a wrong delivery: the listener keyed "K" must not
		// get key "other".
		assertNull(keyed.poll(300, TimeUnit.MILLISECONDS), "a keyed subscription takes its key only");

		// Drops what the client already holds, so the await below sees only later events.
		client.clear();
		bus.sendLocalOrRemoteEvent(new PingEvent("local"));
		assertEquals("local", all.poll(1, TimeUnit.SECONDS).getKey());
		// With a local subscriber present, the event stays in the server and the client gets
		// nothing within 300 ms.
		assertNull(client.await(PingEvent.class, 300), "local subscribers take it");

		bus.unsubscribe(PingEvent.class, allListener);
		bus.unsubscribe(PingEvent.class, "K", keyedListener);
	}

	@Test
	void whatTheServerPublishesReachesTheClientButNotItself() throws Exception {
		TestServer server = TestServer.get();
		IRemoteEventManager bus = server.bean(IRemoteEventManager.class);
		LinkedBlockingQueue<AsyncEvent> own = new LinkedBlockingQueue<AsyncEvent>();
		bus.subscribe(PingEvent.class, "mine", own::add);

		bus.sendRemoteEvent(new PingEvent("mine"));
		PingEvent received = server.client().await(PingEvent.class, 5000);
		// The received event carries the server's inbox as its sender.
		assertEquals(server.inbox(), received.getSender());
		assertNull(own.poll(300, TimeUnit.MILLISECONDS), "never receives what it published");

		PingEvent direct = new PingEvent("direct");
		// Addressing the receiver to the client's inbox sends this event straight to it.
		direct.setReceiver(server.client().getInbox());
		bus.sendRemoteEvent(direct);
		assertEquals("direct", server.client().await(PingEvent.class, 5000).getKey());
	}
}
