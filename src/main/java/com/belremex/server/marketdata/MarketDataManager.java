/*
 * Acts as the link between event subscribers and the market data adaptor. init starts the adaptor
 * before listening for QuoteSubEvents, and uninit reverses that order. Each QuoteSubEvent
 * subscribes its symbol on the adaptor with this object as callback. The adaptor then calls
 * onQuote, which stores the quote and hands it to local subscribers.
 */
package com.belremex.server.marketdata;

import com.belremex.common.IPlugin;
import com.belremex.common.event.AsyncEvent;
import com.belremex.common.event.IAsyncEventListener;
import com.belremex.common.event.IRemoteEventManager;
import com.belremex.common.event.marketdata.QuoteEvent;
import com.belremex.common.event.marketdata.QuoteSubEvent;
import com.belremex.common.marketdata.IMarketDataAdaptor;
import com.belremex.common.marketdata.IMarketDataListener;
import com.belremex.common.marketdata.MarketDataException;
import com.belremex.common.marketdata.Quote;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Subscribes the symbols asked for by QuoteSubEvent on the market data adaptor, keeps the last
 * quote of each symbol and publishes every quote locally as a QuoteEvent keyed by its symbol.
 */
public class MarketDataManager implements IPlugin, IAsyncEventListener, IMarketDataListener {

	private static final Logger log = LoggerFactory.getLogger(MarketDataManager.class);

	@Autowired
	private IRemoteEventManager eventManager;

	private IMarketDataAdaptor marketDataAdaptor;

	/**
	 * Last quote per symbol, overwritten by each onQuote. It is a concurrent map because adaptor
	 * callbacks and getQuote may run on different threads.
	 */
	private Map<String, Quote> quotes = new ConcurrentHashMap<String, Quote>();

	@Override
	public void init() throws Exception {
		log.info("Initializing Market Data Manager");
		// The adaptor must be set through setMarketDataAdaptor before init.
		marketDataAdaptor.init();
		eventManager.subscribe(QuoteSubEvent.class, this);
	}

	@Override
	public void uninit() {
		eventManager.unsubscribe(QuoteSubEvent.class, this);
		marketDataAdaptor.uninit();
	}

	@Override
	public void onEvent(AsyncEvent event) {
		if (event instanceof QuoteSubEvent) {
			String symbol = ((QuoteSubEvent) event).getSymbol();
			try {
				// A repeated QuoteSubEvent for the same symbol calls the adaptor again each time.
				// Failures are logged and not reported back to the requester.
				marketDataAdaptor.subscribeMarketData(symbol, this);
			} catch (MarketDataException e) {
				log.error("Can't subscribe market data of " + symbol, e);
			}
		}
	}

	@Override
	public void onQuote(Quote quote) {
		quotes.put(quote.getSymbol(), quote);
		// Uses sendEvent rather than a remote send, on the adaptor's calling thread. Listeners
		// subscribed with the symbol as key receive it along with class-wide ones.
		eventManager.sendEvent(new QuoteEvent(quote.getSymbol(), null, null, quote));
	}

	@Override
	public void onState(boolean on) {
		// The state change is only logged.
		log.info("Market data state:" + on);
	}

	/**
	 * The last quote received for the symbol, null when none came yet.
	 */
	public Quote getQuote(String symbol) {
		return quotes.get(symbol);
	}

	public void setMarketDataAdaptor(IMarketDataAdaptor marketDataAdaptor) {
		this.marketDataAdaptor = marketDataAdaptor;
	}
}
