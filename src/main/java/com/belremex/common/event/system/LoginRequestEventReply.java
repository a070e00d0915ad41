/*
 * Base reply for login-style answers, reused by the add user and password change replies. The
 * constructor fixes server, firstTime, inbox and uid for good, since those four have no setters;
 * the outcome flags and the message are filled in afterwards by setters. toString prints inbox,
 * uid, the three outcome flags and the message after the base event text.
 */
package com.belremex.common.event.system;

import com.belremex.common.event.AsyncEvent;

/**
 * Answers a login on the node channel with the server's inbox and uid: whether the login
 * succeeded, the user is an admin and the password has expired.
 */
public class LoginRequestEventReply extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * Assigned only in the constructor; there is no setter, so a reply has to be built with the
	 * right value.
	 */
	private boolean server;
	private boolean firstTime;
	private String inbox;
	private String uid;
	/**
	 * The three outcome flags start false, so an unset reply reads as failed, not admin and with a
	 * password that has not expired.
	 */
	private boolean loginSuccessfull;
	private boolean admin;
	private boolean passwordExpired;
	private String message;

	public LoginRequestEventReply(String sender, String receiver, boolean server, boolean firstTime, String inbox, String uid) {
		super(sender, receiver);
		this.server = server;
		this.firstTime = firstTime;
		this.inbox = inbox;
		this.uid = uid;
	}

	/**
	 * Uses a get prefix rather than is, unlike isFirstTime, so callers have to call getServer.
	 */
	public boolean getServer() {
		return server;
	}

	public boolean isFirstTime() {
		return firstTime;
	}

	public String getInbox() {
		return inbox;
	}

	public String getUid() {
		return uid;
	}

	public boolean isLoginSuccessfull() {
		return loginSuccessfull;
	}

	public void setLoginSuccessfull(boolean loginSuccessfull) {
		this.loginSuccessfull = loginSuccessfull;
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public boolean isPasswordExpired() {
		return passwordExpired;
	}

	public void setPasswordExpired(boolean passwordExpired) {
		this.passwordExpired = passwordExpired;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		// Leaves server and firstTime out of the text; subclasses append their own flag after
		// this.
		return super.toString() + "[inbox=" + inbox + ", uid=" + uid + ", loginSuccessfull=" + loginSuccessfull + ", admin=" + admin + ", passwordExpired=" + passwordExpired + ", message=" + message + "]";
	}
}
