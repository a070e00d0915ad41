/*
 * Receives fixed-layout little-endian multicast packets from the connection's socket on a
 * background thread, turns each packet for a subscribed instrument token into a Quote, and hands a
 * timestamped clone of it to the listeners registered for that symbol or for "*".
 * subscribeMarketData maps a symbol to its token through reference data and fills subscriptionSet,
 * idToSymbol and subs, which the receive thread reads at the same time. convertDatagramToQuote
 * keeps one mutable Quote per symbol in quotes and overwrites its fields from each packet.
 * setConnection, and setMaxDepth if depth 10 is wanted, must be called before init, which sizes
 * the receive buffer from maxDepth and starts the thread; uninit stops the thread by closing the
 * socket.
 */
package com.belremex.server.sim;

import com.belremex.common.business.RefDataField;
import com.belremex.common.marketdata.IMarketDataAdaptor;
import com.belremex.common.marketdata.IMarketDataListener;
import com.belremex.common.marketdata.MarketDataException;
import com.belremex.common.marketdata.Quote;
import com.belremex.common.staticdata.IRefDataManager;
import com.belremex.common.staticdata.RefData;
import com.belremex.common.type.QtyPrice;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic Market Data adapter that implements IMarketDataAdaptor to initialize, uninitialize and 
 * manage the state of TBT(tick-by-tick) feed handler library
 */

public class DataManTBTAdapter implements IMarketDataAdaptor {

	private static Logger log = LoggerFactory.getLogger(DataManTBTAdapter.class);
	Thread marketDataThread;
	DataManTBTConnection connection;
	DatagramPacket datagramPacket ;
	MulticastSocket socket;
	IRefDataManager refDataManager;
	/**
	 * Token-to-symbol map filled by subscribeMarketData and read by the receive thread; these four
	 * collections are synchronized wrappers because both threads use them.
	 */
	Map<Integer,String> idToSymbol = Collections.synchronizedMap(new HashMap<Integer,String>());
	Map<String,Quote> quotes  = Collections.synchronizedMap(new HashMap<String,Quote>());
	Set<Integer> subscriptionSet = Collections.synchronizedSet(new HashSet<Integer>());
	Map<String, List<IMarketDataListener>> subs = Collections.synchronizedMap(new HashMap<String, List<IMarketDataListener>>());
	/**
	 * Sentinel put into subscriptionSet by a "*" subscription; while it is present, every packet
	 * is converted and keyed by its token as a decimal string, so token 1234 becomes symbol
	 * "1234".
	 */
	protected static final int STAR = -999999;
	
	/**
	 * Only the value 10 turns on levels 6-10 and the 236-byte buffer; any other value behaves as 5
	 * levels.
	 */
	private int maxDepth = 5;

	public DataManTBTConnection getConnection() {
		return connection;
	}

	public void setConnection(DataManTBTConnection connection) {
		this.connection = connection;
	}

	public Map<Integer, String> getIdToSymbol() {
		return idToSymbol;
	}

	public void setIdToSymbol(Map<Integer, String> idToSymbol) {
		this.idToSymbol = idToSymbol;
	}



	/**
	 * Returns null when the token is neither subscribed nor covered by "*", or when it has no
	 * symbol. Otherwise it updates and returns the cached Quote for the symbol, the same object
	 * every time, which is why publishQuote clones it.
	 */
	protected Quote convertDatagramToQuote(DatagramPacket datagramPacket) {
		byte[] byteArray = datagramPacket.getData();
		ByteBuffer buffer = ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN);
		
		String symbol = null;

		/* Instrument token at offset 8 */
		int id = buffer.getInt(8);
		// A "*" subscription takes precedence, so idToSymbol is not consulted and symbols are bare
		// tokens.
		if ( subscriptionSet.contains(STAR) ){
			symbol = String.valueOf(id);
		} else if ( subscriptionSet.contains(id)) {
			symbol = idToSymbol.get(id);
		} else {
			return null;
		}
		
		if ( null == symbol ){
			log.error("tickPrice: can't find id in symbolToId map: " + id);
			return null; 
		}
		
		Quote quote = quotes.get(symbol);
		// On the first packet for a symbol the depth lists are pre-filled with zero levels, 5 per
		// side or 10 when maxDepth is 10, because addQtyPrice updates entries by index and never
		// adds them.
		if ( null == quote ){
			quote = new Quote(symbol, new LinkedList<QtyPrice>(), new LinkedList<QtyPrice>());

			quote.getBids().add(new QtyPrice(0, 0));
			quote.getBids().add(new QtyPrice(0, 0));
			quote.getBids().add(new QtyPrice(0, 0));
			quote.getBids().add(new QtyPrice(0, 0));
			quote.getBids().add(new QtyPrice(0, 0));
			quote.getAsks().add(new QtyPrice(0, 0));
			quote.getAsks().add(new QtyPrice(0, 0));
			quote.getAsks().add(new QtyPrice(0, 0));
			quote.getAsks().add(new QtyPrice(0, 0));
			quote.getAsks().add(new QtyPrice(0, 0));
			
			if (maxDepth == 10){
				quote.getBids().add(new QtyPrice(0, 0));
				quote.getBids().add(new QtyPrice(0, 0));
				quote.getBids().add(new QtyPrice(0, 0));
				quote.getBids().add(new QtyPrice(0, 0));
				quote.getBids().add(new QtyPrice(0, 0));
				quote.getAsks().add(new QtyPrice(0, 0));
				quote.getAsks().add(new QtyPrice(0, 0));
				quote.getAsks().add(new QtyPrice(0, 0));
				quote.getAsks().add(new QtyPrice(0, 0));
				quote.getAsks().add(new QtyPrice(0, 0));
			}

			quotes.put(symbol, quote);
		}

		// Quantities for bid levels 1-5 sit at offsets 48-64 and their prices at 28-44, four bytes
		// apart; asks follow the same pattern, with quantities at 88-104 and prices at 68-84.
		List<QtyPrice> bids = quote.getBids();
		List<QtyPrice> asks = quote.getAsks();
		
		
		/* Bid levels 1-5 */
		addQtyPrice( buffer, bids,48,28,0);
		addQtyPrice( buffer, bids,52,32,1);
		addQtyPrice( buffer, bids,56,36,2);
		addQtyPrice( buffer, bids,60,40,3);
		addQtyPrice( buffer, bids,64,44,4);
		
		/* Ask levels 1-5 */
		addQtyPrice( buffer, asks,88,68,0);
		addQtyPrice( buffer, asks,92,72,1);
		addQtyPrice( buffer, asks,96,76,2);
		addQtyPrice( buffer, asks,100,80,3);
		addQtyPrice( buffer, asks,104,84,4);
	
		
		// Total volume is an eight-byte little-endian double spanning offsets 108-115, unlike the
		// four-byte integer fields around it.
		double totalVolume = buffer.getDouble(108);
		quote.setTotalVolume(totalVolume);
		
		
		/* Best Bid and Ask*/
		QtyPrice bestBid = bids.get(0);		
		// Level 0 of each side, just written from the packet, becomes the top-of-book bid and ask
		// with their quantities.
		quote.setBid(bestBid.getPrice());			
		quote.setBidVol(bestBid.getQuantity());			
		QtyPrice bestAsk = asks.get(0);		
		quote.setAsk(bestAsk.getPrice());			
		quote.setAskVol(bestAsk.getQuantity());	
		
		
		// Prices arrive as integers in hundredths, so a raw 12345 becomes 123.45; quantities such
		// as the one at offset 136 are taken unscaled.
		double lastTradedPrice = buffer.getInt(128) * 1.0 / 100.0;
		double lastTradedQty = buffer.getInt(136);
		quote.setLast(lastTradedPrice);			
		quote.setLastVol(lastTradedQty);

		double closePrice = buffer.getInt(140)* 1.0 / 100.0;
		// When reference data is configured and knows the symbol (a "*" symbol is only the
		// token) and its close, that close price replaces the one carried in the packet.
		RefData refData = refDataManager != null ? refDataManager.getRefData(symbol) : null;
		if ( refData != null ){
			closePrice = refData.get(closePrice, double.class, RefDataField.CLOSE.value());
		}
		quote.setClose(closePrice);
		
		double openPrice = buffer.getInt(144)* 1.0 / 100.0;
		quote.setOpen(openPrice);

		double highPrice = buffer.getInt(148)* 1.0 / 100.0;
		quote.setHigh(highPrice);
		
		double lowPrice = buffer.getInt(152)* 1.0 / 100.0;
		quote.setLow(lowPrice);	
		
		
		// The deeper levels sit after the low price at 152: bid quantities at 176-192 with prices
		// at 156-172, and ask quantities at 216-232 with prices at 196-212. This is why the buffer
		// is 236 bytes (232 + 4).
		if (maxDepth == 10){
			/* Bid and ask levels 6-10 */
			addQtyPrice( buffer, bids,176,156, 5);
			addQtyPrice( buffer, bids,180,160, 6);
			addQtyPrice( buffer, bids,184,164, 7);
			addQtyPrice( buffer, bids,188,168, 8);
			addQtyPrice( buffer, bids,192,172, 9);

			addQtyPrice( buffer, asks,216,196, 5);
			addQtyPrice( buffer, asks,220,200, 6);
			addQtyPrice( buffer, asks,224,204, 7);
			addQtyPrice( buffer, asks,228,208, 8);
			addQtyPrice( buffer, asks,232,212, 9);
		}

		return quote;
	}


	/**
	 * Reads a four-byte quantity and a four-byte price in hundredths at absolute offsets, leaving
	 * the buffer position untouched, and writes them into the existing entry at index; the list
	 * must already hold index + 1 entries or get throws.
	 */
	protected void addQtyPrice(ByteBuffer buffer, List<QtyPrice> bidAsk, int quantityIndex,int priceIndex, int index) {

		double qty = buffer.getInt(quantityIndex);
		double price = buffer.getInt(priceIndex)* 1.0 / 100.0;
		QtyPrice qtyPrice = bidAsk.get(index);
		qtyPrice.setPrice(price);
		qtyPrice.setQuantity(qty);
		
	}

	/**
	 * Logs every raw byte of the packet, then integers, longs and floats read at fixed offsets.
	 */
	private void printIncomingDatagram(DatagramPacket datagramPacket) {
		byte[] byteArray = datagramPacket.getData();
		for (byte bb : byteArray){
			log.info(""+ bb);
		}
		ByteBuffer buffer = ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN);
		log.info("" + buffer.getInt(0));
		log.info("" + buffer.getInt(4));
		log.info("" + buffer.getInt(8));
		log.info("" + buffer.getLong(16));
		log.info("" + buffer.getLong(24));

		log.info("" + buffer.getInt(28));
		log.info("" + buffer.getInt(32));
		log.info("" + buffer.getInt(36));
		log.info("" + buffer.getInt(40));

      
        log.info("" + buffer.getInt(44));
		log.info("" + buffer.getInt(48));
		log.info("" + buffer.getInt(52));
		log.info("" + buffer.getInt(56));
		log.info("" + buffer.getInt(60));
		log.info("" + buffer.getInt(64));
		log.info("" + buffer.getInt(68));
		log.info("" + buffer.getInt(72));

		log.info("" + buffer.getInt(76));
        
        log.info("" + buffer.getInt(80));
		log.info("" + buffer.getInt(84));
		log.info("" + buffer.getInt(88));
		log.info("" + buffer.getInt(92));

		log.info("" + buffer.getInt(96));

		log.info("" + buffer.getFloat(100));
		log.info("" + buffer.getInt(104));
        
        log.info("" + buffer.getLong(108));
        
        log.info("" + buffer.getInt(116));
		log.info("" + buffer.getInt(120));
		log.info("" + buffer.getInt(124));
		log.info("" + buffer.getInt(128));
		log.info("" + buffer.getFloat(132));
		log.info("" + buffer.getInt(136));
		log.info("" + buffer.getInt(140));
		
		
	}
	/**
	 * Standalone loop that receives on port 4455 into a 144-byte buffer and logs each byte; it
	 * joins no multicast group and never returns.
	 */
	public static void main ( String[] args ) throws Exception {
		
		byte[] b = new byte[144];
		DatagramPacket datagramPacket = new DatagramPacket(b, b.length);
		MulticastSocket socket = new MulticastSocket(4455);
		while(true){
			socket.receive(datagramPacket);
			byte[] byteArray = datagramPacket.getData();
			for (byte bb : byteArray){
				log.info(""+ bb);
			}
		}
	}



	@Override
	public void init() throws Exception {
		log.info("In TBT Adapter init. Connecting to DataMan TBT");		
		// 156 bytes covers the last depth-5 field, the low price at 152-155; depth 10 extends to
		// the ask quantity ending at byte 236.
		byte[] b = new byte[156];
		if ( maxDepth == 10 ){
			b = new byte[236];
		}
		datagramPacket = new DatagramPacket(b, b.length);
		// connect logs IO errors and returns null instead of throwing, so a null result is turned
		// into a MarketDataException here; connection must be set beforehand.
		socket = connection.connect();
		if ( socket == null ){
			throw new MarketDataException("Can't connect to DataMan TBT");
		}
		log.info("Connected to DataMan TBT");		
		try {
			// A fixed two-second pause after joining and before the receive thread starts; an
			// interrupt only cuts it short and is logged.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			log.warn(e.getMessage(),e);
		}
		marketDataThread = new Thread(new Runnable() {

			public void run(){
				
				// The loop ends once uninit closes the socket. Any other IOException is logged and
				// the loop keeps receiving.
				while(!socket.isClosed()){					
					try {
						// One packet object is reused for every receive, so the quote is built
						// before the next receive overwrites its buffer.
						socket.receive(datagramPacket);
						Quote quote = convertDatagramToQuote(datagramPacket);
						if ( quote != null ){
							publishQuote(quote);
						}
					} catch (IOException e) {
						log.error(e.getMessage(),e);
						// After an error the packet is replaced with a fresh buffer of the same
						// size that init chose.
						byte[] b = new byte[maxDepth == 10 ? 236 : 156];
						datagramPacket = new DatagramPacket(b, b.length);
					}
				}
				
			}
		});
		
		marketDataThread.start();
	}

	/**
	 * Runs on the receive thread. Listeners get a clone stamped with the current time rather than
	 * the cached quote that the next packet overwrites. When a "*" subscription exists, only its
	 * listeners are called and per-symbol listeners are skipped.
	 */
	public void publishQuote(Quote quote) {
		List<IMarketDataListener> list = null;
		quote = (Quote) quote.clone();
		quote.setTimeStamp(new Date());
		if ( subs.containsKey("*") ){
			list = subs.get("*");
		} else {
			list = subs.get(quote.getSymbol());
		}
		if ( null != list ){
			// A copy, so that a listener subscribing meanwhile does not break the walk.
			for (IMarketDataListener listener: new ArrayList<IMarketDataListener>(list)){
				listener.onQuote(quote);	
			}


		}		
	}

	@Override
	public void uninit() {
		// Closing (not only disconnecting) releases a receive that is blocked on the socket.
		socket.close();
		// The receive loop stops by checking isClosed, not the interrupt flag.
		marketDataThread.interrupt();
	}


	@Override
	public boolean getState() {
		// Reflects the socket that connect returned and init stored, so it turns false once uninit
		// closes that socket.
		return connection.isConnected();
	}

	@Override
	public void subscribeMarketData(String  instrument,
			IMarketDataListener listener) throws MarketDataException{
		log.info("Subscrition Request for instrument:" + instrument + " for listener:" + listener);

		// An empty instrument is ignored without any listener callback.
		if (instrument.isEmpty()){
			return;
		}
		
		if ( instrument.equals("*") ){
			subscriptionSet.add(STAR);
		} else if ( refDataManager != null ){
			RefData refData = refDataManager.getRefData(instrument);
			if ( refData == null ){
				throw new MarketDataException ("Symbol " + instrument + " is not found in reference data");
			}
			// The TOKEN field links the token at packet offset 8 back to the subscribed symbol; a
			// second symbol with the same token overwrites the first in idToSymbol.
			Integer token = refData.get(Integer.class,RefDataField.TOKEN.value());
			idToSymbol.put(token, instrument);
			subscriptionSet.add(token);
		}

		List<IMarketDataListener> list = subs.get(instrument);
		if ( null == list ){
			list = Collections.synchronizedList(new ArrayList<IMarketDataListener>());
			subs.put(instrument, list);
		}
		// A repeat registration of the same listener is ignored, but onState(true) is still sent
		// again.
		if ( !list.contains(listener)) {
			list.add(listener);
		}

		listener.onState(true);
	}

	@Override
	public void unsubscribeMarketData(String instrument, IMarketDataListener listener) {
		
		// Only the listener is dropped; the token stays in subscriptionSet and idToSymbol, so
		// packets for it are still converted and cached, and once the list is empty they reach
		// nobody.
		List<IMarketDataListener> list = subs.get(instrument);
		if ( null != list){
			list.remove(listener);
		}
	}

	public IRefDataManager getRefDataManager() {
		return refDataManager;
	}

	public void setRefDataManager(IRefDataManager refDataManager) {
		this.refDataManager = refDataManager;
	}

	public int getMaxDepth() {
		return maxDepth;
	}

	/**
	 * Read by init for the buffer size and by convertDatagramToQuote on every packet, so it has to
	 * be set before init.
	 */
	public void setMaxDepth(int maxDepth) {
		this.maxDepth = maxDepth;
	}

	
}
