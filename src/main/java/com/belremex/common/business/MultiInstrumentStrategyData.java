package com.belremex.common.business;

import com.belremex.common.data.DataObject;

/**
 * The data of a strategy trading several instruments, held in the DataObject fields.
 */
public class MultiInstrumentStrategyData extends DataObject {
	private static final long serialVersionUID = 1L;
}
