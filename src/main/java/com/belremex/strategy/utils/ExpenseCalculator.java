package com.belremex.strategy.utils;

import com.belremex.common.business.Execution;

/**
 * Expense of an execution: a configured rate on its traded value (price times quantity).
 */
public class ExpenseCalculator {

	private double expenseRate;

	public double calculateExpense(Execution execution) {
		return execution.getPrice() * execution.getQuantity() * expenseRate;
	}

	public void setExpenseRate(double expenseRate) {
		this.expenseRate = expenseRate;
	}
}
