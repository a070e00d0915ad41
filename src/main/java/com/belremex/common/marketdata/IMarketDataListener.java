package com.belremex.common.marketdata;

/**
 * Receives the quotes of the instruments that it subscribed on an IMarketDataAdaptor.
 */
public interface IMarketDataListener {

	void onQuote(Quote quote);

	/** Called with true once a subscription is in place. */
	void onState(boolean on);
}
