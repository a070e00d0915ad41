/*
 * Request for one user's risk properties. It is built with only sender and receiver; the user id
 * is given afterwards by setter, and toString appends it to the base event text.
 */
package com.belremex.common.event.system;

import com.belremex.common.event.AsyncEvent;

/**
 * Asks for the risk properties.
 */
public class ClientRiskPropertiesRequestEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until setUserId is called; nothing in this class checks it.
	 */
	private String userId;

	public ClientRiskPropertiesRequestEvent(String sender, String receiver) {
		super(sender, receiver);
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public String toString() {
		return super.toString() + "[userId=" + userId + "]";
	}
}
