/*
 * Stand-in for webcurve.exchange.Exchange of the outside webcurve exchange simulator (no registry
 * serves it): keeps a limit order book per symbol, trades an entering order against the resting
 * orders it crosses at their prices and rests the remainder.
 */
package webcurve.exchange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webcurve.common.BaseOrder;
import webcurve.common.Order;

public class Exchange {

	private static final Logger log = LoggerFactory.getLogger(Exchange.class);

	/** Per symbol, the resting bids and asks, each best price first, then time. */
	private final Map<String, Map<BaseOrder.SIDE, List<Order>>> books = new HashMap<>();

	public synchronized Order enterOrder(String symbol, Order.TYPE type, BaseOrder.SIDE side, int quantity,
			double price, String broker, String user) {
		Order order = new Order(symbol, type, side, quantity, price, broker, user);
		Map<BaseOrder.SIDE, List<Order>> book = books.computeIfAbsent(symbol, s -> new HashMap<>());
		boolean bid = side == BaseOrder.SIDE.BID;
		List<Order> others = book.computeIfAbsent(bid ? BaseOrder.SIDE.ASK : BaseOrder.SIDE.BID, s -> new ArrayList<>());
		Iterator<Order> it = others.iterator();
		while (order.getQuantity() > 0 && it.hasNext()) {
			Order resting = it.next();
			if (bid ? resting.getPrice() > price : resting.getPrice() < price) {
				break;
			}
			int traded = Math.min(order.getQuantity(), resting.getQuantity());
			order.setQuantity(order.getQuantity() - traded);
			resting.setQuantity(resting.getQuantity() - traded);
			log.info("Trade " + symbol + " " + traded + "@" + resting.getPrice());
			if (resting.getQuantity() == 0) {
				it.remove();
			}
		}
		if (order.getQuantity() > 0) {
			List<Order> own = book.computeIfAbsent(side, s -> new ArrayList<>());
			int i = 0;
			while (i < own.size() && (bid ? own.get(i).getPrice() >= price : own.get(i).getPrice() <= price)) {
				i++;
			}
			own.add(i, order);
		}
		return order;
	}
}
