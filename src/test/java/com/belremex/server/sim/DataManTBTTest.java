/*
 * Tests the simulated tick feed: DataManTBTAdapter decoding packets that a TickFeedStub sends to
 * its connection's port, DataManTBTTickLoader replaying tick files into the adapter and an
 * Exchange, QuoteDataReader's parsing of tick lines, and the adapter's main method logging raw
 * packets. Every listener puts its quotes on the blocking queue got, so a test waits for each
 * quote with a timeout. The Exchange subclass records each entered order in orders before entering
 * it as usual.
 */
package com.belremex.server.sim;

import static org.junit.jupiter.api.Assertions.*;

import com.belremex.common.Clock;
import com.belremex.common.marketdata.IMarketDataListener;
import com.belremex.common.marketdata.MarketDataException;
import com.belremex.common.marketdata.Quote;
import com.belremex.common.marketdata.QuoteDataReader;
import com.belremex.common.marketdata.TickDataException;
import com.belremex.common.type.QtyPrice;
import com.belremex.server.DBReferenceDataManager;
import com.belremex.server.TestServer;
import com.belremex.stubs.TickFeedStub;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

import webcurve.common.BaseOrder;
import webcurve.common.Order;
import webcurve.exchange.Exchange;

class DataManTBTTest {

	/**
	 * Tick file names append a token and the date to this prefix, as in 36164-20171214.txt.
	 */
	static final String TICKS = "C:/simuser/work/ticks/2017/Dec/14-12-2017/NIFTY-";

	BlockingQueue<Quote> got = new LinkedBlockingQueue<>();
	IMarketDataListener listener = new IMarketDataListener() {
		public void onQuote(Quote quote) {
			got.add(quote);
		}

		public void onState(boolean on) {
		}
	};
	List<String> orders = new CopyOnWriteArrayList<>();
	Exchange exchange = new Exchange() {
		public Order enterOrder(String symbol, Order.TYPE type, BaseOrder.SIDE side, int qty, double price,
				String broker, String user) {
			// Orders are recorded as symbol, side, quantity@price, the form assertReplayed
			// compares.
			orders.add(symbol + " " + side + " " + qty + "@" + price);
			return super.enterOrder(symbol, type, side, qty, price, broker, user);
		}
	};

	@Test
	void starSubscriptionDecodesTenLevelsIntoCopiesUntilUnsubscribed() throws Exception {
		// Each adapter gets its own connection on a free port, so tests do not share a socket.
		DataManTBTAdapter adapter = adapter("127.0.0.1");
		DataManTBTConnection connection = adapter.getConnection();
		adapter.setMaxDepth(10);
		adapter.setRefDataManager(new DBReferenceDataManager());
		adapter.init();
		assertTrue(adapter.getState());
		adapter.subscribeMarketData("*", listener);
		// The first quote is read only after a second one has been sent, so a decoded quote must
		// be a copy that the next packet does not overwrite.
		try (TickFeedStub feed = new TickFeedStub(connection.getPort())) {
			feed.send(quote(100));
			Quote first = got.poll(5, TimeUnit.SECONDS);
			feed.send(quote(200));
			assertEquals(200, got.poll(5, TimeUnit.SECONDS).getLast());
			// From quote(100), the sent name NIFTY-26000 comes back as 26000. The tenth bid is 100
			// - 1 - 9 = 90 for 10 * 10 = 100 and the tenth ask is 110. The best bid is 99 and the
			// best ask 101 for 20.
			assertEquals("26000", first.getSymbol());
			assertEquals(10, first.getBids().size());
			assertEquals(10, first.getAsks().size());
			assertEquals(90.0, first.getBids().get(9).getPrice());
			assertEquals(100.0, first.getBids().get(9).getQuantity());
			assertEquals(110.0, first.getAsks().get(9).getPrice());
			assertEquals(99.0, first.getBid());
			assertEquals(101.0, first.getAsk());
			assertEquals(20.0, first.getAskVol());
			assertEquals(100, first.getLast());
			assertEquals(7, first.getLastVol());
			assertEquals(123456, first.getTotalVolume());
			assertEquals(98.5, first.getLow());
			assertEquals(99.25, first.getClose());
			adapter.unsubscribeMarketData("*", listener);
			// After unsubscribing, no quote may arrive within 500 ms.
			feed.send(quote(300));
			assertNull(got.poll(500, TimeUnit.MILLISECONDS));
		}
		adapter.uninit();
		assertFalse(adapter.getState());
	}

	@Test
	void aListenerSubscribedWhileAQuoteIsPublishedGetsTheNextQuote() throws Exception {
		DataManTBTAdapter adapter = adapter("127.0.0.1");
		DataManTBTConnection connection = adapter.getConnection();
		adapter.init();
		// This listener subscribes the test's listener on every quote it gets. The first quote on
		// the queue is the one at 200, so a listener added while the quote at 100 is being
		// delivered does not receive that quote.
		adapter.subscribeMarketData("*", new IMarketDataListener() {
			public void onQuote(Quote quote) {
				try {
					adapter.subscribeMarketData("*", listener);
				} catch (MarketDataException e) {
				}
			}

			public void onState(boolean on) {
			}
		});
		try (TickFeedStub feed = new TickFeedStub(connection.getPort())) {
			feed.send(quote(100));
			feed.send(quote(200));
			assertEquals(200, got.poll(5, TimeUnit.SECONDS).getLast());
		}
		adapter.uninit();
	}

	@Test
	void initFailsWhenTheLanCardCannotJoinTheGroup() throws Exception {
		DataManTBTAdapter adapter = adapter("203.0.113.200");
		assertThrows(MarketDataException.class, adapter::init);
		assertFalse(adapter.getState());
	}

	/** An adapter over a new connection on the given LAN card and a free port. */
	static DataManTBTAdapter adapter(String lanCardIP) throws Exception {
		DataManTBTConnection connection = new DataManTBTConnection();
		connection.setLanCardIP(lanCardIP);
		connection.setPort(TestServer.freePort());
		DataManTBTAdapter adapter = new DataManTBTAdapter();
		adapter.setConnection(connection);
		return adapter;
	}

	static Quote quote(double last) {
		Quote quote = new Quote("NIFTY-26000", new ArrayList<>(), new ArrayList<>());
		for (int i = 0; i < 10; i++) {
			// Level i has a bid at last - 1 - i for 10 * (i + 1) and an ask at last + 1 + i for 20
			// * (i + 1).
			quote.getBids().add(new QtyPrice(10 * (i + 1), last - 1 - i));
			quote.getAsks().add(new QtyPrice(20 * (i + 1), last + 1 + i));
		}
		quote.setLast(last);
		quote.setLastVol(7);
		quote.setTotalVolume(123456);
		quote.setLow(98.5);
		quote.setClose(99.25);
		return quote;
	}

	@Test
	void loaderReplaysTheTickFilesInTimeOrderOnTheManualClock() throws Exception {
		DataManTBTTickLoader loader = loader();
		// Through the loader, quotes carry the subscribed NIFTY- names, unlike the bare tokens
		// that replay() gives a * subscriber.
		loader.getAdapter().subscribeMarketData("NIFTY-36164", listener);
		loader.getAdapter().subscribeMarketData("NIFTY-38033", listener);
		loader.setLoadTickFromFile(true);
		// a third file: 100 ticks of 38033 within 100 ms, before the next quote of 36164 (09:15:03.100)
		Path dense = Paths.get(TICKS + "38192-20171214.txt");
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < 100; i++)
			lines.add(String.format("2017-12-14 09:15:02.%03d,38033,%d,1,1,1,1,1,1,9,5,11,5", i, i));
		Files.write(dense, lines);
		try {
			loader.loadAndSendTicks();
			assertReplayed("NIFTY-");
			for (int i = 0; i < 100; i++)
				assertEquals(i, got.poll(5, TimeUnit.SECONDS).getLast());
			assertTrue(Clock.getInstance().isManual());
			// The loader has switched the shared Clock to manual and moved it at least to
			// 09:15:00.700 of the tick date.
			assertFalse(Clock.getInstance().now().before(Date.from(LocalDateTime.parse("2017-12-14T09:15:00.700").atZone(ZoneId.systemDefault()).toInstant())));
		} finally {
			// The Clock is one shared instance, so it is set back to real time for the other
			// tests, and the extra file is removed.
			Thread.sleep(300);
			Clock.getInstance().setMode(Clock.Mode.REAL);
			Files.delete(dense);
		}
	}

	@Test
	void replayPlaysItsQueueInTimeOrder() throws Exception {
		DataManTBTTickLoader loader = loader();
		loader.getAdapter().subscribeMarketData("*", listener);
		loader.init();
		loader.addTickFile(TICKS + "36164-20171214.txt");
		loader.addTickFile(TICKS + "38033-20171214.txt");
		loader.replay();
		assertReplayed("");
	}

	DataManTBTTickLoader loader() {
		DataManTBTTickLoader loader = new DataManTBTTickLoader();
		loader.setAdapter(new DataManTBTAdapter());
		loader.setExchange(exchange);
		return loader;
	}

	void assertReplayed(String prefix) throws Exception {
		// These are the first five quotes of the two files merged by time, alternating between
		// them; a last above 100 comes from 36164's file, the rest from 38033's.
		double[] last = { 10252.5, 61.2, 10255, 61.55, 10257.5 };
		for (double price : last) {
			Quote quote = got.poll(5, TimeUnit.SECONDS);
			assertEquals(price, quote.getLast());
			assertEquals(prefix + (price > 100 ? "36164" : "38033"), quote.getSymbol());
		}
		// Waits up to 5 seconds for at least ten orders to be entered.
		for (int i = 0; i < 50 && orders.size() < 10; i++)
			Thread.sleep(100);
		// a bid and an ask for each quote: the five above and those that replay() has sent since
		assertEquals(2 * (last.length + got.size()), orders.size());
		// Each quote enters a bid and then an ask, so index 3 is the ask for the second quote, the
		// first one of 38033.
		assertEquals(prefix + "38033 ASK 300@61.25", orders.get(3));
	}

	@Test
	void tickLinesWithoutTheirFieldsOrAKnownTokenAreRejected() {
		QuoteDataReader reader = new QuoteDataReader();
		// Each variant of this line breaks one rule: an extra field, a time that cannot be parsed,
		// a token map without 36164. A map that has the token names the quote X-36164.
		String line = "2017-12-14 09:15:00.100,36164,10,1,1,1,1,1,1,9,5,11,5";
		assertThrows(TickDataException.class, () -> reader.stringToQuote(line + ",9", null, null));
		assertThrows(TickDataException.class, () -> reader.stringToQuote(line.replace("09:", "9h"), null, null));
		assertThrows(TickDataException.class, () -> reader.stringToQuote(line, Map.of("1", "X-1"), null));
		assertEquals("X-36164", assertDoesNotThrow(() -> reader.stringToQuote(line, Map.of("36164", "X-36164"), null)).getSymbol());
	}

	@Test
	void mainLogsEveryByteOfEachPacketOnPort4455() throws Exception {
		List<String> logged = new CopyOnWriteArrayList<>();
		// Only messages that are a whole number are kept, one per logged byte.
		Logger.getLogger(DataManTBTAdapter.class).addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				if (event.getRenderedMessage().matches("-?\\d+"))
					logged.add(event.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		// main runs on a daemon thread, so the test need not stop it and it cannot keep the JVM
		// alive.
		Thread dump = new Thread(() -> {
			try {
				DataManTBTAdapter.main(new String[0]);
			} catch (Exception e) {
			}
		});
		dump.setDaemon(true);
		dump.start();
		byte[] packet = new byte[144];
		// Byte values wrap past 127: i = 64 gives 128, stored as -128, so the log must show signed
		// bytes.
		for (int i = 0; i < packet.length; i++)
			packet[i] = (byte) (i * 2);
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			// The packet is resent every 100 ms, up to 50 times, until 144 numbers are logged, in
			// case main is not yet listening when it is first sent.
			for (int i = 0; i < 50 && logged.size() < 144; i++) {
				socket.send(new DatagramPacket(packet, 144, InetAddress.getLoopbackAddress(), 4455));
				Thread.sleep(100);
			}
		}
		// Only the first 144 logged numbers are compared, one packet's bytes in order.
		for (int i = 0; i < 144; i++)
			assertEquals("" + packet[i], logged.get(i));
	}
}
