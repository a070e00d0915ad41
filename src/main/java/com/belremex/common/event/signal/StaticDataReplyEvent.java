/*
 * Carries the one RefData object given to the constructor, with no setter to replace it.
 */
package com.belremex.common.event.signal;

import com.belremex.common.event.AsyncEvent;
import com.belremex.common.staticdata.RefData;

/**
 * Static data of a symbol (symbol and lot size).
 */
public class StaticDataReplyEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	private RefData refData;

	public StaticDataReplyEvent(String sender, String receiver, RefData refData) {
		super(sender, receiver);
		this.refData = refData;
	}

	public RefData getRefData() {
		return refData;
	}

	@Override
	public String toString() {
		// Uses the RefData's own toString, so a null refData prints as refData=null.
		return super.toString() + "[refData=" + refData + "]";
	}
}
