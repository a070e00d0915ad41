/*
 * Reply to an instrument search: a status flag, a message and the instruments found, each as a map
 * of field name to value. All three are set after construction.
 */
package com.belremex.common.event.system;

import com.belremex.common.event.AsyncEvent;

import java.util.List;
import java.util.Map;

/**
 * The instruments found, each its reference data fields.
 */
public class SearchInstrumentReplyEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	private boolean status;
	private String message;
	/**
	 * One map per instrument, with Object values, so readers cast each field to its type. Null
	 * until set and held by reference.
	 */
	private List<Map<String, Object>> instruments;

	public SearchInstrumentReplyEvent(String sender, String receiver) {
		super(sender, receiver);
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<Map<String, Object>> getInstruments() {
		return instruments;
	}

	public void setInstruments(List<Map<String, Object>> instruments) {
		this.instruments = instruments;
	}

	@Override
	public String toString() {
		// Leaves the instrument list out and prints only status and message.
		return super.toString() + "[status=" + status + ", message=" + message + "]";
	}
}
