/*
 * An event that carries a child order and a map of new values to apply to it. The map is kept by
 * reference, so later changes to it show in the event.
 */
package com.belremex.common.downstream;

import com.belremex.common.business.ChildOrder;
import com.belremex.common.event.AsyncEvent;

import java.util.Map;

/**
 * Asks the OMS to amend a child order with the given fields.
 */
public class AmendOrderEventRequest extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	private ChildOrder childOrder;
	/**
	 * Keyed by OrderField value, with quantity and price as Double, as
	 * IDownStreamSender.amendOrder documents.
	 */
	private Map<String, Object> fields;

	public AmendOrderEventRequest(String sender, String receiver, ChildOrder childOrder, Map<String, Object> fields) {
		super(sender, receiver);
		this.childOrder = childOrder;
		this.fields = fields;
	}

	public ChildOrder getChildOrder() {
		return childOrder;
	}

	public Map<String, Object> getFields() {
		return fields;
	}

	@Override
	public String toString() {
		return super.toString() + "[childOrder=" + childOrder + ", fields=" + fields + "]";
	}
}
