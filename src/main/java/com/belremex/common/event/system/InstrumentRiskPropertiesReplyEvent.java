/*
 * Reply to an instrument risk properties request, carrying the contracts found, the securities
 * found, a status flag and a message. Every field is set by setter after construction and starts
 * as null or false.
 */
package com.belremex.common.event.system;

import com.belremex.common.event.AsyncEvent;
import com.belremex.common.staticdata.Contract;
import com.belremex.common.staticdata.Security;

import java.util.List;

/**
 * The contracts or securities found for an instrument risk properties request.
 */
public class InstrumentRiskPropertiesReplyEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept by reference as given; null until set, so a reader has to handle a missing list as well
	 * as an empty one.
	 */
	private List<Contract> contracts;
	/**
	 * Same handling as contracts: stored as given, null until set.
	 */
	private List<Security> securities;
	/**
	 * False by default, so an unset reply reads as a failed request.
	 */
	private boolean status;
	private String message;

	public InstrumentRiskPropertiesReplyEvent(String sender, String receiver) {
		super(sender, receiver);
	}

	public List<Contract> getContracts() {
		return contracts;
	}

	public void setContracts(List<Contract> contracts) {
		this.contracts = contracts;
	}

	public List<Security> getSecurities() {
		return securities;
	}

	public void setSecurities(List<Security> securities) {
		this.securities = securities;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		// Leaves both lists out and prints only status and message, so the text length does not
		// depend on how many instruments were found.
		return super.toString() + "[status=" + status + ", message=" + message + "]";
	}
}
