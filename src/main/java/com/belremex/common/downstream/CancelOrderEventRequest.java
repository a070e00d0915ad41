/*
 * An event that carries only the child order to cancel. toString adds the order to the AsyncEvent
 * fields for logging.
 */
package com.belremex.common.downstream;

import com.belremex.common.business.ChildOrder;
import com.belremex.common.event.AsyncEvent;

/**
 * Asks the OMS to cancel a child order.
 */
public class CancelOrderEventRequest extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	private ChildOrder childOrder;

	/**
	 * sender is the inbox that a reply goes to and receiver the inbox the event goes to; a null
	 * receiver publishes the event on the channel.
	 */
	public CancelOrderEventRequest(String sender, String receiver, ChildOrder childOrder) {
		super(sender, receiver);
		this.childOrder = childOrder;
	}

	public ChildOrder getChildOrder() {
		return childOrder;
	}

	@Override
	public String toString() {
		return super.toString() + "[childOrder=" + childOrder + "]";
	}
}
