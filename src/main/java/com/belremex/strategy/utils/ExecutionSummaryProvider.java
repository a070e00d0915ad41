/*
 * Reads every stored execution, oldest first, and adds each one into a running buy or sell
 * quantity and value per strategy and symbol pair. The persistence manager must be set before
 * findAllExecutionSummary is called. Each call rereads the store and builds new summaries.
 */
package com.belremex.strategy.utils;

import com.belremex.common.business.Execution;
import com.belremex.common.event.strategy.ExecutionSummary;
import com.belremex.server.persistence.PersistenceManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sums the stored executions per strategy and symbol.
 */
public class ExecutionSummaryProvider {

	private PersistenceManager persistenceManager;

	/**
	 * @return one summary per strategy and symbol, in the order the executions were stored
	 */
	public List<ExecutionSummary> findAllExecutionSummary() throws Exception {
		Map<String, ExecutionSummary> summaries = new LinkedHashMap<String, ExecutionSummary>();
		for (Execution execution : persistenceManager.recoverExecutions()) {
			// The key is the strategy id and symbol joined by a bar. The LinkedHashMap keeps each
			// pair in the place of its first execution.
			ExecutionSummary summary = summaries.computeIfAbsent(
					execution.getStrategyId() + "|" + execution.getSymbol(),
					key -> new ExecutionSummary(execution.getStrategyId(), execution.getSymbol()));
			// This is the traded value: for example, 10 at 100.5 gives 1005, which is added to
			// that side's running total.
			double value = execution.getQuantity() * execution.getPrice();
			if (execution.getSide().isBuy()) {
				summary.setBuyQty(summary.getBuyQty() + execution.getQuantity());
				summary.setBuyValue(summary.getBuyValue() + value);
			} else {
				summary.setSellQty(summary.getSellQty() + execution.getQuantity());
				summary.setSellValue(summary.getSellValue() + value);
			}
		}
		return new ArrayList<ExecutionSummary>(summaries.values());
	}

	public void setPersistenceManager(PersistenceManager persistenceManager) {
		this.persistenceManager = persistenceManager;
	}
}
