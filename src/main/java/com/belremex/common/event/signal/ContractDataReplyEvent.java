/*
 * Carries a contract data provider and a status flag, both set after construction.
 */
package com.belremex.common.event.signal;

import com.belremex.common.business.ContractDataProvider;
import com.belremex.common.event.AsyncEvent;

/**
 * Answers a contract data request.
 */
public class ContractDataReplyEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	private ContractDataProvider contractData;
	/**
	 * Defaults to false, so a reply sent without calling setStatus reports false.
	 */
	private boolean status;

	public ContractDataReplyEvent(String sender, String receiver) {
		super(sender, receiver);
	}

	public ContractDataProvider getContractData() {
		return contractData;
	}

	public void setContractData(ContractDataProvider contractData) {
		this.contractData = contractData;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	@Override
	public String toString() {
		// Prints only the status; the contract data is left out of the text.
		return super.toString() + "[status=" + status + "]";
	}
}
