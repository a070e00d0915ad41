/*
 * Request for an instrument's risk properties on behalf of a user. The user id and the search
 * parameter map are set by setters after construction and both are printed by toString.
 */
package com.belremex.common.event.system;

import com.belremex.common.event.AsyncEvent;

import java.util.Map;

/**
 * Asks for an instrument's risk properties; the search parameters carry its token.
 */
public class InstrumentRiskPropertiesRequestEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	private String userId;
	/**
	 * Parameter name to value. Stored as given, not copied, so later changes by the caller show in
	 * this event; null until set.
	 */
	private Map<String, String> searchParameters;

	public InstrumentRiskPropertiesRequestEvent(String sender, String receiver) {
		super(sender, receiver);
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Map<String, String> getSearchParameters() {
		return searchParameters;
	}

	public void setSearchParameters(Map<String, String> searchParameters) {
		this.searchParameters = searchParameters;
	}

	@Override
	public String toString() {
		return super.toString() + "[userId=" + userId + ", searchParameters=" + searchParameters + "]";
	}
}
