package com.belremex.common.util;

import com.belremex.common.Clock;
import com.belremex.server.sim.ByteBufferHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtil {

	/** The date part of the time, at midnight. */
	public static Date getOnlyDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/** Milliseconds from the time until the clock's now. */
	public static long getTimePass(Date time) {
		return Clock.getInstance().now().getTime() - time.getTime();
	}

	/** Today's date at the time of day given in the format, for example "HH:mm:ss". */
	public static Date parseTime(String format, String time) throws ParseException {
		Calendar parsed = Calendar.getInstance();
		parsed.setTime(new SimpleDateFormat(format).parse(time));
		Calendar cal = Calendar.getInstance();
		cal.setTime(Clock.getInstance().now());
		cal.set(Calendar.HOUR_OF_DAY, parsed.get(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, parsed.get(Calendar.MINUTE));
		cal.set(Calendar.SECOND, parsed.get(Calendar.SECOND));
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/** Whether an expiry in seconds since 1980-01-01 has passed. */
	public static boolean isTimeInPast(int expiry) {
		return ByteBufferHelper.CALENDAR.getTimeInMillis() + expiry * 1000L < Clock.getInstance().now().getTime();
	}
}
