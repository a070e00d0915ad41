/*
 * Carries one status flag, set after construction, that reports whether the position was stored.
 */
package com.belremex.common.event.strategy;

import com.belremex.common.event.AsyncEvent;

/**
 * Whether a dummy position was stored.
 */
public class AddDummyPositionReplyEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to false, so a reply sent without setStatus reports the position as not stored.
	 */
	private boolean status;

	public AddDummyPositionReplyEvent(String sender, String receiver) {
		super(sender, receiver);
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return super.toString() + "[status=" + status + "]";
	}
}
