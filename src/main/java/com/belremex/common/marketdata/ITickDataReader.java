package com.belremex.common.marketdata;

import com.belremex.common.staticdata.IRefDataManager;

import java.util.Map;

/**
 * Turns one line of a tick file into a Quote.
 */
public interface ITickDataReader {

	/**
	 * @param tokenToSymbol when given, maps the line's token to the quote's symbol; when null the
	 * token itself is the symbol
	 * @param refDataManager when given, its close replaces the one in the line
	 */
	Quote stringToQuote(String line, Map<String, String> tokenToSymbol, IRefDataManager refDataManager)
			throws TickDataException;
}
