package com.belremex.common.business;

import com.belremex.common.staticdata.Contract;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the current contracts by symbol ("orderSymbol-token") for clients that ask for contract data.
 */
public class ContractDataProvider implements Serializable {
	private static final long serialVersionUID = 1L;
	private Map<String, Contract> contracts = new ConcurrentHashMap<String, Contract>();

	public void update(Contract contract) {
		contracts.put(contract.getOrderSymbol() + "-" + contract.getToken(), contract);
	}

	public Map<String, Contract> getContracts() {
		return contracts;
	}
}
