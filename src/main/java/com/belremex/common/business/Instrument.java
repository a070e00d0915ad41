package com.belremex.common.business;

import com.belremex.common.data.DataObject;

/**
 * A single instrument of a strategy, its state held in the DataObject fields.
 */
public class Instrument extends DataObject {
	private static final long serialVersionUID = 1L;
}
