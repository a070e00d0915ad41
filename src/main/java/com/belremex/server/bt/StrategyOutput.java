/*
 * Holds one result record: the input parameter and tick file it came from, its pnl, and a separate
 * total pnl.
 */
package com.belremex.server.bt;

public class StrategyOutput {
	String inputParameter;
	String tickFileName;
	double pnl;
	/**
	 * StrategyOutputComp sorts records on this total, highest first, not on pnl.
	 */
	double totalPnl;

	public String getTickFileName() {
		return tickFileName;
	}

	public void setTickFileName(String tickFileName) {
		this.tickFileName = tickFileName;
	}

	public double getPnl() {
		return pnl;
	}

	public void setPnl(double pnl) {
		this.pnl = pnl;
	}

	public String getInputParameter() {
		return inputParameter;
	}

	public void setInputParameter(String inputParameter) {
		this.inputParameter = inputParameter;
	}

	public double getTotalPnl() {
		return totalPnl;
	}

	public void setTotalPnl(double totalPnl) {
		this.totalPnl = totalPnl;
	}

}
