/*
 * Carries the search parameters that pick a position, plus the selected date and index price, all
 * set after construction.
 */
package com.belremex.common.event.system;

import com.belremex.common.event.AsyncEvent;

import java.util.Date;
import java.util.Map;

/**
 * Adds a hypothetical position, found by search parameters, to the market risk scenario.
 */
public class AddPositionRequestEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * Keys and values are strings. The map is null until set and is stored as given, so changes
	 * the caller makes afterwards show in the event.
	 */
	private Map<String, String> searchParameters;
	private Date selectedDate;
	/**
	 * Stays 0.0 until set.
	 */
	private double selectedIndexPrice;

	public AddPositionRequestEvent(String sender, String receiver) {
		super(sender, receiver);
	}

	public Map<String, String> getSearchParameters() {
		return searchParameters;
	}

	public void setSearchParameters(Map<String, String> searchParameters) {
		this.searchParameters = searchParameters;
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

	@Override
	public String toString() {
		// Prints all three fields, the map through its own toString, e.g. {a=b}.
		return super.toString() + "[searchParameters=" + searchParameters + ", selectedDate=" + selectedDate + ", selectedIndexPrice=" + selectedIndexPrice + "]";
	}
}
