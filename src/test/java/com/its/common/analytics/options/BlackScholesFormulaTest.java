/*
 * Checks BlackScholesFormula's prices, greeks and implied volatility against the textbook call and
 * put (spot and strike 100, 5% rate, one year, 20% volatility), and against an option at expiry.
 */
package com.its.common.analytics.options;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BlackScholesFormulaTest {

	@Test
	void pricesGreeksAndImpliedVolatilityOfTheTextbookCase() {
		OptionDetails call = BlackScholesFormula.calculateWithGreeks(new OptionDetails(true, 100, 100, 0.05, 1, 0.2));
		assertEquals(10.4506, call.getPrice(), 1e-4);
		assertEquals(0.6368, call.getDelta(), 1e-4);
		assertEquals(0.018762, call.getGamma(), 1e-6);
		assertEquals(0.37524, call.getVega(), 1e-5);
		// Theta is per calendar day: the yearly -6.414 divided by 365.
		assertEquals(-6.414 / 365, call.getTheta(), 1e-5);
		OptionDetails put = BlackScholesFormula.calculateWithGreeks(new OptionDetails(false, 100, 100, 0.05, 1, 0.2));
		assertEquals(5.5735, put.getPrice(), 1e-4);
		// The put's delta is the call's delta minus 1, and the put's price gives back the 0.2
		// volatility.
		assertEquals(call.getDelta() - 1, put.getDelta(), 1e-12);
		assertEquals(0.2, BlackScholesFormula.calculateImpliedVolatility(false, 100, 100, 0.05, 1, put.getPrice()), 1e-9);
	}

	@Test
	void anExpiredOptionIsWorthItsIntrinsicValueAndAPriceBelowItHasNoVolatility() {
		// At zero time, the put with spot 90 and strike 100 is worth 10, with delta -1 and gamma
		// 0. A call priced at 9.5, under its intrinsic value of 10, gets a volatility of 0.
		OptionDetails put = BlackScholesFormula.calculateWithGreeks(new OptionDetails(false, 90, 100, 0, 0, 0.3));
		assertEquals(10, put.getPrice(), 1e-12);
		assertEquals(-1, put.getDelta());
		assertEquals(0, put.getGamma());
		assertEquals(0, BlackScholesFormula.calculateImpliedVolatility(true, 110, 100, 0, 0.5, 9.5));
	}
}
