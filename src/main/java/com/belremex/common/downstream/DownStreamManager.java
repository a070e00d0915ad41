package com.belremex.common.downstream;

import com.belremex.common.business.ChildOrder;
import com.belremex.common.business.Execution;
import com.belremex.common.event.IRemoteEventManager;
import com.belremex.common.event.order.UpdateChildOrderEvent;
import com.belremex.common.server.event.DownStreamReadyEvent;
import com.belremex.common.type.ExecType;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds the downstream connections named in conf. login() starts them and takes their senders;
 * order requests go to the first ready sender. Order updates go back as UpdateChildOrderEvent to
 * the inbox recorded for the order's strategy.
 */
public class DownStreamManager implements IDownStreamListener {

	private static final Logger log = LoggerFactory.getLogger(DownStreamManager.class);

	@Autowired
	private IRemoteEventManager eventManager;

	private List<IDownStreamConnection> connections;

	private Map<IDownStreamConnection, IDownStreamSender> senders = Collections
			.synchronizedMap(new HashMap<IDownStreamConnection, IDownStreamSender>());

	/** Strategy id to the inbox that gets its order updates. */
	private Map<String, String> responseReceivers = Collections
			.synchronizedMap(new HashMap<String, String>());

	/** onState(true) reports less onState(false) reports since login, at most one a connection. */
	private int readyCount = 0;

	/** Orders routed to the exchange and fills received since start, for the window. */
	private final AtomicInteger orderCount = new AtomicInteger(), tradeCount = new AtomicInteger();

	public void login() {
		synchronized (this) {
			readyCount = 0;
		}
		for (IDownStreamConnection connection : connections) {
			try {
				connection.init();
				senders.put(connection, connection.setListener(this));
				log.info("Logged in downstream " + connection.getId());
			} catch (Exception e) {
				log.error("Error while logging in downstream " + connection.getId() + ":" + e.getMessage(), e);
			}
		}
	}

	public void logout() {
		// Only the connections that login started are stopped, so a second logout stops nothing.
		for (IDownStreamConnection connection : connections) {
			if (senders.remove(connection) != null) {
				connection.uninit();
			}
		}
		synchronized (this) {
			readyCount = 0;
		}
	}

	public synchronized boolean allReady() {
		return !connections.isEmpty() && readyCount >= connections.size();
	}

	/** The connections' ids, comma separated. */
	public String getCTCL() {
		StringBuilder ids = new StringBuilder();
		for (IDownStreamConnection connection : connections) {
			if (ids.length() > 0) {
				ids.append(',');
			}
			ids.append(connection.getId());
		}
		return ids.toString();
	}

	public void setResponseReceiver(String inbox, String strategyId) {
		responseReceivers.put(strategyId, inbox);
	}

	public void processNewOrderEventRequest(ChildOrder order) throws DownStreamException {
		getSender().newOrder(order);
		orderCount.incrementAndGet();
	}

	public void processAmendOrderEventRequest(ChildOrder order, Map<String, Object> fields)
			throws DownStreamException {
		getSender().amendOrder(order, fields);
	}

	public void processCancelOrderEventRequest(ChildOrder order) throws DownStreamException {
		getSender().cancelOrder(order);
	}

	private IDownStreamSender getSender() throws DownStreamException {
		for (IDownStreamConnection connection : connections) {
			IDownStreamSender sender = senders.get(connection);
			if (sender != null && sender.getState()) {
				return sender;
			}
		}
		throw new DownStreamException("No downstream connection is ready");
	}

	public void onOrder(ExecType execType, ChildOrder order, Execution execution, String message) {
		if (execution != null) {
			tradeCount.incrementAndGet();
		}
		String receiver = responseReceivers.get(order.getStrategyId());
		log.info("Order update " + execType + " for " + order.getClOrderId() + " to " + receiver);
		eventManager.sendRemoteEvent(new UpdateChildOrderEvent(null, receiver, order, execType,
				execution, message));
	}

	public void onState(boolean ready) {
		synchronized (this) {
			if (ready) {
				readyCount = Math.min(readyCount + 1, connections.size());
			} else {
				readyCount = Math.max(readyCount - 1, 0);
			}
		}
		eventManager.sendEvent(new DownStreamReadyEvent(null, null, ready));
	}

	public int getOrderCount() {
		return orderCount.get();
	}

	public int getTradeCount() {
		return tradeCount.get();
	}

	public void setConnections(List<IDownStreamConnection> connections) {
		this.connections = connections;
	}
}
