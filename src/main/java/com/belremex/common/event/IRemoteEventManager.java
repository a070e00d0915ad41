package com.belremex.common.event;

public interface IRemoteEventManager extends IAsyncEventManager {

	/** Connects, reading the inbox queue; events without a receiver go to the channel. */
	void init(String channel, String inbox) throws Exception;

	void uninit();

	/** Reads the topic, never receiving what this process published itself. */
	void addEventChannel(String channel) throws Exception;

	/** Events for the inbox are sent to the destination url. */
	void addTransportEndPoint(String url, String inbox);

	/** Reports whether the connection can still publish on the channel. */
	boolean checkForConnection(String channel);

	/** To the receiver's inbox when the event has a receiver, else to the channel given to init. */
	void sendRemoteEvent(AsyncEvent event);

	void publishRemoteEvent(String channel, AsyncEvent event);

	/** To the local subscribers when there are any, otherwise remote. */
	void sendLocalOrRemoteEvent(AsyncEvent event);

	String getInbox();
}
