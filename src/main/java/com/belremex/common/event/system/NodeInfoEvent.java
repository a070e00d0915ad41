package com.belremex.common.event.system;

import com.belremex.common.event.AsyncEvent;

/**
 * Announces a node on the node channel: whether it is a server, whether this is its first
 * announcement, its inbox and the url that events for that inbox go to.
 */
public class NodeInfoEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	private boolean server;
	private boolean firstTime;
	private String inbox;
	private String url;

	public NodeInfoEvent(String sender, String receiver, boolean server, boolean firstTime, String inbox, String url) {
		super(sender, receiver);
		this.server = server;
		this.firstTime = firstTime;
		this.inbox = inbox;
		this.url = url;
	}

	public boolean getServer() {
		return server;
	}

	public boolean isFirstTime() {
		return firstTime;
	}

	public String getInbox() {
		return inbox;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String toString() {
		return super.toString() + "[server=" + server + ", inbox=" + inbox + ", url=" + url + "]";
	}
}
