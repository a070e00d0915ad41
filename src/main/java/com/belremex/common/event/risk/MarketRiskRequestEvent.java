/*
 * Collects the inputs of one market risk request through setters after construction. Nothing is
 * checked or defaulted here, so any field left unset stays null or 0.0. A 0.0 index price asks for
 * the future's LTP, and a 0.0 future price asks for no scenario.
 */
package com.belremex.common.event.risk;

import com.belremex.common.event.AsyncEvent;

import java.util.Date;
import java.util.Map;

/**
 * Asks for the market risk scenario of a future: selected date and index price (0 for the
 * future's LTP), future price scenarios (0 for none), IV change and open positions by symbol.
 */
public class MarketRiskRequestEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	private String currentFuture;
	private Date selectedDate;
	private double selectedIndexPrice;
	private double futureNPrice;
	private double futurePPrice;
	/**
	 * In IV percentage points, as in MarketRiskData; e.g. -1.5 asks for IV 1.5 points lower.
	 */
	private double ivChange;
	/**
	 * Null until setSymbolsOpenPositions is called. The map holds Double quantities keyed by
	 * symbol and is stored as given, so changes the caller makes afterwards show in the event.
	 */
	private Map<String, Double> symbolsOpenPositions;

	public MarketRiskRequestEvent(String sender, String receiver) {
		super(sender, receiver);
	}

	public String getCurrentFuture() {
		return currentFuture;
	}

	public void setCurrentFuture(String currentFuture) {
		this.currentFuture = currentFuture;
	}

	public Date getSelectedDate() {
		return selectedDate;
	}

	public void setSelectedDate(Date selectedDate) {
		this.selectedDate = selectedDate;
	}

	public double getSelectedIndexPrice() {
		return selectedIndexPrice;
	}

	public void setSelectedIndexPrice(double selectedIndexPrice) {
		this.selectedIndexPrice = selectedIndexPrice;
	}

	public double getFutureNPrice() {
		return futureNPrice;
	}

	public void setFutureNPrice(double futureNPrice) {
		this.futureNPrice = futureNPrice;
	}

	public double getFuturePPrice() {
		return futurePPrice;
	}

	public void setFuturePPrice(double futurePPrice) {
		this.futurePPrice = futurePPrice;
	}

	public double getIvChange() {
		return ivChange;
	}

	public void setIvChange(double ivChange) {
		this.ivChange = ivChange;
	}

	public Map<String, Double> getSymbolsOpenPositions() {
		return symbolsOpenPositions;
	}

	public void setSymbolsOpenPositions(Map<String, Double> symbolsOpenPositions) {
		this.symbolsOpenPositions = symbolsOpenPositions;
	}

	@Override
	public String toString() {
		// Prints every field except symbolsOpenPositions, so the positions never appear in the
		// text; an unset date prints as null.
		return super.toString() + "[currentFuture=" + currentFuture + ", selectedDate=" + selectedDate + ", selectedIndexPrice=" + selectedIndexPrice + ", futureNPrice=" + futureNPrice + ", futurePPrice=" + futurePPrice + ", ivChange=" + ivChange + "]";
	}
}
