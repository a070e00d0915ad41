/*
 * Handles three event classes delivered through onEvent. All handlers are synchronized on this
 * instance, so entering, cancelling and updating never interleave on the active order map.
 * Entering builds the parent and child order, registers the child, routes it downstream and then
 * replies to the requester. Cancelling sends a cancel for every active child of the parent.
 * Updates persist executions and drop children that reached a final state.
 */
package com.belremex.server;

import com.belremex.common.IPlugin;
import com.belremex.common.business.ChildOrder;
import com.belremex.common.downstream.DownStreamException;
import com.belremex.common.downstream.DownStreamManager;
import com.belremex.common.event.AsyncEvent;
import com.belremex.common.event.IAsyncEventListener;
import com.belremex.common.event.IRemoteEventManager;
import com.belremex.common.event.order.CancelParentOrderRequestEvent;
import com.belremex.common.event.order.EnterParentOrderReplyEvent;
import com.belremex.common.event.order.EnterParentOrderRequestEvent;
import com.belremex.common.event.order.ParentOrder;
import com.belremex.common.event.order.UpdateChildOrderEvent;
import com.belremex.common.type.ExecType;
import com.belremex.common.type.OrdStatus;
import com.belremex.common.util.IdGenerator;
import com.belremex.server.persistence.PersistenceManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Routes the server's own orders. Each entered order becomes a parent order with one child
 * order under this server's strategy id (its inbox), sent through DownStreamManager with this
 * server's inbox as response receiver. Child orders stay active until filled, cancelled or
 * rejected; the executions of active orders are stored.
 */
public class OrderManager implements IPlugin, IAsyncEventListener {

	private static final Logger log = LoggerFactory.getLogger(OrderManager.class);

	@Autowired
	private IRemoteEventManager eventManager;

	@Autowired
	private DownStreamManager downStreamManager;

	@Autowired
	private PersistenceManager persistenceManager;

	/** Strategy id, then child order id. */
	private Map<String, Map<String, ChildOrder>> activeChildOrders = new ConcurrentHashMap<String, Map<String, ChildOrder>>();

	public void init() throws Exception {
		// The subscriptions carry no key, so every local event of these classes reaches onEvent.
		// They also make sendLocalOrRemoteEvent keep such events in this process.
		eventManager.subscribe(EnterParentOrderRequestEvent.class, this);
		eventManager.subscribe(CancelParentOrderRequestEvent.class, this);
		eventManager.subscribe(UpdateChildOrderEvent.class, this);
	}

	public void uninit() {
		eventManager.unsubscribe(EnterParentOrderRequestEvent.class, this);
		eventManager.unsubscribe(CancelParentOrderRequestEvent.class, this);
		eventManager.unsubscribe(UpdateChildOrderEvent.class, this);
	}

	/**
	 * Events of other classes are ignored.
	 */
	public void onEvent(AsyncEvent event) {
		if (event instanceof EnterParentOrderRequestEvent) {
			processEnterParentOrderRequestEvent((EnterParentOrderRequestEvent) event);
		} else if (event instanceof CancelParentOrderRequestEvent) {
			processCancelParentOrderRequestEvent((CancelParentOrderRequestEvent) event);
		} else if (event instanceof UpdateChildOrderEvent) {
			processUpdateChildOrderEvent((UpdateChildOrderEvent) event);
		}
	}

	public synchronized void processEnterParentOrderRequestEvent(EnterParentOrderRequestEvent event) {
		log.info("Received " + event);
		// The system id is the same for every order this server enters, so all of its children
		// share one inner map.
		String strategyId = IdGenerator.getInstance().getSystemId();
		ParentOrder parentOrder = new ParentOrder(IdGenerator.getInstance().getNextID());
		ChildOrder childOrder = new ChildOrder(IdGenerator.getInstance().getNextID(),
				parentOrder.getId(), strategyId, event.getSymbol(), event.getSide(),
				event.getQuantity(), event.getPrice());

		Map<String, ChildOrder> orders = activeChildOrders.computeIfAbsent(strategyId,
				k -> new ConcurrentHashMap<String, ChildOrder>());
		// The child is registered before routing, so an update for it is not dropped as unknown by
		// processUpdateChildOrderEvent.
		orders.put(childOrder.getId(), childOrder);
		try {
			// Responses for this strategy id are directed to this server's inbox; this is set
			// again on every order.
			downStreamManager.setResponseReceiver(eventManager.getInbox(), strategyId);
			downStreamManager.processNewOrderEventRequest(childOrder);
		} catch (DownStreamException e) {
			log.error("Error while routing order:" + e.getMessage(), e);
			// A routing failure marks the child REJECTED and drops it from the active map, so
			// later updates for it are ignored. The reply below is still sent.
			childOrder.setOrdStatus(OrdStatus.REJECTED);
			orders.remove(childOrder.getId());
		}
		// The reply goes to the request's sender with its txId. It stays local if anything here
		// subscribes to EnterParentOrderReplyEvent; otherwise it is sent to the broker, addressed
		// by that receiver.
		eventManager.sendLocalOrRemoteEvent(new EnterParentOrderReplyEvent(null, event.getSender(),
				event.getTxId(), parentOrder));
	}

	public synchronized void processCancelParentOrderRequestEvent(CancelParentOrderRequestEvent event) {
		log.info("Received " + event);
		// Scans every strategy's children. Each cancel failure is logged and the remaining
		// children are still tried. An unknown parent id does nothing and sends no reply.
		for (Map<String, ChildOrder> orders : activeChildOrders.values()) {
			for (ChildOrder childOrder : orders.values()) {
				if (event.getParentOrderId().equals(childOrder.getParentOrderId())) {
					try {
						downStreamManager.processCancelOrderEventRequest(childOrder);
					} catch (DownStreamException e) {
						log.error("Error while cancelling order:" + e.getMessage(), e);
					}
				}
			}
		}
	}

	public synchronized void processUpdateChildOrderEvent(UpdateChildOrderEvent event) {
		ChildOrder order = event.getOrder();
		Map<String, ChildOrder> orders = activeChildOrders.get(order.getStrategyId());
		// Updates for children not in the map, such as other servers' orders or already finished
		// ones, are ignored, and their executions are not persisted.
		if (orders == null || !orders.containsKey(order.getId())) {
			return;
		}
		log.info("Order update " + event.getExecType() + " for " + order);
		if (event.getExecution() != null) {
			// Persisting before the final-state check makes the execution of the last fill get
			// stored too.
			persistenceManager.persistExecution(event.getExecution());
		}
		ExecType execType = event.getExecType();
		// Any other type, such as partial fills or replaces, keeps the child active.
		if (execType == ExecType.FILLED || execType == ExecType.CANCELED || execType == ExecType.REJECTED) {
			orders.remove(order.getId());
		}
	}

	public Map<String, Map<String, ChildOrder>> getActiveChildOrders() {
		// Returns the live map, so callers see later changes and can change it.
		return activeChildOrders;
	}
}
