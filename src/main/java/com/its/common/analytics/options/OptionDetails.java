package com.its.common.analytics.options;

/**
 * Inputs and results of a Black-Scholes valuation. Prices in the currency of spot and strike,
 * interest rate and volatility as yearly fractions (0.2 is 20%), time to expiry in years. Vega is
 * the price change for one percentage point of volatility, theta the price change per calendar
 * day.
 */
public class OptionDetails {

	private boolean callOption;
	private double spotPrice;
	private double strikePrice;
	private double interestRate;
	private double timeToExpire;
	private double volatility;

	private double price;
	private double delta;
	private double gamma;
	private double vega;
	private double theta;

	public OptionDetails(boolean callOption, double spotPrice, double strikePrice, double interestRate,
			double timeToExpire, double volatility) {
		this.callOption = callOption;
		this.spotPrice = spotPrice;
		this.strikePrice = strikePrice;
		this.interestRate = interestRate;
		this.timeToExpire = timeToExpire;
		this.volatility = volatility;
	}

	public boolean isCallOption() {
		return callOption;
	}

	public double getSpotPrice() {
		return spotPrice;
	}

	public double getStrikePrice() {
		return strikePrice;
	}

	public double getInterestRate() {
		return interestRate;
	}

	public double getTimeToExpire() {
		return timeToExpire;
	}

	public double getVolatility() {
		return volatility;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getDelta() {
		return delta;
	}

	public void setDelta(double delta) {
		this.delta = delta;
	}

	public double getGamma() {
		return gamma;
	}

	public void setGamma(double gamma) {
		this.gamma = gamma;
	}

	public double getVega() {
		return vega;
	}

	public void setVega(double vega) {
		this.vega = vega;
	}

	public double getTheta() {
		return theta;
	}

	public void setTheta(double theta) {
		this.theta = theta;
	}
}
