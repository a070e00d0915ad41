package com.its.common.analytics.options;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * Black-Scholes valuation of European options (units as in OptionDetails). With no time or no
 * volatility left an option is worth its intrinsic value, and only its delta (0 or 1 in size)
 * remains.
 */
public class BlackScholesFormula {

	private static final NormalDistribution N = new NormalDistribution();

	/** Bounds of the implied volatility search, as yearly fractions. */
	private static final double MIN_VOLATILITY = 1e-6;
	private static final double MAX_VOLATILITY = 5.0;

	/**
	 * Fills price, delta, gamma, vega and theta of the request and returns it.
	 */
	public static OptionDetails calculateWithGreeks(OptionDetails request) {
		boolean call = request.isCallOption();
		double s = request.getSpotPrice();
		double k = request.getStrikePrice();
		double r = request.getInterestRate();
		double t = request.getTimeToExpire();
		double v = request.getVolatility();
		double discountedStrike = k * Math.exp(-r * Math.max(t, 0));
		if (t <= 0 || v <= 0 || s <= 0 || k <= 0) {
			double intrinsic = call ? s - discountedStrike : discountedStrike - s;
			request.setPrice(Math.max(intrinsic, 0));
			request.setDelta(intrinsic > 0 ? (call ? 1 : -1) : 0);
			request.setGamma(0);
			request.setVega(0);
			request.setTheta(0);
			return request;
		}
		double sqrtT = Math.sqrt(t);
		double d1 = (Math.log(s / k) + (r + v * v / 2) * t) / (v * sqrtT);
		double d2 = d1 - v * sqrtT;
		double pdf = N.density(d1);
		double decay = -s * pdf * v / (2 * sqrtT);
		if (call) {
			request.setPrice(s * N.cumulativeProbability(d1) - discountedStrike * N.cumulativeProbability(d2));
			request.setDelta(N.cumulativeProbability(d1));
			request.setTheta((decay - r * discountedStrike * N.cumulativeProbability(d2)) / 365);
		} else {
			request.setPrice(discountedStrike * N.cumulativeProbability(-d2) - s * N.cumulativeProbability(-d1));
			request.setDelta(N.cumulativeProbability(d1) - 1);
			request.setTheta((decay + r * discountedStrike * N.cumulativeProbability(-d2)) / 365);
		}
		request.setGamma(pdf / (s * v * sqrtT));
		request.setVega(s * pdf * sqrtT / 100);
		return request;
	}

	/**
	 * Solves by bisection the volatility at which the option is worth optionPrice. Gives 0 when
	 * the price is not above the intrinsic value (or nothing is left to solve), and the upper
	 * bound of 500% when even that does not reach the price.
	 */
	public static double calculateImpliedVolatility(boolean callOption, double spotPrice, double strikePrice,
			double interestRate, double timeToExpire, double optionPrice) {
		double intrinsic = calculateWithGreeks(new OptionDetails(callOption, spotPrice, strikePrice, interestRate,
				timeToExpire, 0)).getPrice();
		if (timeToExpire <= 0 || spotPrice <= 0 || strikePrice <= 0 || optionPrice <= intrinsic) {
			return 0;
		}
		double low = MIN_VOLATILITY;
		double high = MAX_VOLATILITY;
		for (int i = 0; i < 100; i++) {
			double mid = (low + high) / 2;
			double price = calculateWithGreeks(new OptionDetails(callOption, spotPrice, strikePrice, interestRate,
					timeToExpire, mid)).getPrice();
			if (price < optionPrice) {
				low = mid;
			} else {
				high = mid;
			}
		}
		return (low + high) / 2;
	}
}
