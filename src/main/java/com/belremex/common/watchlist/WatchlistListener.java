package com.belremex.common.watchlist;

/**
 * Receives the watchlist data of each WatchlistUpdateEvent.
 */
public interface WatchlistListener {

	void consumeWatchlistData(WatchlistData watchlistData);
}
