package com.belremex.common.staticdata;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a security file: one security a line, fields separated by '|':
 * token|orderSymbol|series|lotSize|tickSize|priceBand|open|high|low|close
 * where priceBand is "lower-higher" in rupees (kept as the credit rating). Blank lines and
 * lines starting with '#' are skipped. Every security read is enabled.
 */
public class SecurityFileParser {

	public List<Security> parseSecurityFile(String fileName) {
		List<Security> list = new ArrayList<Security>();
		for (String[] f : ContractFileParser.records(fileName, "\\|")) {
			Security security = new Security();
			security.setToken(Integer.parseInt(f[0]));
			security.setOrderSymbol(f[1]);
			security.setSeries(f[2]);
			security.setBoardLotQuantity(Integer.parseInt(f[3]));
			security.setTickSize(Double.parseDouble(f[4]));
			security.setCreditRating(f[5]);
			security.setOpen(Double.parseDouble(f[6]));
			security.setHigh(Double.parseDouble(f[7]));
			security.setLow(Double.parseDouble(f[8]));
			security.setClose(Double.parseDouble(f[9]));
			security.setEnabled(true);
			list.add(security);
		}
		return list;
	}
}
