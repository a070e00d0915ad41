/*
 * Reply to a user risk properties update, holding a success flag and a free-text message. Both are
 * filled in by setters after construction.
 */
package com.belremex.common.event.system;

import com.belremex.common.event.AsyncEvent;

/**
 * Answers a risk properties update.
 */
public class ClientRiskPropertiesUpdateRequestEventReply extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * False by default, so a reply whose sender never sets it reads as unsuccessful.
	 */
	private boolean clientRiskPropertiesRequestSuccessfull;
	/**
	 * Null unless set; the class itself puts no text here on either outcome.
	 */
	private String message;

	public ClientRiskPropertiesUpdateRequestEventReply(String sender, String receiver) {
		super(sender, receiver);
	}

	public boolean isClientRiskPropertiesRequestSuccessfull() {
		return clientRiskPropertiesRequestSuccessfull;
	}

	public void setClientRiskPropertiesRequestSuccessfull(boolean clientRiskPropertiesRequestSuccessfull) {
		this.clientRiskPropertiesRequestSuccessfull = clientRiskPropertiesRequestSuccessfull;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		// Puts the flag and then the message after the base event text; a message that was never
		// set prints as "null".
		return super.toString() + "[clientRiskPropertiesRequestSuccessfull=" + clientRiskPropertiesRequestSuccessfull + ", message=" + message + "]";
	}
}
