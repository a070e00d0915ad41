package com.belremex.common.type;

/**
 * Whether system trading is on or off.
 */
public enum TradeState {
	On, Off
}
