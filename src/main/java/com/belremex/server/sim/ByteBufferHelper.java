/*
 * Computes expiry times as whole seconds elapsed between a fixed reference instant and now, using
 * two shared Calendars cleared and set once in the static block; the NCDEX figure reuses the NSE
 * reference.
 */
package com.belremex.server.sim;

import java.util.Calendar;

public final class ByteBufferHelper {

	public static final Calendar CALENDAR = Calendar.getInstance();
	public static final Calendar CALENDAR_MCX = Calendar.getInstance();
	
	static {
		CALENDAR.clear();
		CALENDAR_MCX.clear();
		CALENDAR.set(1980, 0, 1);
		CALENDAR_MCX.set(1970, 0, 1);
	}
	
	public static final int getExpiryTimeForNSE() {
		
		return (int)((Calendar.getInstance().getTimeInMillis() - CALENDAR.getTimeInMillis()) / 1000);
	}
	
	public static final int getExpiryTimeForNCDEX() {
		return getExpiryTimeForNSE();
	}
	
	public static final long getExpiryTimeForMCX() {
		
		return (int)((Calendar.getInstance().getTimeInMillis() - CALENDAR_MCX.getTimeInMillis()) / 1000);
	}
}
