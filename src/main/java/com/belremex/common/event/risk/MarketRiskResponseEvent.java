package com.belremex.common.event.risk;

import com.belremex.common.event.AsyncEvent;

/**
 * The market risk scenario that answers a market risk request.
 */
public class MarketRiskResponseEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	private MarketRiskData marketRiskData;

	public MarketRiskResponseEvent(String sender, String receiver, MarketRiskData marketRiskData) {
		super(sender, receiver);
		this.marketRiskData = marketRiskData;
	}

	public MarketRiskData getMarketRiskData() {
		return marketRiskData;
	}
}
