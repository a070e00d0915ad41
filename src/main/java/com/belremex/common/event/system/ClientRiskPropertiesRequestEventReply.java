/*
 * Reply carrying risk properties as a map from property name to value. The map is set after
 * construction and printed in full by toString.
 */
package com.belremex.common.event.system;

import com.belremex.common.event.AsyncEvent;

import java.util.Map;

/**
 * The risk properties, value by name.
 */
public class ClientRiskPropertiesRequestEventReply extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept by reference, so the getter returns the very map the setter received and later changes
	 * to that map show in this event. Null until set.
	 */
	private Map<String, String> riskPropertiesMap;

	public ClientRiskPropertiesRequestEventReply(String sender, String receiver) {
		super(sender, receiver);
	}

	public Map<String, String> getRiskPropertiesMap() {
		return riskPropertiesMap;
	}

	public void setRiskPropertiesMap(Map<String, String> riskPropertiesMap) {
		this.riskPropertiesMap = riskPropertiesMap;
	}

	@Override
	public String toString() {
		return super.toString() + "[riskPropertiesMap=" + riskPropertiesMap + "]";
	}
}
