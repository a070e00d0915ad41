package com.belremex.common.type;

/**
 * State of a child order.
 */
public enum OrdStatus {
	PENDING_NEW, NEW, PARTIALLY_FILLED, FILLED, REPLACED, CANCELED, REJECTED
}
