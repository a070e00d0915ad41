package com.belremex.common.event.signal;

import com.belremex.common.event.AsyncEvent;

/**
 * Asks for the contract data of the watchlist.
 */
public class ContractDataRequestEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	public ContractDataRequestEvent(String sender, String receiver) {
		super(sender, receiver);
	}
}
