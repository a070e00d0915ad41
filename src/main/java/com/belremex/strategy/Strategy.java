package com.belremex.strategy;

/**
 * What a strategy engine hands the risk checks: a check that fails may log the reason on the
 * strategy and pause it.
 */
public interface Strategy {

	void logError(String message);

	void pause();
}
