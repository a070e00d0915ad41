package com.belremex.common.type;

/**
 * Option type of an instrument: call, put, or XX for a future.
 */
public enum OptionType {
	CE, PE, XX
}
