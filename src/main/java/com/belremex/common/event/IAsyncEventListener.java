/*
 * A callback that receives each event delivered to it.
 */
package com.belremex.common.event;

public interface IAsyncEventListener {

	void onEvent(AsyncEvent event);
}
