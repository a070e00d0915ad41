/*
 * Carries the list of execution summaries given to the constructor. There is no setter and no
 * toString override.
 */
package com.belremex.common.event.signal;

import com.belremex.common.event.AsyncEvent;
import com.belremex.common.event.strategy.ExecutionSummary;

import java.util.List;

/**
 * The execution summaries per strategy and symbol.
 */
public class ExecutionSummaryReplyEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	private List<ExecutionSummary> executionSummaryList;

	public ExecutionSummaryReplyEvent(String sender, String receiver, List<ExecutionSummary> executionSummaryList) {
		super(sender, receiver);
		// Stored as the given reference, so the list may be null or may be changed later by its
		// owner.
		this.executionSummaryList = executionSummaryList;
	}

	public List<ExecutionSummary> getExecutionSummaryList() {
		return executionSummaryList;
	}
}
