/*
 * Carries a new user's id, password and admin flag, all set after construction.
 */
package com.belremex.common.event.system;

import com.belremex.common.event.AsyncEvent;

/**
 * Adds a user.
 */
public class AddUserRequestEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	private String userId;
	/**
	 * Held as given; toString leaves it out, so the password never appears in the text.
	 */
	private String password;
	/**
	 * Defaults to false, so the user is not marked admin unless setAdmin(true) is called.
	 */
	private boolean admin;

	public AddUserRequestEvent(String sender, String receiver) {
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

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	@Override
	public String toString() {
		return super.toString() + "[userId=" + userId + ", admin=" + admin + "]";
	}
}
