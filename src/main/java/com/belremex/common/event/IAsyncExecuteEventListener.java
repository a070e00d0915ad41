package com.belremex.common.event;

/**
 * A listener whose events are queued on its inbox instead of being handed to onEvent.
 */
public interface IAsyncExecuteEventListener extends IAsyncEventListener {

	IAsyncEventInbox getInbox();
}
