/*
 * Carries one order entry request. The constructor sets the symbol, side, quantity, price and
 * transaction id once, and the getters read them; there are no setters. Sender and receiver are
 * passed on to AsyncEvent.
 */
package com.belremex.common.event.order;

import com.belremex.common.event.AsyncEvent;
import com.belremex.common.type.OrderSide;

/**
 * Asks OrderManager to enter a single order; the reply carries the same transaction id.
 */
public class EnterParentOrderRequestEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	private String symbol;
	private OrderSide side;
	private double quantity;
	private double price;
	private String txId;

	public EnterParentOrderRequestEvent(String sender, String receiver, String symbol, OrderSide side,
			double quantity, double price, String txId) {
		super(sender, receiver);
		this.symbol = symbol;
		this.side = side;
		this.quantity = quantity;
		this.price = price;
		this.txId = txId;
	}

	public String getSymbol() {
		return symbol;
	}

	public OrderSide getSide() {
		return side;
	}

	public double getQuantity() {
		return quantity;
	}

	public double getPrice() {
		return price;
	}

	public String getTxId() {
		return txId;
	}

	@Override
	public String toString() {
		// Prints the order in compact form after the base text; e.g. a side printing as S,
		// quantity 10 of X at price 5.5 appears as "S 10.0 X @ 5.5", since doubles always print
		// with a decimal point.
		return super.toString() + "[txId=" + txId + ", " + side + " " + quantity + " " + symbol + " @ " + price + "]";
	}
}
