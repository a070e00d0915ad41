package com.belremex.common.marketdata;

/**
 * A market data source: connects on init, then hands quotes of the subscribed instruments to
 * their listeners.
 */
public interface IMarketDataAdaptor {

	void init() throws Exception;

	void uninit();

	boolean getState();

	void subscribeMarketData(String instrument, IMarketDataListener listener) throws MarketDataException;

	void unsubscribeMarketData(String instrument, IMarketDataListener listener);
}
