package com.belremex.common.staticdata;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a contract file: one contract a line, fields separated by '|':
 * token|instrumentName|orderSymbol|expiry|strikePrice|optionType|lotSize|tickSize|lowPriceRange|highPriceRange|open|high|low|close
 * Blank lines and lines starting with '#' are skipped. Every contract read is enabled.
 */
public class ContractFileParser {

	public List<Contract> parseContractFile(String fileName) {
		List<Contract> list = new ArrayList<Contract>();
		for (String[] f : records(fileName, "\\|")) {
			Contract contract = new Contract();
			contract.setToken(Integer.parseInt(f[0]));
			contract.setInstrumentName(f[1]);
			contract.setOrderSymbol(f[2]);
			contract.setExpiry(Integer.parseInt(f[3]));
			contract.setStrikePrice(f[4]);
			contract.setOptionType(f[5]);
			contract.setMinimumLotSize(Integer.parseInt(f[6]));
			contract.setMinimumSpread(Double.parseDouble(f[7]));
			contract.setLowPriceRange(Double.parseDouble(f[8]));
			contract.setHighPriceRange(Double.parseDouble(f[9]));
			contract.setOpen(Double.parseDouble(f[10]));
			contract.setHigh(Double.parseDouble(f[11]));
			contract.setLow(Double.parseDouble(f[12]));
			contract.setClose(Double.parseDouble(f[13]));
			contract.setEnabled(true);
			list.add(contract);
		}
		return list;
	}

	/**
	 * @return the trimmed fields of each line that is neither blank nor a '#' comment
	 * @throws UncheckedIOException when the file cannot be read
	 */
	static List<String[]> records(String fileName, String separator) {
		List<String[]> records = new ArrayList<String[]>();
		try {
			for (String line : Files.readAllLines(Paths.get(fileName))) {
				if (line.isBlank() || line.startsWith("#"))
					continue;
				String[] fields = line.split(separator);
				for (int i = 0; i < fields.length; i++)
					fields[i] = fields[i].trim();
				records.add(fields);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return records;
	}
}
