/*
 * Checks that a watchlist update sent through the server's bus reaches every listener of
 * MultiEventProcessor, and that StrategyOutputComp sorts outputs by total P/L from highest to
 * lowest.
 */
package com.belremex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.belremex.common.event.IRemoteEventManager;
import com.belremex.common.event.signal.WatchlistUpdateEvent;
import com.belremex.common.watchlist.WatchlistData;
import com.belremex.common.watchlist.WatchlistListener;
import com.belremex.server.bt.StrategyOutput;
import com.belremex.server.bt.StrategyOutputComp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class WatchlistListenersTest {

	/** The update reaches the processor as WatchlistManager sends it, through the bus. */
	@Test
	void eachListenerGetsTheWatchlistData() throws Exception {
		LinkedBlockingQueue<WatchlistData> received = new LinkedBlockingQueue<WatchlistData>();
		WatchlistListener listener = received::add;
		MultiEventProcessor processor = TestServer.get().bean(MultiEventProcessor.class);
		List<WatchlistListener> listeners = processor.getWatchlistConsumerList();
		// The same listener is installed twice, so one update must arrive twice; the finally block
		// restores the processor's original list.
		processor.setWatchlistConsumerList(List.of(listener, listener));
		try {
			WatchlistData data = new WatchlistData();
			// Sent through the event manager, as WatchlistManager sends it, rather than handed to
			// the processor.
			TestServer.get().bean(IRemoteEventManager.class).sendLocalOrRemoteEvent(new WatchlistUpdateEvent(null, null, data));
			// assertSame shows the listener gets the very object sent, on both deliveries.
			assertSame(data, received.poll(5, TimeUnit.SECONDS));
			assertSame(data, received.poll(5, TimeUnit.SECONDS));
		} finally {
			processor.setWatchlistConsumerList(listeners);
		}
	}

	@Test
	void strategyOutputsSortByTotalPnlHighestFirst() {
		List<StrategyOutput> outputs = new ArrayList<StrategyOutput>();
		// Outputs cycle through 5, -20 and 40, so outputs 0 and 3 share a P/L.
		for (int i = 0; i < 2000; i++) {
			StrategyOutput output = new StrategyOutput();
			output.setTotalPnl(new double[] { 5, -20, 40 }[i % 3]);
			outputs.add(output);
		}
		// Equal P/L compares as 0.
		assertEquals(0, new StrategyOutputComp().compare(outputs.get(0), outputs.get(3)));
		outputs.sort(new StrategyOutputComp());
		// After sorting, the distinct values come out 40, 5, -20, and the last of the 2000 is -20.
		assertEquals(List.of(40.0, 5.0, -20.0), outputs.stream().map(StrategyOutput::getTotalPnl).distinct().toList());
		assertEquals(-20.0, outputs.get(1999).getTotalPnl());
	}
}
