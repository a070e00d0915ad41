package com.belremex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.belremex.common.event.signal.WatchlistUpdateEvent;
import com.belremex.common.watchlist.WatchlistData;
import com.belremex.common.watchlist.WatchlistListener;
import com.belremex.server.bt.StrategyOutput;
import com.belremex.server.bt.StrategyOutputComp;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class WatchlistListenersTest {

	@Test
	void eachListenerGetsTheWatchlistData() {
		List<WatchlistData> received = new ArrayList<WatchlistData>();
		WatchlistListener listener = received::add;
		MultiEventProcessor processor = new MultiEventProcessor();
		processor.setWatchlistConsumerList(List.of(listener, listener));
		WatchlistData data = new WatchlistData();
		processor.processWatchlistUpdateEvent(new WatchlistUpdateEvent(null, null, data));
		assertEquals(2, received.size());
		assertSame(data, received.get(1));
	}

	@Test
	void strategyOutputsSortByTotalPnlHighestFirst() {
		List<StrategyOutput> outputs = new ArrayList<StrategyOutput>();
		for (int i = 0; i < 2000; i++) {
			StrategyOutput output = new StrategyOutput();
			output.setTotalPnl(new double[] { 5, -20, 40 }[i % 3]);
			outputs.add(output);
		}
		assertEquals(0, new StrategyOutputComp().compare(outputs.get(0), outputs.get(3)));
		outputs.sort(new StrategyOutputComp());
		assertEquals(List.of(40.0, 5.0, -20.0), outputs.stream().map(StrategyOutput::getTotalPnl).distinct().toList());
		assertEquals(-20.0, outputs.get(1999).getTotalPnl());
	}
}
