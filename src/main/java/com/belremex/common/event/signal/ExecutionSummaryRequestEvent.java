/*
 * Carries no data of its own: the type alone marks the request, and sender and receiver go to
 * AsyncEvent.
 */
package com.belremex.common.event.signal;

import com.belremex.common.event.AsyncEvent;

/**
 * Asks for the execution summaries.
 */
public class ExecutionSummaryRequestEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	public ExecutionSummaryRequestEvent(String sender, String receiver) {
		super(sender, receiver);
	}
}
