/*
 * Holds one quote level as a mutable, serializable pair of quantity and price, which can be
 * updated in place and prints as quantity@price.
 */
package com.belremex.common.type;

import java.io.Serializable;

/**
 * One price level of a quote: the quantity offered at a price.
 */
public class QtyPrice implements Serializable {

	private static final long serialVersionUID = 1L;

	private double quantity;
	private double price;

	public QtyPrice(double quantity, double price) {
		this.quantity = quantity;
		this.price = price;
	}

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	@Override
	public String toString() {
		return quantity + "@" + price;
	}
}
