package com.belremex.common;

import java.util.Date;

/**
 * The time the server goes by: the machine's time, or in MANUAL mode a time that a replay sets.
 */
public class Clock {

	public enum Mode {
		REAL, MANUAL
	}

	private static final Clock instance = new Clock();

	private volatile Mode mode = Mode.REAL;

	private volatile Date manualClock = new Date();

	public static Clock getInstance() {
		return instance;
	}

	public Date now() {
		return isManual() ? new Date(manualClock.getTime()) : new Date();
	}

	public boolean isManual() {
		return mode == Mode.MANUAL;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public Date getManualClock() {
		return manualClock;
	}

	public void setManualClock(Date manualClock) {
		this.manualClock = manualClock;
	}
}
