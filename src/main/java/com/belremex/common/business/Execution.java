/*
 * Records one fill. The full constructor stamps created from the shared Clock, so a replay records
 * the replayed time. The no-argument constructor leaves every field null or zero, and the caller
 * fills them through the setters. id stays null until setId is called, and neither constructor
 * sets strikePrice or optionType.
 */
package com.belremex.common.business;

import com.belremex.common.Clock;
import com.belremex.common.type.OrderSide;

import java.io.Serializable;
import java.util.Date;

/**
 * A fill of a child order, stored as it happens. created is the Clock time at construction.
 */
public class Execution implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Boxed, so an execution that has not been given an id reads null rather than 0.
	 */
	private Long id;
	private String symbol;
	private OrderSide side;
	private double quantity;
	private double price;
	private String orderId;
	private String parentOrderId;
	private String strategyId;
	private String execId;
	/**
	 * Kept as text rather than a number; only the setter fills it.
	 */
	private String strikePrice;
	private String optionType;
	private Date created;

	/**
	 * Leaves created null. A caller that builds an execution this way must set it if it is needed.
	 */
	public Execution() {
	}

	public Execution(String symbol, OrderSide side, double quantity, double price, String orderId,
			String parentOrderId, String strategyId, String execId) {
		this.symbol = symbol;
		this.side = side;
		this.quantity = quantity;
		this.price = price;
		this.orderId = orderId;
		this.parentOrderId = parentOrderId;
		this.strategyId = strategyId;
		this.execId = execId;
		// Clock.now returns a new Date on every call, so created never shares an object with the
		// clock's manual time.
		this.created = Clock.getInstance().now();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public OrderSide getSide() {
		return side;
	}

	public void setSide(OrderSide side) {
		this.side = side;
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

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getParentOrderId() {
		return parentOrderId;
	}

	public void setParentOrderId(String parentOrderId) {
		this.parentOrderId = parentOrderId;
	}

	public String getStrategyId() {
		return strategyId;
	}

	public void setStrategyId(String strategyId) {
		this.strategyId = strategyId;
	}

	public String getExecId() {
		return execId;
	}

	public void setExecId(String execId) {
		this.execId = execId;
	}

	public String getStrikePrice() {
		return strikePrice;
	}

	public void setStrikePrice(String strikePrice) {
		this.strikePrice = strikePrice;
	}

	public String getOptionType() {
		return optionType;
	}

	public void setOptionType(String optionType) {
		this.optionType = optionType;
	}

	public Date getCreated() {
		return created;
	}

	/**
	 * Keeps the given Date object itself, so a later change to that object also changes this
	 * execution's time.
	 */
	public void setCreated(Date created) {
		this.created = created;
	}
}
