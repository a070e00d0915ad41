/*
 * Connects one process to an ActiveMQ broker and carries AsyncEvents both between processes and to
 * in-process subscribers. init must run first. It opens the connection and the single producer
 * session, then starts consuming the inbox queue. addEventChannel then adds one topic consumer per
 * call. Outgoing events go through send, which stamps the sender and writes to a queue or a topic.
 * Events arriving from the broker and events passed to sendEvent both end in deliver. deliver
 * looks up listener lists by event class name, optionally joined with the event key.
 */
package com.belremex.event;

import com.belremex.common.event.AsyncEvent;
import com.belremex.common.event.IAsyncEventListener;
import com.belremex.common.event.IAsyncExecuteEventListener;
import com.belremex.common.event.IRemoteEventManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jakarta.jms.Connection;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageProducer;
import jakarta.jms.ObjectMessage;
import jakarta.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The message bus over ActiveMQ. This process reads its inbox (a queue) and each event channel (a
 * topic, read with noLocal so that it never receives what it published itself). Events travel as
 * object messages; an arriving event goes to the local subscribers of its class, and of its key
 * where a subscription named one.
 */
public class ActiveMQEventManager implements IRemoteEventManager {

	private static final Logger log = LoggerFactory.getLogger(ActiveMQEventManager.class);

	/**
	 * Must be set through setBrokerUrl before init, which builds the connection factory from it.
	 */
	private String brokerUrl;

	private String channel;

	private String inbox;

	private Connection connection;

	private Session producerSession;

	private MessageProducer producer;

	/**
	 * Maps a receiver name to the queue that sendRemoteEvent writes to. A receiver with no entry
	 * here is used as the queue name itself.
	 */
	private final Map<String, String> endPoints = new ConcurrentHashMap<String, String>();

	/**
	 * Listener lists keyed by name(). They are CopyOnWriteArrayLists, so deliver can iterate a
	 * list while subscribe or unsubscribe change it on other threads.
	 */
	private final Map<String, List<IAsyncEventListener>> listeners = new ConcurrentHashMap<String, List<IAsyncEventListener>>();

	public synchronized void init(String channel, String inbox) throws Exception {
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(brokerUrl);
		// ActiveMQ only deserializes object-message payloads whose classes come from these
		// packages. An event holding any other class fails in onMessage, which logs the error.
		factory.setTrustedPackages(Arrays.asList("com.belremex", "com.its", "java.lang", "java.util", "java.math"));
		Connection newConnection = factory.createConnection();
		try {
			newConnection.start();
			producerSession = newConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// A producer with no fixed destination, so each send names its own queue or topic.
			producer = producerSession.createProducer(null);
			this.channel = channel;
			this.inbox = inbox;
			// The field is assigned before listen because listen creates its session from this
			// field.
			connection = newConnection;
			listen(producerSession.createQueue(inbox), false);
		} catch (JMSException e) {
			// Closing the half-built connection keeps a failed init from leaving it open; the
			// caller still gets the JMS error.
			newConnection.close();
			throw e;
		}
		log.info("Connected to " + brokerUrl + ", inbox " + inbox + ", channel " + channel);
	}

	public synchronized void uninit() {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (JMSException e) {
			log.error("Error:" + e.getMessage(), e);
		}
		// With connection null, every later send throws IllegalStateException.
		connection = null;
	}

	public synchronized void addEventChannel(String channel) throws Exception {
		// Each call adds another consumer. Adding the same channel twice therefore hands each of
		// its events to deliver twice.
		listen(producerSession.createTopic(channel), true);
	}

	private void listen(Destination destination, boolean noLocal) throws JMSException {
		// Each consumer gets its own session, because JMS sessions are single-threaded and one
		// with an asynchronous listener must not also be used for producing.
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageConsumer consumer = session.createConsumer(destination, null, noLocal);
		// Messages arrive on the provider's threads, so onMessage and every plain listener run
		// there. With AUTO_ACKNOWLEDGE a message is acknowledged once onMessage returns, including
		// after a logged failure.
		consumer.setMessageListener(this::onMessage);
	}

	private void onMessage(Message message) {
		try {
			// Messages that are not object messages are dropped without a log entry. A payload
			// that is not an AsyncEvent fails the cast and is logged.
			if (message instanceof ObjectMessage) {
				deliver((AsyncEvent) ((ObjectMessage) message).getObject());
			}
		} catch (Exception e) {
			log.error("Cannot read message: " + e.getMessage(), e);
		}
	}

	public void addTransportEndPoint(String url, String inbox) {
		// A second call for the same inbox replaces the earlier address.
		endPoints.put(inbox, url);
	}

	public synchronized boolean checkForConnection(String channel) {
		try {
			// Probes the broker by creating a producer on the topic and closing it at once. The
			// method is synchronized because it shares producerSession with send.
			producerSession.createProducer(producerSession.createTopic(channel)).close();
			return true;
		} catch (Exception e) {
			log.error("No connection for " + channel + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Example: for receiver "srvB" with an endpoint entry mapping to "q.B", the event goes to
	 * queue q.B. Without an entry it goes to queue srvB. With a null receiver it goes to this
	 * process's own channel topic.
	 */
	public synchronized void sendRemoteEvent(AsyncEvent event) {
		String receiver = event.getReceiver();
		if (receiver == null) {
			send(null, channel, event);
		} else {
			send(endPoints.getOrDefault(receiver, receiver), null, event);
		}
	}

	public void publishRemoteEvent(String channel, AsyncEvent event) {
		send(null, channel, event);
	}

	public void sendLocalOrRemoteEvent(AsyncEvent event) {
		// Local subscribers take precedence. If any listener here is registered for the class, or
		// for the class and key, the event is delivered only locally and never reaches the broker.
		if (hasListeners(event)) {
			sendEvent(event);
		} else {
			sendRemoteEvent(event);
		}
	}

	/**
	 * Synchronized because producerSession and producer are shared. The sender is stamped before
	 * the connection check, so the event keeps it even when the send then throws. When both queue
	 * and topic are given, the queue wins.
	 */
	private synchronized void send(String queue, String topic, AsyncEvent event) {
		if (event.getSender() == null) {
			event.setSender(inbox);
		}
		if (connection == null) {
			throw new IllegalStateException("Not connected, cannot send " + event);
		}
		try {
			Destination destination = queue != null ? producerSession.createQueue(queue) : producerSession.createTopic(topic);
			producer.send(destination, producerSession.createObjectMessage(event));
		} catch (JMSException e) {
			throw new IllegalStateException("Cannot send " + event + ": " + e.getMessage(), e);
		}
	}

	public void sendEvent(AsyncEvent event) {
		// Runs every matching listener on the caller's thread; nothing goes to the broker.
		deliver(event);
	}

	/** Hands the event to the local subscribers of its class and of its key. */
	protected void deliver(AsyncEvent event) {
		// Class-wide listeners come first, then keyed ones. A listener registered both ways
		// receives the event twice.
		for (IAsyncEventListener listener : listeners(name(event.getClass(), null))) {
			handOver(listener, event);
		}
		if (event.getKey() != null) {
			for (IAsyncEventListener listener : listeners(name(event.getClass(), event.getKey()))) {
				handOver(listener, event);
			}
		}
	}

	private void handOver(IAsyncEventListener listener, AsyncEvent event) {
		// An IAsyncExecuteEventListener only gets the event queued on its inbox and handles it on
		// its own thread; other listeners run right here. Each failure is logged, so one failing
		// listener does not stop the rest.
		try {
			if (listener instanceof IAsyncExecuteEventListener) {
				((IAsyncExecuteEventListener) listener).getInbox().addEvent(event);
			} else {
				listener.onEvent(event);
			}
		} catch (Exception e) {
			log.error("Error delivering " + event + ": " + e.getMessage(), e);
		}
	}

	private boolean hasListeners(AsyncEvent event) {
		// listeners() creates an empty list for any name it has not seen, so checking also adds
		// map entries for keys nobody subscribed.
		return !listeners(name(event.getClass(), null)).isEmpty()
				|| (event.getKey() != null && !listeners(name(event.getClass(), event.getKey())).isEmpty());
	}

	private List<IAsyncEventListener> listeners(String name) {
		// computeIfAbsent makes concurrent first subscriptions to one name share a single list
		// instead of replacing each other's list.
		return listeners.computeIfAbsent(name, k -> new CopyOnWriteArrayList<IAsyncEventListener>());
	}

	private static String name(Class<? extends AsyncEvent> eventClass, String key) {
		// Example: a QuoteEvent with key "IBM" gives
		// "com.belremex.common.event.marketdata.QuoteEvent|IBM"; with no key it gives just the
		// class name.
		return key == null ? eventClass.getName() : eventClass.getName() + "|" + key;
	}

	public void subscribe(Class<? extends AsyncEvent> eventClass, IAsyncEventListener listener) {
		subscribe(eventClass, null, listener);
	}

	public void subscribe(Class<? extends AsyncEvent> eventClass, String key, IAsyncEventListener listener) {
		List<IAsyncEventListener> list = listeners(name(eventClass, key));
		// A listener already in the list is not added again, so a repeated subscribe does not
		// cause double delivery.
		if (!list.contains(listener)) {
			list.add(listener);
		}
	}

	public void unsubscribe(Class<? extends AsyncEvent> eventClass, IAsyncEventListener listener) {
		unsubscribe(eventClass, null, listener);
	}

	public void unsubscribe(Class<? extends AsyncEvent> eventClass, String key, IAsyncEventListener listener) {
		// Removing a listener that was never subscribed changes nothing.
		listeners(name(eventClass, key)).remove(listener);
	}

	public String getInbox() {
		return inbox;
	}

	public void setBrokerUrl(String brokerUrl) {
		this.brokerUrl = brokerUrl;
	}
}
