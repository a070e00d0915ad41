package com.belremex.server.risk;

import com.belremex.common.business.RefDataField;
import com.belremex.common.staticdata.RefData;
import com.belremex.common.type.OrderSide;
import com.belremex.common.watchlist.WatchlistItem;
import com.belremex.server.DBReferenceDataManager;

/**
 * Computes margin and option premium from position, price and reference data, keyed by instrument
 * name.
 */
public class MarginCalculator {
	/**
	 * Returns the margin to be used for a given order / trade
	 * @param price The buy price or the sell price of the order / trade
	 * @param position The position buy or sell. Positive (+ve) for buy, negative (-ve) for sell
	 * @param marginPercent Margin percent from RefData
	 * @param refData Object to access Instrument Name (FUTIDX, FUTSTK, OPTIDX, OPTSTK etc)
	 * @param side Buy or sell side
	 * @param underlyingSymbolYCP Underlying symbol value added to the option price for sell positions
	 * @return Value of margin used
	 */
	
	public double getMarginUsed(double price, double position, double marginPercent, RefData refData, OrderSide side, double underlyingSymbolYCP) {		
		String instrumentName = refData.get(String.class, RefDataField.INSTRUMENT_NAME.value());
		
		//futures
		//Margin = price * position * marginPercent
		if ("FUTIDX".equals(instrumentName) || "FUTSTK".equals(instrumentName)) {
			// For example, price 200, position -10 and marginPercent 0.1 give abs(-200) = 200, so
			// margin is positive for either side.
			return Math.abs(price * position * marginPercent); 
		}
		//options
		//for BUY option margin is 0
		else if ("OPTIDX".equals(instrumentName) || "OPTSTK".equals(instrumentName)) {
			if (side.isBuy()) {
				return 0;
			} else {
				// For example, option price 5, underlyingSymbolYCP 100, position -10 and
				// marginPercent 0.1 give abs(-105) = 105.
				return Math.abs((price + underlyingSymbolYCP) * position * marginPercent);
			}
		}
		
		// Instruments other than these futures and options use no margin.
		return 0;
	}
	
	public double getMarginUsed(DBReferenceDataManager refDataManager, WatchlistItem watchlistItemInLoop, double underlyingSymbolYCP) {
		/*  position could be a buy or a sell
		 *  marginUsed will always be positive value
		 */
		RefData refData = refDataManager.getRefData(watchlistItemInLoop.getSymbol());
		double marginPercent = refData.get(0.1D, double.class, RefDataField.MARGIN_PERCENT.value());

		// A zero position is treated as Sell, but the margin still comes out as 0 because position
		// multiplies the result.
		OrderSide side = watchlistItemInLoop.getOpenPos() > 0 ? OrderSide.Buy : OrderSide.Sell;
		double marginUsed = getMarginUsed(watchlistItemInLoop.getLTP(),watchlistItemInLoop.getOpenPos(),marginPercent, refData, side, underlyingSymbolYCP);
		
		return marginUsed;
	}
	
	/**
	 * Returns Premium used by considering buy / sell
	 * For buy, premium value is positive
	 * For sell, premium value is negative
	 * @param price buy or sell price
	 */
	public double getPremiumUsed(double price, double position, RefData refData, OrderSide side) {		
		String instrumentName = refData.get(String.class, RefDataField.INSTRUMENT_NAME.value());
		//options
		if ("OPTIDX".equals(instrumentName) || "OPTSTK".equals(instrumentName)) {
			//for buy position is +ve
			if (side.isBuy()) {
				// The sign comes from side, not position: price 5 with position -10 gives +50 for
				// a buy and -50 for a sell.
				return Math.abs(price * position); 
			} else {
				return Math.abs(price * position) * -1; 
			}
		}
		
		return 0;
	}
	
	/**
	 * Returns Premium used by considering buy / sell. Adds to watchlistItem also
	 * For buy, premium value is positive
	 * For sell, premium value is negative
	 */
	public double getPremiumUsed(DBReferenceDataManager refDataManager, WatchlistItem watchlistItemInLoop) {		
		/*  position could be a buy or a sell
		 * 	premiumUsed can be positive(buy) or negative(sell)
		 */
		RefData refData = refDataManager.getRefData(watchlistItemInLoop.getSymbol());
		// A zero position counts as Sell and gives a premium of 0.
		OrderSide side = watchlistItemInLoop.getOpenPos() > 0 ? OrderSide.Buy : OrderSide.Sell;
		double premiumUsed = getPremiumUsed(watchlistItemInLoop.getLTP(),watchlistItemInLoop.getOpenPos(),refData, side);
		// This overwrites the item's stored premium as a side effect of the calculation.
		watchlistItemInLoop.setPremiumUsed(premiumUsed);
		
		return premiumUsed;
	}
}
