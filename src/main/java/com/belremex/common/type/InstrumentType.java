package com.belremex.common.type;

/**
 * Instrument name of a derivative contract.
 */
public enum InstrumentType {
	FUTIDX, FUTSTK, OPTIDX, OPTSTK
}
