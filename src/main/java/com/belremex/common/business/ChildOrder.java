/*
 * Holds one child order. The constructor copies the request values, sets clOrderId equal to id and
 * remainingQty equal to quantity, and takes modified from the shared Clock, so in MANUAL mode the
 * replay time is stored. A fill is applied by setting cumQty and then calling setRemainingQty,
 * because the setters do not recompute it. touch refreshes the timestamp after a change.
 */
package com.belremex.common.business;

import com.belremex.common.Clock;
import com.belremex.common.data.DataObject;
import com.belremex.common.type.OrdStatus;
import com.belremex.common.type.OrderSide;
import com.belremex.common.type.OrderType;

import java.util.Date;

/**
 * One order sent downstream for a parent order of a strategy. The downstream connection sets
 * clOrderId, exchangeId, status and the filled quantity; other values it keeps go in the
 * fields (for example "Last Modified").
 */
public class ChildOrder extends DataObject {

	private static final long serialVersionUID = 1L;

	private String id;
	private String clOrderId;
	private String parentOrderId;
	private String strategyId;
	private String symbol;
	private OrderSide side;
	/**
	 * Defaults to Limit; only setOrderType changes it, since no constructor takes a type.
	 */
	private OrderType orderType = OrderType.Limit;
	private double quantity;
	private double price;
	private double cumQty;
	private double remainingQty;
	private String exchangeId;
	private OrdStatus ordStatus;
	private Date modified;

	public ChildOrder(String id, String parentOrderId, String strategyId, String symbol,
			OrderSide side, double quantity, double price) {
		this.id = id;
		// clOrderId starts out as the id. The downstream connection may replace it through
		// setClOrderId, while id never changes.
		this.clOrderId = id;
		this.parentOrderId = parentOrderId;
		this.strategyId = strategyId;
		this.symbol = symbol;
		this.side = side;
		this.quantity = quantity;
		this.price = price;
		// Nothing is filled at construction, so the whole quantity remains.
		this.remainingQty = quantity;
		this.modified = Clock.getInstance().now();
	}

	/** Remaining is the quantity less what has been filled. */
	public void setRemainingQty() {
		// Neither setCumQty nor setQuantity updates remainingQty, so call this after either of
		// them. For example, quantity 100 and cumQty 40 give 60.
		remainingQty = quantity - cumQty;
	}

	public double getRemainingQty() {
		return remainingQty;
	}

	/** Marks the order as modified now. */
	public void touch() {
		// Uses Clock rather than the system time, so under MANUAL mode the stamp is the time that
		// the replay has set.
		modified = Clock.getInstance().now();
	}

	public String getId() {
		return id;
	}

	public String getClOrderId() {
		return clOrderId;
	}

	public void setClOrderId(String clOrderId) {
		this.clOrderId = clOrderId;
	}

	public String getParentOrderId() {
		return parentOrderId;
	}

	public String getStrategyId() {
		return strategyId;
	}

	public String getSymbol() {
		return symbol;
	}

	public OrderSide getSide() {
		return side;
	}

	public OrderType getOrderType() {
		return orderType;
	}

	public void setOrderType(OrderType orderType) {
		this.orderType = orderType;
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

	public double getCumQty() {
		return cumQty;
	}

	public void setCumQty(double cumQty) {
		this.cumQty = cumQty;
	}

	public String getExchangeId() {
		return exchangeId;
	}

	public void setExchangeId(String exchangeId) {
		this.exchangeId = exchangeId;
	}

	public OrdStatus getOrdStatus() {
		return ordStatus;
	}

	public void setOrdStatus(OrdStatus ordStatus) {
		this.ordStatus = ordStatus;
	}

	@Override
	public String toString() {
		return "ChildOrder[id=" + id + ", clOrderId=" + clOrderId + ", parent=" + parentOrderId
				+ ", strategy=" + strategyId + ", " + side + " " + quantity + " " + symbol + " @ "
				+ price + ", cumQty=" + cumQty + ", status=" + ordStatus + "]";
	}
}
