/*
 * Carries a dummy position's four fields as strings, set after construction; nothing here parses
 * or checks them.
 */
package com.belremex.common.event.strategy;

import com.belremex.common.event.AsyncEvent;

/**
 * Adds a dummy position: symbol, side (Buy or Sell), quantity and price as text.
 */
public class AddDummyPositionRequestEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	private String symbol;
	private String side;
	/**
	 * Quantity and price are held as text, e.g. "50" and "102.25", and the reader must parse them.
	 * A malformed or null value passes through this class unchanged.
	 */
	private String quantity;
	private String price;

	public AddDummyPositionRequestEvent(String sender, String receiver) {
		super(sender, receiver);
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public String getSide() {
		return side;
	}

	public void setSide(String side) {
		this.side = side;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	@Override
	public String toString() {
		// Prints all four fields as given, including null for any field never set.
		return super.toString() + "[symbol=" + symbol + ", side=" + side + ", quantity=" + quantity + ", price=" + price + "]";
	}
}
