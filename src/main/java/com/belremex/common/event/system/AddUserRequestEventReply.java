/*
 * Reply to an add user request: it carries everything a login reply carries plus one flag saying
 * whether the user was added. The constructor passes the node fields straight on to the login
 * reply.
 */
package com.belremex.common.event.system;

/**
 * Answers an add user request.
 */
public class AddUserRequestEventReply extends LoginRequestEventReply {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts false, the Java default, so a reply counts as failed until
	 * setAddRequestSuccessfull(true) is called.
	 */
	private boolean addRequestSuccessfull;

	public AddUserRequestEventReply(String sender, String receiver, boolean server, boolean firstTime, String inbox, String uid) {
		super(sender, receiver, server, firstTime, inbox, uid);
	}

	public boolean isAddRequestSuccessfull() {
		return addRequestSuccessfull;
	}

	public void setAddRequestSuccessfull(boolean addRequestSuccessfull) {
		this.addRequestSuccessfull = addRequestSuccessfull;
	}

	@Override
	public String toString() {
		// Appends the flag after the login reply's text, so one log line shows both the login
		// outcome and the add outcome.
		return super.toString() + "[addRequestSuccessfull=" + addRequestSuccessfull + "]";
	}
}
