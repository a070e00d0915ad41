/*
 * Part of the stand-ins for the exchange (ExchangeBlackBox, FixCounterparty): a small order book
 * per instrument key. Orders rest at their limit; a crossing order trades at the resting order's
 * price, oldest resting order first, and both sides are told of each trade.
 */
package com.belremex.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubBook {

	/** Told of each trade of its orders. */
	public interface Owner {
		void onTrade(Entry entry, long qty, double price, long tradeNo);
	}

	public static class Entry {
		public final long orderNo;
		public final String key;
		public final boolean buy;
		public final Owner owner;
		public double price;
		/** Unfilled quantity. */
		public long qty;
		public long filled;
		/** The client's reference of the order (order remark or ClOrdID). */
		public String ref;

		Entry(long orderNo, String key, boolean buy, double price, long qty, Owner owner, String ref) {
			this.orderNo = orderNo;
			this.key = key;
			this.buy = buy;
			this.price = price;
			this.qty = qty;
			this.owner = owner;
			this.ref = ref;
		}
	}

	private final Map<String, List<Entry>> books = new HashMap<String, List<Entry>>();
	private final Map<Long, Entry> orders = new HashMap<Long, Entry>();
	private long nextOrderNo = 1;
	private long nextTradeNo = 1;

	/** Rests a new order; match() then trades it. */
	public synchronized Entry add(String key, boolean buy, double price, long qty, Owner owner, String ref) {
		Entry e = new Entry(nextOrderNo++, key, buy, price, qty, owner, ref);
		books.computeIfAbsent(key, k -> new ArrayList<Entry>()).add(e);
		orders.put(e.orderNo, e);
		return e;
	}

	/** The live order, or null. */
	public synchronized Entry find(long orderNo) {
		return orders.get(orderNo);
	}

	/** The live order of a client reference, or null. */
	public synchronized Entry find(String ref) {
		for (Entry e : orders.values()) {
			if (e.ref.equals(ref)) {
				return e;
			}
		}
		return null;
	}

	/** New price and unfilled quantity of a live order; null when unknown. match() then trades it. */
	public synchronized Entry modify(long orderNo, double price, long qty) {
		Entry e = orders.get(orderNo);
		if (e != null) {
			e.price = price;
			e.qty = qty;
		}
		return e;
	}

	/** Removes a live order; null when unknown. */
	public synchronized Entry cancel(long orderNo) {
		Entry e = orders.remove(orderNo);
		if (e != null) {
			books.get(e.key).remove(e);
		}
		return e;
	}

	/** Trades the order against the crossing orders of the other side. */
	public synchronized void match(Entry in) {
		List<Entry> book = books.get(in.key);
		while (in.qty > 0) {
			Entry best = null;
			for (Entry e : book) {
				if (e.buy != in.buy && (in.buy ? e.price <= in.price : e.price >= in.price)
						&& (best == null || (in.buy ? e.price < best.price : e.price > best.price))) {
					best = e;
				}
			}
			if (best == null) {
				return;
			}
			long qty = Math.min(in.qty, best.qty);
			long tradeNo = nextTradeNo++;
			fill(best, qty);
			fill(in, qty);
			best.owner.onTrade(best, qty, best.price, tradeNo);
			in.owner.onTrade(in, qty, best.price, tradeNo);
		}
	}

	private void fill(Entry e, long qty) {
		e.qty -= qty;
		e.filled += qty;
		if (e.qty == 0) {
			cancel(e.orderNo);
		}
	}
}
