/*
 * Search of reference data: a map of search parameters plus a flag choosing exact or prefix
 * matching on the order symbol. Both are set after construction and printed by toString.
 */
package com.belremex.common.event.system;

import com.belremex.common.event.AsyncEvent;

import java.util.Map;

/**
 * Searches the reference data; unique matches the order symbol exactly, else as a prefix.
 */
public class SearchInstrumentRequestEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	private Map<String, String> searchParameters;
	/**
	 * False unless set, so a request built without calling setUnique asks for prefix matching.
	 */
	private boolean unique;

	public SearchInstrumentRequestEvent(String sender, String receiver) {
		super(sender, receiver);
	}

	public Map<String, String> getSearchParameters() {
		return searchParameters;
	}

	public void setSearchParameters(Map<String, String> searchParameters) {
		this.searchParameters = searchParameters;
	}

	public boolean isUnique() {
		return unique;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	@Override
	public String toString() {
		return super.toString() + "[searchParameters=" + searchParameters + ", unique=" + unique + "]";
	}
}
