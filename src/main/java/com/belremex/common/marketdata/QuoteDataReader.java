/*
 * QuoteDataReader turns one comma-separated tick line into a Quote. It checks the field count,
 * resolves the token to a symbol, builds the bid and ask levels, then sets the timestamp, the
 * trade fields and the day's figures. The close is optionally replaced from reference data, and
 * the best bid and ask are taken from the first level. Any number or time that will not parse is
 * wrapped in a TickDataException, so callers deal with a single checked type.
 */
package com.belremex.common.marketdata;

import com.belremex.common.business.RefDataField;
import com.belremex.common.staticdata.IRefDataManager;
import com.belremex.common.staticdata.RefData;
import com.belremex.common.type.QtyPrice;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Reads tick file lines, one quote a line, comma-separated, prices in rupees:
 * time (yyyy-MM-dd HH:mm:ss.SSS), token, last, last qty, total volume, open, high, low, close,
 * then per price level, best first: bid, bid qty, ask, ask qty (usually 5 or 10 levels).
 */
public class QuoteDataReader implements ITickDataReader {

	/**
	 * Millisecond precision with no zone; the zone is added when the timestamp is turned into a
	 * Date below.
	 */
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	/**
	 * Index of the first level's bid price; the nine fields before it are time, token, last, last
	 * qty, volume, open, high, low and close.
	 */
	private static final int LEVELS_AT = 9;

	@Override
	public Quote stringToQuote(String line, Map<String, String> tokenToSymbol, IRefDataManager refDataManager)
			throws TickDataException {
		String[] f = line.split(",");
		// Needs at least one full level and whole groups of four after index 9. With 5 levels
		// there are 9+20=29 fields and the line is accepted; 28 fields gives a remainder of 3 and
		// is rejected. Note that split without a limit drops trailing empty fields, which lowers
		// the count.
		if (f.length < LEVELS_AT + 4 || (f.length - LEVELS_AT) % 4 != 0) {
			throw new TickDataException("Tick line has " + f.length + " fields: " + line);
		}
		// Trimmed so spaces around the token do not stop the map lookup; with no map, the trimmed
		// token itself becomes the symbol.
		String symbol = f[1].trim();
		if (tokenToSymbol != null) {
			// An unknown token is an error rather than a quote with a null symbol.
			symbol = tokenToSymbol.get(symbol);
			if (symbol == null) {
				throw new TickDataException("No symbol for token " + f[1] + ": " + line);
			}
		}
		try {
			List<QtyPrice> bids = new LinkedList<QtyPrice>();
			List<QtyPrice> asks = new LinkedList<QtyPrice>();
			for (int i = LEVELS_AT; i < f.length; i += 4) {
				// Each level is bid price, bid qty, ask price, ask qty; QtyPrice takes quantity
				// first. For the first level, i=9 gives the bid from f[9] at qty f[10] and the ask
				// from f[11] at qty f[12].
				bids.add(new QtyPrice(number(f[i + 1]), number(f[i])));
				asks.add(new QtyPrice(number(f[i + 3]), number(f[i + 2])));
			}
			Quote quote = new Quote(symbol, bids, asks);
			// The time is read in the JVM's default zone, so the same line gives different
			// instants on machines set to different zones.
			quote.setTimeStamp(Date.from(LocalDateTime.parse(f[0].trim(), TIME).atZone(ZoneId.systemDefault()).toInstant()));
			quote.setLast(number(f[2]));
			quote.setLastVol(number(f[3]));
			quote.setTotalVolume(number(f[4]));
			quote.setOpen(number(f[5]));
			quote.setHigh(number(f[6]));
			quote.setLow(number(f[7]));
			quote.setClose(number(f[8]));
			// When reference data exists for the resolved symbol, its CLOSE field overwrites the
			// close from f[8]; when there is none, the line's close stays.
			if (refDataManager != null) {
				RefData refData = refDataManager.getRefData(symbol);
				if (refData != null) {
					quote.setClose(refData.get(double.class, RefDataField.CLOSE.value()));
				}
			}
			// The length check guarantees at least one level, so get(0) always finds one.
			quote.setBid(bids.get(0).getPrice());
			quote.setBidVol(bids.get(0).getQuantity());
			quote.setAsk(asks.get(0).getPrice());
			quote.setAskVol(asks.get(0).getQuantity());
			return quote;
		} catch (NumberFormatException | DateTimeParseException e) {
			throw new TickDataException("Bad tick line: " + line, e);
		}
	}

	/**
	 * Trims first because Double.parseDouble rejects leading or trailing spaces left around
	 * commas.
	 */
	private static double number(String s) {
		return Double.parseDouble(s.trim());
	}
}
