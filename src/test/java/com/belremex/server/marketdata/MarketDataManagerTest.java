/*
 * Drives a market data subscription end to end on the shared test server. It makes sure reference
 * data for NIFTY-35001 is loaded, subscribes to the QuoteEvents published for it and asks for the
 * symbol with a QuoteSubEvent. It then feeds one tick over the simulated feed port until the
 * MarketDataManager holds a quote, and checks the decoded quote and the first published one. Last,
 * the adapter is expected to refuse NIFTY-1.
 */
package com.belremex.server.marketdata;

import static org.junit.jupiter.api.Assertions.*;

import com.belremex.common.event.IRemoteEventManager;
import com.belremex.common.event.marketdata.QuoteEvent;
import com.belremex.common.event.marketdata.QuoteSubEvent;
import com.belremex.common.event.system.LoadRefDataReplyEvent;
import com.belremex.common.event.system.LoadRefDataRequestEvent;
import com.belremex.common.marketdata.MarketDataException;
import com.belremex.common.marketdata.Quote;
import com.belremex.common.marketdata.QuoteDataReader;
import com.belremex.server.DBReferenceDataManager;
import com.belremex.server.TestServer;
import com.belremex.server.sim.DataManTBTAdapter;
import com.belremex.server.sim.DataManTBTConnection;
import com.belremex.stubs.TickFeedStub;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class MarketDataManagerTest {

	@Test
	void quoteSubEventSubscribesTheSymbolAndItsQuotesArePublished() throws Exception {
		TestServer server = TestServer.get();
		String symbol = "NIFTY-35001";
		// The contract file is loaded only when the symbol is missing, so repeated runs on the
		// shared server skip it; the reply must report success within 10 seconds.
		if (server.bean(DBReferenceDataManager.class).getRefData(symbol) == null) {
			LoadRefDataRequestEvent load = new LoadRefDataRequestEvent(null, null);
			load.setRefDataType("Contract File");
			load.setFilePath(new File("conf/refdata/contract.txt").getAbsolutePath());
			server.client().clear();
			server.client().send(load);
			assertTrue(server.client().await(LoadRefDataReplyEvent.class, 10000).isStatus());
		}
		// The listener may be called from another thread, so the list is copy-on-write.
		List<Quote> published = new CopyOnWriteArrayList<>();
		server.bean(IRemoteEventManager.class).subscribe(QuoteEvent.class, symbol,
				event -> published.add(((QuoteEvent) event).getQuote()));
		server.client().send(new QuoteSubEvent(symbol, null, symbol));

		MarketDataManager manager = server.bean(MarketDataManager.class);
		// The third field becomes the last price and the sixth and seventh the open and high. The
		// depth follows as bid price, bid quantity, ask price, ask quantity per level, so the
		// fifth bid is 24098 and the fifth ask quantity is 450.
		Quote sent = new QuoteDataReader().stringToQuote("2026-12-17 09:15:00.000,35001,24100.5,75,9000,24010,24150.5,23920,1,"
				+ "24100,75,24101,150,24099.5,150,24101.5,225,24099,225,24102,300,24098.5,300,24102.5,375,24098,375,24103,450", null, null);
		try (TickFeedStub feed = new TickFeedStub(server.bean(DataManTBTConnection.class).getPort())) {
			// The tick is resent every 200 ms, up to 50 times (about 10 seconds), until the
			// manager has a quote, so a tick sent before the subscription is in place is simply
			// sent again.
			for (int i = 0; i < 50 && manager.getQuote(symbol) == null; i++) {
				feed.send(sent);
				Thread.sleep(200);
			}
		}
		Quote quote = manager.getQuote(symbol);
		assertEquals(symbol, quote.getSymbol());
		assertEquals(5, quote.getBids().size());
		assertEquals(24098.0, quote.getBids().get(4).getPrice());
		assertEquals(450.0, quote.getAsks().get(4).getQuantity());
		assertEquals(24100.5, quote.getLast());
		assertEquals(24010.0, quote.getOpen());
		assertEquals(24150.5, quote.getHigh());
		assertEquals(24080.25, quote.getClose());
		assertEquals(24100.5, published.get(0).getLast());

		DataManTBTAdapter adapter = server.bean(DataManTBTAdapter.class);
		assertThrows(MarketDataException.class, () -> adapter.subscribeMarketData("NIFTY-1", manager));
	}
}
