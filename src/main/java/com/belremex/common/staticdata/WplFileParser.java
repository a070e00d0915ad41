package com.belremex.common.staticdata;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a position limit file (market wide or trading member): "symbol,limit" lines.
 * Blank lines and lines starting with '#' are skipped.
 */
public class WplFileParser {

	/** @return the limit of each order symbol, in file order */
	public Map<String, BigDecimal> parseFile(String fileName) {
		Map<String, BigDecimal> limits = new LinkedHashMap<String, BigDecimal>();
		for (String[] f : ContractFileParser.records(fileName, ","))
			limits.put(f[0], new BigDecimal(f[1]));
		return limits;
	}
}
