/*
 * Events added from any thread go into an unbounded FIFO queue. run takes them one by one and
 * calls onNormalEvent, so a subclass sees them serially and in arrival order. exit clears the
 * running flag and interrupts the thread to stop the loop.
 */
package com.belremex.event;

import com.belremex.common.event.AsyncEvent;
import com.belremex.common.event.IAsyncEventInbox;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread that takes the events queued on it one at a time and hands each to onNormalEvent.
 */
public abstract class AsyncExecuteEventThread extends Thread implements IAsyncEventInbox {

	private static final Logger log = LoggerFactory.getLogger(AsyncExecuteEventThread.class);

	private final BlockingQueue<AsyncEvent> queue = new LinkedBlockingQueue<AsyncEvent>();

	private volatile boolean running = true;

	public AsyncExecuteEventThread() {
		// A daemon thread, so a forgotten processor does not keep the JVM alive.
		setDaemon(true);
	}

	protected abstract void onNormalEvent(AsyncEvent event);

	public void addEvent(AsyncEvent event) {
		queue.add(event);
	}

	public void exit() {
		running = false;
		interrupt();
	}

	@Override
	public void run() {
		while (running) {
			AsyncEvent event;
			try {
				event = queue.take();
			} catch (InterruptedException e) {
				// The interrupt from exit wakes take, and the loop rechecks running. Events still
				// queued at that point are never processed.
				continue;
			}
			try {
				onNormalEvent(event);
			} catch (Exception e) {
				log.error("Error processing " + event + ": " + e.getMessage(), e);
			}
		}
	}
}
