package com.belremex.common.event.signal;

import com.belremex.common.event.AsyncEvent;

/**
 * Asks to remove the expired items from the watchlist.
 */
public class RemoveExpiredItemsEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	public RemoveExpiredItemsEvent(String sender, String receiver) {
		super(sender, receiver);
	}
}
