package com.belremex.common;

import java.util.List;

/**
 * Reads back, at start-up, what a part stored earlier.
 */
public interface IRecoveryProcessor<T> {

	List<T> recover();
}
