/*
 * Carries no data of its own beyond the sender and receiver inboxes set through AsyncEvent.
 */
package com.belremex.common.server.event;

import com.belremex.common.event.AsyncEvent;

/**
 * A server is ready.
 */
public class ServerReadyEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	public ServerReadyEvent(String sender, String receiver) {
		super(sender, receiver);
	}
}
