/*
 * Request to set a user's new password, carrying the user id and the new password, both set after
 * construction.
 */
package com.belremex.common.event.system;

import com.belremex.common.event.AsyncEvent;

/**
 * Sets a user's new password.
 */
public class PasswordChangeRequestEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	private String userId;
	private String password;

	public PasswordChangeRequestEvent(String sender, String receiver) {
		super(sender, receiver);
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String toString() {
		// Prints only the user id, so the new password never appears in the event's text.
		return super.toString() + "[userId=" + userId + "]";
	}
}
