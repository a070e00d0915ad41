package com.belremex.common.downstream;

import com.belremex.common.business.ChildOrder;

import java.util.Map;

/**
 * Sends new, amend and cancel requests for child orders downstream.
 */
public interface IDownStreamSender {

	void newOrder(ChildOrder order) throws DownStreamException;

	/**
	 * @param fields the new values, keyed by OrderField value (quantity and price as Double)
	 */
	void amendOrder(ChildOrder order, Map<String, Object> fields) throws DownStreamException;

	void cancelOrder(ChildOrder order) throws DownStreamException;

	boolean getState();
}
