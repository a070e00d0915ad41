/*
 * Carries the outcome of removing expired watchlist items: a status flag, the number removed and
 * the resulting watchlist, each set after construction.
 */
package com.belremex.common.event.signal;

import com.belremex.common.event.AsyncEvent;
import com.belremex.common.watchlist.WatchlistData;

/**
 * Answers a remove expired items request: the count removed and the watchlist after it.
 */
public class RemoveExpiredItemsReplyEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * False until setStatus(true) is called.
	 */
	private boolean status;
	private WatchlistData watchlistData;
	/**
	 * Starts at 0 until setCount is called, so a reply sent without it reports nothing removed.
	 */
	private int count;

	public RemoveExpiredItemsReplyEvent(String sender, String receiver) {
		super(sender, receiver);
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public WatchlistData getWatchlistData() {
		return watchlistData;
	}

	public void setWatchlistData(WatchlistData watchlistData) {
		this.watchlistData = watchlistData;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public String toString() {
		// Prints status and count only; the watchlist data is left out of the text.
		return super.toString() + "[status=" + status + ", count=" + count + "]";
	}
}
