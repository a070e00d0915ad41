/*
 * Holds totals for one strategy and symbol pair. The pair is fixed at construction. The four
 * totals start at 0.0, and each setter replaces its total rather than adding to it.
 */
package com.belremex.common.event.strategy;

import java.io.Serializable;

/**
 * The executions of one strategy in one symbol, summed: quantity and value (quantity times
 * price) bought and sold.
 */
public class ExecutionSummary implements Serializable {

	private static final long serialVersionUID = 1L;

	private String strategyId;
	private String symbol;
	private double buyQty;
	/**
	 * The caller sums the value as quantity times price; e.g. buying 10 at 5.0 then 20 at 6.0
	 * gives buyQty 30 and buyValue 170, an average buy price of 170 / 30, about 5.67.
	 */
	private double buyValue;
	private double sellQty;
	private double sellValue;

	/**
	 * Sets only strategyId and symbol, and neither has a setter.
	 */
	public ExecutionSummary(String strategyId, String symbol) {
		this.strategyId = strategyId;
		this.symbol = symbol;
	}

	public String getStrategyId() {
		return strategyId;
	}

	public String getSymbol() {
		return symbol;
	}

	public double getBuyQty() {
		return buyQty;
	}

	public void setBuyQty(double buyQty) {
		this.buyQty = buyQty;
	}

	public double getBuyValue() {
		return buyValue;
	}

	public void setBuyValue(double buyValue) {
		this.buyValue = buyValue;
	}

	public double getSellQty() {
		return sellQty;
	}

	public void setSellQty(double sellQty) {
		this.sellQty = sellQty;
	}

	public double getSellValue() {
		return sellValue;
	}

	public void setSellValue(double sellValue) {
		this.sellValue = sellValue;
	}

	@Override
	public String toString() {
		return "ExecutionSummary[strategyId=" + strategyId + ", symbol=" + symbol + ", buyQty=" + buyQty + ", buyValue=" + buyValue + ", sellQty=" + sellQty + ", sellValue=" + sellValue + "]";
	}
}
