/*
 * Turns a plain handler object into an event listener with its own thread. A subclass supplies the
 * event manager and, in subscribeToEvents, calls subscribeToEvent for each wanted class and key.
 * init starts the thread and then subscribes. The event manager queues each matching event on
 * getInbox, which is the thread. The thread finds the handler method by reflection. uninit removes
 * exactly the recorded subscriptions and stops the thread.
 */
package com.belremex.event;

import com.belremex.common.event.AsyncEvent;
import com.belremex.common.event.IAsyncEventInbox;
import com.belremex.common.event.IAsyncEventManager;
import com.belremex.common.event.IAsyncExecuteEventListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subscribes to the events that subscribeToEvents() names and hands each, on the processor's own
 * thread, to the handler's public method "process" + the event's simple class name.
 */
public abstract class AsyncEventProcessor implements IAsyncExecuteEventListener {

	private static final Logger log = LoggerFactory.getLogger(AsyncEventProcessor.class);

	private Object handler;

	private AsyncExecuteEventThread thread;

	/**
	 * Class and key pairs, recorded so that uninit can undo each subscription exactly.
	 */
	private final List<Object[]> subscriptions = new ArrayList<Object[]>();

	public abstract void subscribeToEvents();

	public abstract IAsyncEventManager getEventManager();

	protected void subscribeToEvent(Class<? extends AsyncEvent> eventClass, String key) {
		subscriptions.add(new Object[] { eventClass, key });
		getEventManager().subscribe(eventClass, key, this);
	}

	public void init() throws Exception {
		thread = new AsyncExecuteEventThread() {
			@Override
			protected void onNormalEvent(AsyncEvent event) {
				process(event);
			}
		};
		// The thread exists before subscribing because onEvent and getInbox dereference it as soon
		// as events can arrive.
		thread.start();
		subscribeToEvents();
	}

	@SuppressWarnings("unchecked")
	public void uninit() {
		for (Object[] subscription : subscriptions) {
			getEventManager().unsubscribe((Class<? extends AsyncEvent>) subscription[0], (String) subscription[1], this);
		}
		subscriptions.clear();
		if (thread != null) {
			thread.exit();
		}
	}

	private void process(AsyncEvent event) {
		String name = "process" + event.getClass().getSimpleName();
		try {
			// getMethod needs a public method whose parameter is exactly the event's runtime
			// class. For example, a QuoteEvent needs processQuoteEvent(QuoteEvent); a method
			// taking a supertype is not found. NoSuchMethodException, or a null handler, ends up
			// in the log.
			Method method = handler.getClass().getMethod(name, event.getClass());
			method.invoke(handler, event);
		} catch (InvocationTargetException e) {
			// Logs the handler's own exception rather than the reflection wrapper.
			log.error("Error in " + name + ": " + e.getCause().getMessage(), e.getCause());
		} catch (Exception e) {
			log.error("Cannot call " + name + " on " + handler + ": " + e.getMessage(), e);
		}
	}

	public void onEvent(AsyncEvent event) {
		thread.addEvent(event);
	}

	public IAsyncEventInbox getInbox() {
		return thread;
	}

	public Thread getThread() {
		return thread;
	}

	public void setHandler(Object handler) {
		this.handler = handler;
	}
}
