package com.belremex.common.event.order;

import com.belremex.common.event.AsyncEvent;

/**
 * Asks OrderManager to cancel the open child orders of a parent order.
 */
public class CancelParentOrderRequestEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	private String parentOrderId;

	public CancelParentOrderRequestEvent(String sender, String receiver, String parentOrderId) {
		super(sender, receiver);
		this.parentOrderId = parentOrderId;
	}

	public String getParentOrderId() {
		return parentOrderId;
	}

	@Override
	public String toString() {
		return super.toString() + "[parentOrderId=" + parentOrderId + "]";
	}
}
