package com.belremex.common.event.order;

import java.io.Serializable;

/**
 * A strategy's order as it was entered, before it is split into child orders; the child orders
 * carry its id as their parent order id.
 */
public class ParentOrder implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	public ParentOrder(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return "ParentOrder[id=" + id + "]";
	}
}
