package com.belremex.common.event;

/**
 * Delivered by ScheduleManager to the listener that scheduled it, once or repeatedly.
 */
public class AsyncTimerEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

}
