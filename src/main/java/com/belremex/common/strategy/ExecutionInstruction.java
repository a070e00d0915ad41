package com.belremex.common.strategy;

import com.belremex.common.business.ChildOrder;

import java.util.Map;

/**
 * An order a strategy wants to send or amend. For an amendment, changeFields holds the new values
 * keyed by OrderField value (quantity and price as Double); it is null for a new order.
 */
public class ExecutionInstruction {

	private ChildOrder order;
	private Map<String, Object> changeFields;

	public ExecutionInstruction(ChildOrder order, Map<String, Object> changeFields) {
		this.order = order;
		this.changeFields = changeFields;
	}

	public ChildOrder getOrder() {
		return order;
	}

	public Map<String, Object> getChangeFields() {
		return changeFields;
	}
}
