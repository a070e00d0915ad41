/*
 * Runs all timers on one daemon thread. Requests made before init are queued in pending and run
 * when init creates the executor, and both steps hold the object lock, so no request is lost or
 * run against a null executor. Each timer is stored in timers under its event, which is how
 * cancelTimerEvent finds it.
 */
package com.belremex.common.event;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delivers timer events to the listeners that schedule them: queued on the inbox of an
 * IAsyncExecuteEventListener, else through onEvent. Timers scheduled before init() start with it;
 * a time already past fires at once.
 */
public class ScheduleManager {

	private static final Logger log = LoggerFactory.getLogger(ScheduleManager.class);

	private ScheduledExecutorService executor;

	private final List<Runnable> pending = new ArrayList<Runnable>();

	private final Map<AsyncTimerEvent, ScheduledFuture<?>> timers = new ConcurrentHashMap<AsyncTimerEvent, ScheduledFuture<?>>();

	public synchronized void init() {
		if (executor != null) {
			return;
		}
		// A daemon thread, so waiting timers do not keep the JVM running at shutdown.
		executor = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "ScheduleManager");
			thread.setDaemon(true);
			return thread;
		});
		for (Runnable schedule : pending) {
			schedule.run();
		}
		pending.clear();
	}

	public void scheduleTimerEvent(Date time, IAsyncEventListener listener, AsyncTimerEvent event) {
		// The delay is the time left, floored at zero. For example, a time 500 ms in the past
		// gives 0 and fires at once. Scheduling the same event again replaces its map entry, so
		// cancelTimerEvent reaches only the latest timer.
		schedule(() -> timers.put(event, executor.schedule(() -> fire(listener, event),
				Math.max(0, time.getTime() - System.currentTimeMillis()), TimeUnit.MILLISECONDS)));
	}

	public void scheduleRepeatTimerEvent(long interval, IAsyncEventListener listener, AsyncTimerEvent event) {
		// The first run comes one interval after scheduling and then every interval ms;
		// scheduleAtFixedRate rejects an interval that is zero or negative.
		schedule(() -> timers.put(event, executor.scheduleAtFixedRate(() -> fire(listener, event),
				interval, interval, TimeUnit.MILLISECONDS)));
	}

	public synchronized void cancelTimerEvent(AsyncTimerEvent event) {
		ScheduledFuture<?> timer = timers.remove(event);
		if (timer != null) {
			// cancel(false) lets a delivery that is already running finish.
			timer.cancel(false);
		}
	}

	private synchronized void schedule(Runnable schedule) {
		if (executor == null) {
			pending.add(schedule);
		} else {
			schedule.run();
		}
	}

	private void fire(IAsyncEventListener listener, AsyncTimerEvent event) {
		try {
			if (listener instanceof IAsyncExecuteEventListener) {
				((IAsyncExecuteEventListener) listener).getInbox().addEvent(event);
			} else {
				listener.onEvent(event);
			}
		} catch (Exception e) {
			log.error("Timer event failed: " + e.getMessage(), e);
		}
	}
}
