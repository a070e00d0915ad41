package com.belremex.common.event.order;

import com.belremex.common.type.OrderSide;

import java.io.Serializable;

/**
 * A strategy's order as it was entered, before it is split into child orders; the child orders
 * carry its id as their parent order id.
 */
public class ParentOrder implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String symbol;
	private OrderSide side;
	private double quantity;
	private double price;

	public ParentOrder(String id, String symbol, OrderSide side, double quantity, double price) {
		this.id = id;
		this.symbol = symbol;
		this.side = side;
		this.quantity = quantity;
		this.price = price;
	}

	public String getId() {
		return id;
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

	@Override
	public String toString() {
		return "ParentOrder[id=" + id + ", symbol=" + symbol + ", side=" + side + ", quantity=" + quantity + ", price=" + price + "]";
	}
}
