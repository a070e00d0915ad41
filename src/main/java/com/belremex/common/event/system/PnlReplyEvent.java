/*
 * Reply to a P/L request, holding the P/L map, a status flag and a message. All three are set
 * after construction and start as null or false.
 */
package com.belremex.common.event.system;

import com.belremex.common.event.AsyncEvent;

import java.util.Map;

/**
 * P/L keyed by "<date>=<strategyId>"; null when the request failed.
 */
public class PnlReplyEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * Values are boxed Doubles, so a reader unboxing an entry has to allow for a null value; the
	 * map itself is held by reference.
	 */
	private Map<String, Double> dateToPnlMap;
	/**
	 * False by default; pairs with the map being null, as the class comment describes for a failed
	 * request.
	 */
	private boolean status;
	private String message;

	public PnlReplyEvent(String sender, String receiver) {
		super(sender, receiver);
	}

	public Map<String, Double> getDateToPnlMap() {
		return dateToPnlMap;
	}

	public void setDateToPnlMap(Map<String, Double> dateToPnlMap) {
		this.dateToPnlMap = dateToPnlMap;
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

	@Override
	public String toString() {
		// Prints only status and message and leaves the map out, whatever its size.
		return super.toString() + "[status=" + status + ", message=" + message + "]";
	}
}
