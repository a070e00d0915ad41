/*
 * Request to change an instrument's risk properties for a user. The user id and the map of changed
 * properties are set after construction and printed by toString.
 */
package com.belremex.common.event.system;

import com.belremex.common.event.AsyncEvent;

import java.util.Map;

/**
 * Sets an instrument's risk properties; the token picks the instrument.
 */
public class InstrumentRiskPropertiesUpdateRequestEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	private String userId;
	/**
	 * Property name to new value, held by reference as given; null until setModifiedProperties is
	 * called.
	 */
	private Map<String, String> modifiedProperties;

	public InstrumentRiskPropertiesUpdateRequestEvent(String sender, String receiver) {
		super(sender, receiver);
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Map<String, String> getModifiedProperties() {
		return modifiedProperties;
	}

	public void setModifiedProperties(Map<String, String> modifiedProperties) {
		this.modifiedProperties = modifiedProperties;
	}

	@Override
	public String toString() {
		return super.toString() + "[userId=" + userId + ", modifiedProperties=" + modifiedProperties + "]";
	}
}
