package com.belremex.strategy.utils;

import com.belremex.common.Clock;
import com.belremex.common.business.RefDataField;
import com.belremex.common.event.IRemoteEventManager;
import com.belremex.common.event.order.CancelParentOrderRequestEvent;
import com.belremex.common.event.order.EnterParentOrderRequestEvent;
import com.belremex.common.staticdata.IRefDataManager;
import com.belremex.common.staticdata.RefData;
import com.belremex.common.type.OptionType;
import com.belremex.common.type.OrderSide;
import com.belremex.common.util.QuoteUtil;
import com.belremex.common.watchlist.SystemGreeks;
import com.belremex.common.watchlist.WatchlistData;
import com.belremex.common.watchlist.WatchlistItem;
import com.belremex.server.sim.ByteBufferHelper;
import com.its.common.analytics.options.BlackScholesFormula;
import com.its.common.analytics.options.OptionDetails;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers shared by the watchlist, market risk and delta hedging: expiry times, underlyings,
 * implied volatilities, MTM and order entry. Expiries are seconds since 1980-01-01 local time;
 * strikes are strings in paise; IVs returned here are yearly fractions, interest rate zero.
 */
public class StrategyUtil {

	private static final double MILLIS_PER_DAY = 24 * 3600 * 1000D;

	/**
	 * @return years from now to the expiry, negative once it has passed
	 */
	public static double getTimeToExpire(int expiry) {
		return getTimeToExpire(expiry, true);
	}

	/**
	 * @return time from now to the expiry, in years, or in days when inYears is false
	 */
	public static double getTimeToExpire(int expiry, boolean inYears) {
		return getTimeToExpire(expiry, Clock.getInstance().now(), inYears);
	}

	private static double getTimeToExpire(int expiry, Date from, boolean inYears) {
		double days = (ByteBufferHelper.CALENDAR.getTimeInMillis() + expiry * 1000L - from.getTime()) / MILLIS_PER_DAY;
		return inYears ? days / 365 : days;
	}

	public static boolean isCall(String optionType) {
		return OptionType.CE.toString().equals(optionType);
	}

	/**
	 * Builds a watchlist item from the symbol's reference data; it is not added anywhere.
	 */
	public static WatchlistItem addWatchlistItem(String symbol, IRefDataManager refDataManager,
			double yesterdayClosing) {
		RefData refData = refDataManager.getRefData(symbol);
		WatchlistItem watchlistItem = new WatchlistItem(symbol);
		watchlistItem.setOrderSymbol(refData.get(String.class, RefDataField.ORDER_SYMBOL.value()));
		watchlistItem.setInstrumentName(refData.get(String.class, RefDataField.INSTRUMENT_NAME.value()));
		watchlistItem.setStrikePrice(refData.get(String.class, RefDataField.STRIKE_PRICE.value()));
		watchlistItem.setOptionType(refData.get(String.class, RefDataField.OPTION_TYPE.value()));
		watchlistItem.setExpiry(refData.get(Integer.class, RefDataField.EXPIRY.value()));
		watchlistItem.setYesterdayCP(yesterdayClosing);
		return watchlistItem;
	}

	/**
	 * The underlying of an instrument is the nearest unexpired future of its order symbol.
	 * 
	 * @return that future's symbol, null when there is none
	 */
	public static String getUnderlyingSymbol(IRefDataManager refDataManager, String symbol) throws Exception {
		String orderSymbol = refDataManager.getRefData(symbol).get(String.class, RefDataField.ORDER_SYMBOL.value());
		Map<String, String> searchParameters = new HashMap<String, String>();
		searchParameters.put(RefDataField.ORDER_SYMBOL.value(), orderSymbol);
		searchParameters.put(RefDataField.OPTION_TYPE.value(), OptionType.XX.toString());
		searchParameters.put(RefDataField.STRIKE_PRICE.value(), "-1");
		List<Map<String, Object>> futures = refDataManager.searchReferenceData(searchParameters, true);
		String underlying = null;
		double nearest = Double.MAX_VALUE;
		for (Map<String, Object> future : futures) {
			double timeToExpire = getTimeToExpire((Integer) future.get(RefDataField.EXPIRY.value()));
			if (timeToExpire >= 0 && timeToExpire < nearest) {
				nearest = timeToExpire;
				underlying = (String) future.get(RefDataField.SYMBOL.value());
			}
		}
		return underlying;
	}

	public static void updateUnderlyingSymbol(IRefDataManager refDataManager, WatchlistItem watchlistItem)
			throws Exception {
		watchlistItem.setUnderlyingSymbol(getUnderlyingSymbol(refDataManager, watchlistItem.getSymbol()));
	}

	/**
	 * Implied volatility with the time left from now.
	 * 
	 * @param strikePrice in rupees
	 */
	public static double getIV(double strikePrice, int secondsTillExpiry, Boolean callOption, double optionPrice,
			double spotPrice) {
		return BlackScholesFormula.calculateImpliedVolatility(callOption, spotPrice, strikePrice, 0,
				getTimeToExpire(secondsTillExpiry), optionPrice);
	}

	/**
	 * Implied volatility of the same prices with the time left from daysToAdjust working days
	 * ahead, that is after that many days of decay.
	 */
	public static double getAdjustedIV(double strikePrice, int secondsTillExpiry, Boolean callOption,
			double optionPrice, double spotPrice, DMAHelper dmaHelper, int daysToAdjust) {
		Date adjustedDay = dmaHelper.getNextWorkingDayFromToday(daysToAdjust);
		return BlackScholesFormula.calculateImpliedVolatility(callOption, spotPrice, strikePrice, 0,
				getTimeToExpire(secondsTillExpiry, adjustedDay, true), optionPrice);
	}

	/**
	 * Implied volatility from yesterday's closes of the option and of its underlying; 0 for a
	 * future. The underlying symbol must be set.
	 */
	public static double getYesterdayIV(DMAHelper dmaHelper, WatchlistData watchlistData,
			WatchlistItem watchlistItem) {
		if (!isCall(watchlistItem.getOptionType())
				&& !OptionType.PE.toString().equals(watchlistItem.getOptionType())) {
			return 0;
		}
		double strikePrice = Double.parseDouble(watchlistItem.getStrikePrice()) / 100;
		double spotPrice = dmaHelper.getYesterdayClosing(watchlistItem.getUnderlyingSymbol());
		return getIV(strikePrice, watchlistItem.getExpiry(), isCall(watchlistItem.getOptionType()),
				watchlistItem.getYesterdayCP(), spotPrice);
	}

	/**
	 * Price on the next working day when the underlying is at indexPrice: a future takes the index
	 * price, an option its Black-Scholes value at the given volatility (a yearly fraction).
	 */
	public static double getNextBusinessDayPrice(DMAHelper dmaHelper, WatchlistItem watchlistItem,
			double indexPrice, double iv) {
		if (OptionType.XX.toString().equals(watchlistItem.getOptionType())) {
			return indexPrice;
		}
		double strikePrice = Double.parseDouble(watchlistItem.getStrikePrice()) / 100;
		double timeToExpire = getTimeToExpire(watchlistItem.getExpiry(), dmaHelper.getNextWorkingDayFromToday(1), true);
		OptionDetails request = new OptionDetails(isCall(watchlistItem.getOptionType()), indexPrice, strikePrice,
				0, timeToExpire, iv);
		return BlackScholesFormula.calculateWithGreeks(request).getPrice();
	}

	/**
	 * Sets the greeks of market-risk position copies from each copy's IV, with the underlying at
	 * the LTP of the given system greeks, and adds their values to those system greeks. Futures
	 * have a delta of 1. The live watchlist is not changed.
	 */
	public static void updateGreeks(SystemGreeks systemGreeks, WatchlistData watchlistData,
			Collection<WatchlistItem> existingPositions, Collection<WatchlistItem> newPositions) {
		for (Collection<WatchlistItem> positions : List.of(existingPositions, newPositions)) {
			for (WatchlistItem watchlistItem : positions) {
				double delta = 1;
				double gamma = 0;
				double vega = 0;
				double theta = 0;
				if (!OptionType.XX.toString().equals(watchlistItem.getOptionType())) {
					OptionDetails greeks = BlackScholesFormula.calculateWithGreeks(new OptionDetails(
							isCall(watchlistItem.getOptionType()), systemGreeks.getLTP(),
							Double.parseDouble(watchlistItem.getStrikePrice()) / 100, 0,
							getTimeToExpire(watchlistItem.getExpiry()), watchlistItem.getIv() / 100));
					delta = greeks.getDelta();
					gamma = greeks.getGamma();
					vega = greeks.getVega();
					theta = greeks.getTheta();
				}
				watchlistItem.setDelta(delta);
				watchlistItem.setGamma(gamma);
				watchlistItem.setVega(vega);
				watchlistItem.setTheta(theta);
				watchlistItem.setDeltaValue(delta * watchlistItem.getOpenPos());
				watchlistItem.setGammaValue(gamma * watchlistItem.getOpenPos());
				watchlistItem.setVegaValue(vega * watchlistItem.getOpenPos());
				watchlistItem.setThetaValue(theta * watchlistItem.getOpenPos());
				systemGreeks.setDeltaValue(systemGreeks.getDeltaValue() + watchlistItem.getDeltaValue());
				systemGreeks.setGammaValue(systemGreeks.getGammaValue() + watchlistItem.getGammaValue());
				systemGreeks.setVegaValue(systemGreeks.getVegaValue() + watchlistItem.getVegaValue());
				systemGreeks.setThetaValue(systemGreeks.getThetaValue() + watchlistItem.getThetaValue());
			}
		}
	}

	/**
	 * Update today's MTM. Expenses are also being deducted here
	 * 
	 * @param watchlistItem
	 */
	public static void updateTodayMTM(WatchlistItem watchlistItem) {
		double position = watchlistItem.getNetPos();

		double mtm = watchlistItem.getTodayPnl();
		double posAvgPx = watchlistItem.getTodayAvgPrice();
		// Longs are marked at the bid and shorts at the ask, which is the price each could close
		// at. The LTP is used instead when the quote is invalid or the total open position is
		// zero. Example: long 10 at 100, bid 105, adds 50.
		if (position > 0) {

			double currentQuotePrice = watchlistItem.getBid();
			if (!QuoteUtil.isQuoteValid(watchlistItem.getBid(),
					watchlistItem.getAsk(), watchlistItem.getLTP())) {
				currentQuotePrice = watchlistItem.getLTP();
			}
			if (watchlistItem.getOpenPos() == 0) {
				currentQuotePrice = watchlistItem.getLTP();
			}
			mtm = mtm + (position * (currentQuotePrice - posAvgPx));
		} else if (position < 0) {
			// Since there is short position, ask price should be used
			double currentQuotePrice = watchlistItem.getAsk();
			if (!QuoteUtil.isQuoteValid(watchlistItem.getBid(),
					watchlistItem.getAsk(), watchlistItem.getLTP())) {
				currentQuotePrice = watchlistItem.getLTP();
			}
			if (watchlistItem.getOpenPos() == 0) {
				currentQuotePrice = watchlistItem.getLTP();
			}

			mtm = mtm
					+ (Math.abs(position) * (posAvgPx - currentQuotePrice));
		}

		double expense = watchlistItem.getTodayExpense();
		// Today's accumulated expense is deducted here only. It is never subtracted from todayPnl
		// itself.
		watchlistItem.setTodayMTM(mtm - expense);

	}

	/**
	 * Calculate total MTM for position (accumulates previous day position)
	 * 
	 * @param watchlistItem
	 */
	public static void updateTotalMTM(WatchlistItem watchlistItem) {
		double yesterdayToTodayMtm = 0;
		double yesterdayClosingPrice = watchlistItem.getYesterdayCP();

		//positions brought from last EOD
		double position = watchlistItem.getBFQty();
		
		double mtm = watchlistItem.getBFPnl();
		double ytm = watchlistItem.getBFPnl(); //yesterdays' mtm
		
		double posAvgPx = watchlistItem.getBFPrice();
		if (position > 0) {

			double currentQuotePrice = watchlistItem.getBid();
			if (!QuoteUtil.isQuoteValid(watchlistItem.getBid(),
					watchlistItem.getAsk(), watchlistItem.getLTP())) {
				currentQuotePrice = watchlistItem.getLTP();
			}
			if (watchlistItem.getOpenPos() == 0) {
				currentQuotePrice = watchlistItem.getLTP();
			}
			mtm = mtm + (position * (currentQuotePrice - posAvgPx));
			
			//update yesterdayMTM
			ytm = ytm + (position * (yesterdayClosingPrice - posAvgPx));
		} else if (position < 0) {
			// Since there is short position, ask price should be used
			double currentQuotePrice = watchlistItem.getAsk();
			if (!QuoteUtil.isQuoteValid(watchlistItem.getBid(),
					watchlistItem.getAsk(), watchlistItem.getLTP())) {
				currentQuotePrice = watchlistItem.getLTP();
			}
			if (watchlistItem.getOpenPos() == 0) {
				currentQuotePrice = watchlistItem.getLTP();
			}

			mtm = mtm	+ (Math.abs(position) * (posAvgPx - currentQuotePrice));
			
			//update yesterdayMTM
			ytm = ytm + (Math.abs(position) * (posAvgPx - yesterdayClosingPrice));
		}

		// Total MTM is the brought-forward position marked to the current price, plus BFPnl, plus
		// today's MTM. Example: BF long 10 at 100, bid 105, BFPnl 0, today's MTM 0, giving 50.
		watchlistItem.setTotalMTM(mtm + watchlistItem.getTodayMTM());
		
		//yesterday's MTM has been already calculated above
		
		double totalMtm = watchlistItem.getTotalMTM();
		// ytm marks the BF position at yesterday's close, so this difference is the move since
		// yesterday. Continuing the example with a close of 102: ytm is 20, so 50 - 20 = 30.
		yesterdayToTodayMtm = totalMtm-ytm;
		watchlistItem.setYesterdayToTodayMtm(yesterdayToTodayMtm);
	}

	/**
	 * Sends a single order for the symbol.
	 */
	public static void enterSingleOrder(IRemoteEventManager eventManager, String symbol, String side, String qty,
			String price, String txId) {
		eventManager.sendLocalOrRemoteEvent(new EnterParentOrderRequestEvent(null, null, symbol,
				OrderSide.valueOf(side), Double.parseDouble(qty), Double.parseDouble(price), txId));
	}

	/**
	 * Cancels the open child orders of a parent order.
	 */
	public static void cancelParentOrder(IRemoteEventManager eventManager, String parentOrderId) {
		eventManager.sendLocalOrRemoteEvent(new CancelParentOrderRequestEvent(null, null, parentOrderId));
	}
}
