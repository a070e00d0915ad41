package com.belremex.adaptor;

/**
 * Exchange numbers written in the exchange field of a DataMan order frame.
 */
public enum ExchangeTypeNo {
	NSE((short) 1);

	private final short exchangeNo;

	ExchangeTypeNo(short exchangeNo) {
		this.exchangeNo = exchangeNo;
	}

	public short getExchangeNo() {
		return exchangeNo;
	}
}
