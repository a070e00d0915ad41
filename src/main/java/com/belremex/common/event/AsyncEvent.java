package com.belremex.common.event;

import java.io.Serializable;

/**
 * Base of every event. The key narrows a subscription (for example a quote's symbol), the sender
 * is the inbox that a reply goes to and the receiver the inbox that the event is sent to; a null
 * receiver means the event is published on the channel.
 */
public class AsyncEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;

	private String sender;

	private String receiver;

	public AsyncEvent() {
	}

	public AsyncEvent(String sender, String receiver) {
		this.sender = sender;
		this.receiver = receiver;
	}

	public AsyncEvent(String key, String sender, String receiver) {
		this(sender, receiver);
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[key=" + key + ", sender=" + sender + ", receiver=" + receiver + "]";
	}
}
