package com.belremex.common.strategy;

import com.belremex.common.type.OrderSide;

/**
 * A quantity a strategy allocates at a price on one side of an instrument, before it becomes an order.
 */
public class PriceAllocation {

	private String symbol;
	private OrderSide side;
	private double price;
	private double qty;

	public PriceAllocation(String symbol, OrderSide side, double price, double qty) {
		this.symbol = symbol;
		this.side = side;
		this.price = price;
		this.qty = qty;
	}

	public String getSymbol() {
		return symbol;
	}

	public OrderSide getSide() {
		return side;
	}

	public double getPrice() {
		return price;
	}

	public double getQty() {
		return qty;
	}
}
