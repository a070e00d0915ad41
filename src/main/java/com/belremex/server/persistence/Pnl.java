/*
 * Holds one strategy's P/L for one date, with a numeric id. PersistenceManager.updatePnl finds the
 * row by strategy and date and overwrites its value, and getPnl reads rows by date.
 */
package com.belremex.server.persistence;

import java.io.Serializable;
import java.util.Date;

/**
 * The P/L of a strategy on a date (date without time of day).
 */
public class Pnl implements Serializable {
	private static final long serialVersionUID = 1L;
	private Long id;
	/**
	 * updatePnl compares this for equality, and getPnl reads rows between two dates with both ends
	 * included.
	 */
	private Date date;
	private String strategyId;
	private double pnl;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getStrategyId() {
		return strategyId;
	}

	public void setStrategyId(String strategyId) {
		this.strategyId = strategyId;
	}

	public double getPnl() {
		return pnl;
	}

	public void setPnl(double pnl) {
		this.pnl = pnl;
	}
}
