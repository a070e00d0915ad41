package com.belremex.common.event.order;

import com.belremex.common.event.AsyncEvent;

/**
 * Answers an order entry: the requester's transaction id and the parent order made for it.
 */
public class EnterParentOrderReplyEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	private String txId;
	private ParentOrder order;

	public EnterParentOrderReplyEvent(String sender, String receiver, String txId, ParentOrder order) {
		super(sender, receiver);
		this.txId = txId;
		this.order = order;
	}

	public String getTxId() {
		return txId;
	}

	public ParentOrder getOrder() {
		return order;
	}

	@Override
	public String toString() {
		return super.toString() + "[txId=" + txId + ", order=" + order + "]";
	}
}
