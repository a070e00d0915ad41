package com.belremex.common.staticdata;

import java.util.List;
import java.util.Map;

/**
 * Gives the in-memory reference data of instruments.
 */
public interface IRefDataManager {

	/** @param symbol "orderSymbol-token" */
	RefData getRefData(String symbol);

	RefData getRefData(int token);

	/**
	 * @param searchParameters RefDataField values (order symbol, expiry, option type, strike) to match
	 * @param isUnique true to match the order symbol exactly, false to match it as a prefix
	 */
	List<Map<String, Object>> searchReferenceData(Map<String, String> searchParameters, boolean isUnique) throws Exception;
}
