package com.belremex.common.event.signal;

import com.belremex.common.event.AsyncEvent;

/**
 * Asks for the static data of the symbol given as key.
 */
public class StaticDataRequestEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	public StaticDataRequestEvent(String key, String sender, String receiver) {
		super(key, sender, receiver);
	}
}
