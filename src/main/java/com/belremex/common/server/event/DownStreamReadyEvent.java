/*
 * Carries one connection's ready or not-ready report; DownStreamManager.onState sends it through
 * sendEvent, with null sender and receiver, after adjusting its ready count.
 */
package com.belremex.common.server.event;

import com.belremex.common.event.AsyncEvent;

/**
 * Whether a downstream connection is ready.
 */
public class DownStreamReadyEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	private boolean ready;

	public DownStreamReadyEvent(String sender, String receiver, boolean ready) {
		super(sender, receiver);
		this.ready = ready;
	}

	public boolean isReady() {
		return ready;
	}

	@Override
	public String toString() {
		return super.toString() + "[ready=" + ready + "]";
	}
}
