package com.belremex.common.staticdata;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Reads the exchange F&O bhav copy CSV. The header line names the columns; INSTRUMENT, SYMBOL,
 * EXPIRY_DT, STRIKE_PR, OPTION_TYP, OPEN, HIGH, LOW, CLOSE and TIMESTAMP are read, dates as
 * dd-MMM-yyyy. The strike in rupees becomes the paise string of reference data, "-1" for futures (XX).
 */
public class BhavFileParser {

	public List<Bhavcopy> parseBhavFile(String fileName) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
		List<String[]> records = ContractFileParser.records(fileName, ",");
		List<String> header = Arrays.asList(records.get(0));
		List<Bhavcopy> list = new ArrayList<Bhavcopy>();
		for (String[] f : records.subList(1, records.size())) {
			Bhavcopy bhav = new Bhavcopy();
			bhav.setInstrumentName(f[header.indexOf("INSTRUMENT")]);
			bhav.setOrderSymbol(f[header.indexOf("SYMBOL")]);
			bhav.setExpiry(format.parse(f[header.indexOf("EXPIRY_DT")]));
			String optionType = f[header.indexOf("OPTION_TYP")];
			bhav.setOptionType(optionType);
			bhav.setStrikePrice("XX".equals(optionType) ? "-1"
					: new BigDecimal(f[header.indexOf("STRIKE_PR")]).movePointRight(2).toBigInteger().toString());
			bhav.setOpen(Double.parseDouble(f[header.indexOf("OPEN")]));
			bhav.setHigh(Double.parseDouble(f[header.indexOf("HIGH")]));
			bhav.setLow(Double.parseDouble(f[header.indexOf("LOW")]));
			bhav.setClose(Double.parseDouble(f[header.indexOf("CLOSE")]));
			bhav.setBhavDate(format.parse(f[header.indexOf("TIMESTAMP")]));
			list.add(bhav);
		}
		return list;
	}
}
