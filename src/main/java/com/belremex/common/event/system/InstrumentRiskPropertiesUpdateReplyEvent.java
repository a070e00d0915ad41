/*
 * Reply to an instrument risk properties update, holding a status flag and a message that are set
 * after construction.
 */
package com.belremex.common.event.system;

import com.belremex.common.event.AsyncEvent;

/**
 * Answers an instrument risk properties update.
 */
public class InstrumentRiskPropertiesUpdateReplyEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * False until set, so an unset reply reads as a failed update.
	 */
	private boolean status;
	private String message;

	public InstrumentRiskPropertiesUpdateReplyEvent(String sender, String receiver) {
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

	@Override
	public String toString() {
		return super.toString() + "[status=" + status + ", message=" + message + "]";
	}
}
