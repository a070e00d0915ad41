/*
 * Stand-in for the exchange's tick-by-tick (TBT) market data feed: reads a tick file in
 * QuoteDataReader's format and sends each quote as one UDP packet in the little-endian layout
 * that DataManTBTAdapter decodes, to 127.0.0.1 only.
 * Start: java -cp <classpath> com.belremex.stubs.TickFeedStub <port> <tickFile> [gapMillis]
 */
package com.belremex.stubs;

import com.belremex.common.marketdata.QuoteDataReader;
import com.belremex.common.marketdata.Quote;
import com.belremex.common.type.QtyPrice;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class TickFeedStub implements AutoCloseable {

	private final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
	private final int port;

	public TickFeedStub(int port) throws Exception {
		this.port = port;
	}

	/** Sends each line of the file, gapMillis apart. */
	public void play(String tickFile, long gapMillis) throws Exception {
		QuoteDataReader reader = new QuoteDataReader();
		try (BufferedReader in = new BufferedReader(new FileReader(tickFile))) {
			for (String line; (line = in.readLine()) != null; ) {
				send(reader.stringToQuote(line, null, null));
				Thread.sleep(gapMillis);
			}
		}
	}

	/** The quote's token is its symbol, or the part after the symbol's last '-'. */
	public void send(Quote quote) throws Exception {
		ByteBuffer b = ByteBuffer.allocate(236).order(ByteOrder.LITTLE_ENDIAN);
		String symbol = quote.getSymbol();
		b.putInt(8, Integer.parseInt(symbol.substring(symbol.lastIndexOf('-') + 1)));
		levels(b, quote.getBids(), 28, 48, 156, 176);
		levels(b, quote.getAsks(), 68, 88, 196, 216);
		b.putDouble(108, quote.getTotalVolume());
		b.putInt(128, paise(quote.getLast()));
		b.putInt(136, (int) quote.getLastVol());
		b.putInt(140, paise(quote.getClose()));
		b.putInt(144, paise(quote.getOpen()));
		b.putInt(148, paise(quote.getHigh()));
		b.putInt(152, paise(quote.getLow()));
		socket.send(new DatagramPacket(b.array(), 236, InetAddress.getLoopbackAddress(), port));
	}

	/** Levels 1-5 at price/qty offsets p, q; levels 6-10 at p10, q10. */
	private static void levels(ByteBuffer b, List<QtyPrice> levels, int p, int q, int p10, int q10) {
		for (int i = 0; i < levels.size() && i < 10; i++) {
			int at = i < 5 ? 4 * i : 4 * (i - 5);
			b.putInt((i < 5 ? p : p10) + at, paise(levels.get(i).getPrice()));
			b.putInt((i < 5 ? q : q10) + at, (int) levels.get(i).getQuantity());
		}
	}

	private static int paise(double rupees) {
		return (int) Math.round(rupees * 100);
	}

	@Override
	public void close() {
		socket.close();
	}

	public static void main(String[] args) throws Exception {
		try (TickFeedStub feed = new TickFeedStub(Integer.parseInt(args[0]))) {
			feed.play(args[1], args.length > 2 ? Long.parseLong(args[2]) : 100);
		}
	}
}
