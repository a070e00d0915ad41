/*
 * Request for stored P/L between a from date and a to date, both set after construction and
 * printed by toString.
 */
package com.belremex.common.event.system;

import com.belremex.common.event.AsyncEvent;

import java.util.Date;

/**
 * Asks for the stored P/L between two dates.
 */
public class PnlRequestEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * Date objects are mutable and stored by reference, so changing one after setting it also
	 * changes this request. Both dates are null until set.
	 */
	private Date fromDate;
	private Date toDate;

	public PnlRequestEvent(String sender, String receiver) {
		super(sender, receiver);
	}

	public Date getFromDate() {
		return fromDate;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	public Date getToDate() {
		return toDate;
	}

	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}

	@Override
	public String toString() {
		return super.toString() + "[fromDate=" + fromDate + ", toDate=" + toDate + "]";
	}
}
