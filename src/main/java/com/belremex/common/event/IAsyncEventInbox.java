package com.belremex.common.event;

/**
 * A queue of events that its owner processes on its own thread.
 */
public interface IAsyncEventInbox {

	void addEvent(AsyncEvent event);
}
