package com.belremex.common.business;

import java.util.List;

/**
 * A multi-leg child order; it goes out in one frame with its legs' symbols, sides, quantities
 * and prices, and takes its own symbol, side, quantity and price from the first leg.
 */
public class MLChildOrder extends ChildOrder {

	private static final long serialVersionUID = 1L;

	private List<ChildOrder> multiLegChildOrders;

	public MLChildOrder(String id, String parentOrderId, String strategyId,
			List<ChildOrder> multiLegChildOrders) {
		super(id, parentOrderId, strategyId, multiLegChildOrders.get(0).getSymbol(),
				multiLegChildOrders.get(0).getSide(), multiLegChildOrders.get(0).getQuantity(),
				multiLegChildOrders.get(0).getPrice());
		this.multiLegChildOrders = multiLegChildOrders;
	}

	public List<ChildOrder> getMultiLegChildOrders() {
		return multiLegChildOrders;
	}
}
