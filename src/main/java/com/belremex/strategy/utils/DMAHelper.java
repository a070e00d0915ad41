package com.belremex.strategy.utils;

import com.belremex.common.Clock;
import com.belremex.common.business.RefDataField;
import com.belremex.common.staticdata.IRefDataManager;

import java.util.Calendar;
import java.util.Date;

/**
 * Reference-data prices and working days for the watchlist and market risk.
 */
public class DMAHelper {

	private IRefDataManager refDataManager;

	/**
	 * @return the close (in rupees) that the reference data holds for the symbol
	 */
	public double getYesterdayClosing(String symbol) {
		return (double) refDataManager.getRefData(symbol).get(0D, double.class, RefDataField.CLOSE.value());
	}

	/**
	 * @return now moved forward by the given number of working days, skipping Saturdays and
	 *         Sundays
	 */
	public Date getNextWorkingDayFromToday(int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(Clock.getInstance().now());
		int added = 0;
		while (added < days) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			int day = calendar.get(Calendar.DAY_OF_WEEK);
			if (day != Calendar.SATURDAY && day != Calendar.SUNDAY) {
				added++;
			}
		}
		return calendar.getTime();
	}

	public void setRefDataManager(IRefDataManager refDataManager) {
		this.refDataManager = refDataManager;
	}
}
