/*
 * An event that carries one child order to be sent downstream; toString adds the order for
 * logging.
 */
package com.belremex.common.downstream;

import com.belremex.common.business.ChildOrder;
import com.belremex.common.event.AsyncEvent;

/**
 * Asks the OMS to send a new child order downstream.
 */
public class NewOrderEventRequest extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	private ChildOrder childOrder;

	/**
	 * The order is held by reference, so changes made to it before the event is sent show in the
	 * event.
	 */
	public NewOrderEventRequest(String sender, String receiver, ChildOrder childOrder) {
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
