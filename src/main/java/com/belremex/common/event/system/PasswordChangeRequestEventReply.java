/*
 * Reply to a password change request: a login reply plus one flag saying whether the password was
 * changed.
 */
package com.belremex.common.event.system;

/**
 * Answers a password change request.
 */
public class PasswordChangeRequestEventReply extends LoginRequestEventReply {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts false, so a reply counts as unchanged until setPasswordChanged(true) is called.
	 */
	private boolean passwordChanged;

	public PasswordChangeRequestEventReply(String sender, String receiver, boolean server, boolean firstTime, String inbox, String uid) {
		super(sender, receiver, server, firstTime, inbox, uid);
	}

	public boolean isPasswordChanged() {
		return passwordChanged;
	}

	public void setPasswordChanged(boolean passwordChanged) {
		this.passwordChanged = passwordChanged;
	}

	@Override
	public String toString() {
		return super.toString() + "[passwordChanged=" + passwordChanged + "]";
	}
}
