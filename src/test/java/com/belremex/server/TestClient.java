package com.belremex.server;

import com.belremex.common.SystemInfo;
import com.belremex.common.event.AsyncEvent;
import com.belremex.event.ActiveMQEventManager;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Another process on the bus: reads the server's channel and node channel and its own inbox, and
 * keeps every event that it receives until a test takes it.
 */
public class TestClient extends ActiveMQEventManager {

	private final LinkedBlockingDeque<AsyncEvent> received = new LinkedBlockingDeque<AsyncEvent>();

	private final String prefix;

	private final String serverInbox;

	public TestClient(String brokerUrl, SystemInfo server) throws Exception {
		prefix = server.getEnv() + "." + server.getCategory() + ".";
		serverInbox = prefix + server.getId();
		setBrokerUrl(brokerUrl);
		init(prefix + "channel", prefix + "client" + System.nanoTime());
		addEventChannel(prefix + "channel");
		addEventChannel(prefix + "node");
	}

	@Override
	protected void deliver(AsyncEvent event) {
		received.add(event);
		super.deliver(event);
	}

	/** To the server's inbox unless the event names a receiver. */
	public void send(AsyncEvent event) {
		if (event.getReceiver() == null) {
			event.setReceiver(serverInbox);
		}
		sendRemoteEvent(event);
	}

	public void publish(AsyncEvent event) {
		publishRemoteEvent(prefix + "channel", event);
	}

	/** The first event of the type received and not yet taken, waiting up to millis; null if none. */
	public <T extends AsyncEvent> T await(Class<T> type, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			synchronized (received) {
				for (Iterator<AsyncEvent> it = received.iterator(); it.hasNext();) {
					AsyncEvent event = it.next();
					if (type.isInstance(event)) {
						it.remove();
						return type.cast(event);
					}
				}
			}
			TimeUnit.MILLISECONDS.sleep(20);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	public void clear() {
		received.clear();
	}
}
