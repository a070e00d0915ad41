/*
 * Carries no data of its own: the type alone marks the request, and sender and receiver go to
 * AsyncEvent.
 */
package com.belremex.common.event.signal;

import com.belremex.common.event.AsyncEvent;

/**
 * Asks for the stored watchlist.
 */
public class WatchListEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	public WatchListEvent(String sender, String receiver) {
		super(sender, receiver);
	}
}
