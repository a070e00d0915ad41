/*
 * Carries one child order update: the order, exec type, execution and message given to the
 * constructor. None of the references has a setter, so each stays as given for the life of the
 * event.
 */
package com.belremex.common.event.order;

import com.belremex.common.business.ChildOrder;
import com.belremex.common.business.Execution;
import com.belremex.common.event.AsyncEvent;
import com.belremex.common.type.ExecType;

/**
 * A child order's update from downstream: its order, exec type, execution (null when
 * nothing traded) and message.
 */
public class UpdateChildOrderEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	private ChildOrder order;
	private ExecType execType;
	private Execution execution;
	private String message;

	public UpdateChildOrderEvent(String sender, String receiver, ChildOrder order, ExecType execType, Execution execution, String message) {
		super(sender, receiver);
		this.order = order;
		this.execType = execType;
		this.execution = execution;
		this.message = message;
	}

	public ChildOrder getOrder() {
		return order;
	}

	public ExecType getExecType() {
		return execType;
	}

	public Execution getExecution() {
		return execution;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		// Prints only the exec type and message; the order and execution are left out of the text,
		// so a null execution never shows here.
		return super.toString() + "[execType=" + execType + ", message=" + message + "]";
	}
}
