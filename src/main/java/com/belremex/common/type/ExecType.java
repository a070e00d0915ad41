package com.belremex.common.type;

/**
 * What an order update from downstream reports.
 */
public enum ExecType {
	NEW, PARTIALLY_FILLED, FILLED, REPLACE, CANCELED, REJECTED
}
