package com.belremex.common.downstream;

import com.belremex.common.business.ChildOrder;
import com.belremex.common.business.Execution;
import com.belremex.common.type.ExecType;

/**
 * Told by a downstream connection of order updates and of its own state.
 */
public interface IDownStreamListener {

	/**
	 * @param execution the trade, or null when nothing traded
	 * @param message a reason, or null
	 */
	void onOrder(ExecType execType, ChildOrder order, Execution execution, String message);

	void onState(boolean ready);
}
