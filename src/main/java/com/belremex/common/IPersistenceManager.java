/*
 * Declares the store for reference data. The recover methods read back the enabled contracts and
 * securities, the persist and update methods write them and bhav copy rows, and the search methods
 * look rows up by token or order symbol.
 */
package com.belremex.common;

import com.belremex.common.staticdata.Bhavcopy;
import com.belremex.common.staticdata.Contract;
import com.belremex.common.staticdata.Security;

import java.util.List;

/**
 * Storage of reference data: contracts, securities and bhav copy rows.
 */
public interface IPersistenceManager {

	/** @return the enabled contracts */
	List<Contract> recoverContracts() throws Exception;

	/** @return the enabled securities */
	List<Security> recoverSecurities() throws Exception;

	void persistContracts(List<Contract> contractList) throws Exception;

	void persistSecurities(List<Security> securityList) throws Exception;

	boolean persistContract(Contract contract) throws Exception;

	boolean persistSecurity(Security security) throws Exception;

	/**
	 * Returns a list, so a caller must handle an empty result as well as more than one match for a
	 * token.
	 */
	List<Contract> searchContractByToken(Integer token) throws Exception;

	List<Security> searchSecurityByToken(Integer token) throws Exception;

	List<Security> searchSecurityByOrderSymbol(String orderSymbol) throws Exception;

	boolean updateSecurities(List<Security> securityList) throws Exception;

	void persistBhav(List<Bhavcopy> bhavcopyList) throws Exception;
}
