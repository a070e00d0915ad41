/*
 * Carries one quote as an asynchronous event: the key, sender and receiver go to the AsyncEvent
 * constructor, and getQuote returns the quote that was passed in.
 */
package com.belremex.common.event.marketdata;

import com.belremex.common.event.AsyncEvent;
import com.belremex.common.marketdata.Quote;

/**
 * A symbol's latest quote, keyed by the symbol.
 */
public class QuoteEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	private Quote quote;

	public QuoteEvent(String key, String sender, String receiver, Quote quote) {
		super(key, sender, receiver);
		this.quote = quote;
	}

	public Quote getQuote() {
		return quote;
	}
}
