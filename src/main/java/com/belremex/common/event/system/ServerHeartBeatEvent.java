package com.belremex.common.event.system;

import com.belremex.common.event.AsyncEvent;

/**
 * Sent by a server at intervals to show that it is alive.
 */
public class ServerHeartBeatEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	public ServerHeartBeatEvent(String sender, String receiver) {
		super(sender, receiver);
	}
}
