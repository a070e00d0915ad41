/*
 * Carries the outcome of adding a position: the resulting market risk data, a status flag and an
 * error code, each set after construction.
 */
package com.belremex.common.event.system;

import com.belremex.common.event.AsyncEvent;
import com.belremex.common.event.risk.MarketRiskData;

/**
 * Answers an add position request; error code 1 when the symbol is not in the watchlist.
 */
public class AddPositionReplyEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	private MarketRiskData marketRiskData;
	private boolean status;
	/**
	 * Starts at 0, so a reply sent without setErrorCode reads as code 0.
	 */
	private int errorCode;

	public AddPositionReplyEvent(String sender, String receiver) {
		super(sender, receiver);
	}

	public MarketRiskData getMarketRiskData() {
		return marketRiskData;
	}

	public void setMarketRiskData(MarketRiskData marketRiskData) {
		this.marketRiskData = marketRiskData;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public String toString() {
		// Prints status and error code only; the market risk data is left out of the text.
		return super.toString() + "[status=" + status + ", errorCode=" + errorCode + "]";
	}
}
