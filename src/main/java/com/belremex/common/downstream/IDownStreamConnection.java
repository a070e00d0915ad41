package com.belremex.common.downstream;

/**
 * A connection that carries child orders to an exchange or broker.
 */
public interface IDownStreamConnection {

	void init() throws Exception;

	void uninit();

	String getId();

	boolean getState();

	/**
	 * Registers the listener for order updates and state changes, and returns the sender that
	 * orders go through.
	 */
	IDownStreamSender setListener(IDownStreamListener listener) throws DownStreamException;
}
