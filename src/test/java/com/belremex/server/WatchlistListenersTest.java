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
		for (double pnl : new double[] { 5, -20, 40 }) {
			StrategyOutput output = new StrategyOutput();
			output.setTotalPnl(pnl);
			outputs.add(output);
		}
		outputs.sort(new StrategyOutputComp());
		assertEquals(List.of(40.0, 5.0, -20.0), outputs.stream().map(StrategyOutput::getTotalPnl).toList());
	}
}
