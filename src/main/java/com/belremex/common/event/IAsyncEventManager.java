/*
 * Local publish and subscribe of events by event class, optionally narrowed to a key.
 */
package com.belremex.common.event;

public interface IAsyncEventManager {

	void subscribe(Class<? extends AsyncEvent> eventClass, IAsyncEventListener listener);

	/**
	 * The key is matched against AsyncEvent.getKey, for example a quote's symbol.
	 */
	void subscribe(Class<? extends AsyncEvent> eventClass, String key, IAsyncEventListener listener);

	void unsubscribe(Class<? extends AsyncEvent> eventClass, IAsyncEventListener listener);

	void unsubscribe(Class<? extends AsyncEvent> eventClass, String key, IAsyncEventListener listener);

	/** Hands the event to the local subscribers only. */
	void sendEvent(AsyncEvent event);
}
