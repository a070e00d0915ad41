package com.belremex.common.server.event;

import com.belremex.common.event.AsyncEvent;

/**
 * The server is shutting down.
 */
public class ServerShutdownEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	public ServerShutdownEvent() {
	}
}
