/*
 * Request to change a user's risk properties. The user id picks the user and the map gives
 * property name to new value; both are set by setters after construction and both appear in
 * toString.
 */
package com.belremex.common.event.system;

import com.belremex.common.event.AsyncEvent;

import java.util.Map;

/**
 * Sets risk properties, value by name.
 */
public class ClientRiskPropertiesUpdateRequestEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	private String userId;
	/**
	 * Stored as given, not copied, so later changes to the caller's map show in this event. Null
	 * until set.
	 */
	private Map<String, String> riskPropertiesMap;

	public ClientRiskPropertiesUpdateRequestEvent(String sender, String receiver) {
		super(sender, receiver);
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Map<String, String> getRiskPropertiesMap() {
		return riskPropertiesMap;
	}

	public void setRiskPropertiesMap(Map<String, String> riskPropertiesMap) {
		this.riskPropertiesMap = riskPropertiesMap;
	}

	@Override
	public String toString() {
		// Prints the whole map, so the text grows with the number of properties sent.
		return super.toString() + "[userId=" + userId + ", riskPropertiesMap=" + riskPropertiesMap + "]";
	}
}
