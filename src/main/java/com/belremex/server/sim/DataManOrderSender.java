/*
 * Sends orders to DataMan over a socket and turns DataMan's replies into DataManOrderResponse
 * events. sendNewOrder, amendOrder and cancelOrder each encode a fixed 135-byte little-endian
 * message: sendOrder builds single-leg orders and sendMLOrder builds two-leg orders. A reader
 * thread started by startProcessing runs handleResponseFromDataMan, which reads a header,
 * dispatches on its transaction code, parses the body and passes the result to the listener. The
 * socket and the isConnected flag are shared by both paths. setServer must supply a socket, and
 * the flag must already be true through getIsConnected before the reader starts, since this class
 * only ever sets it false.
 */
package com.belremex.server.sim;

import com.belremex.adaptor.DataManResponseListener;
import com.belremex.adaptor.ExchangeTypeNo;
import com.belremex.common.business.ChildOrder;
import com.belremex.common.business.MLChildOrder;
import com.belremex.common.business.RefDataField;
import com.belremex.common.staticdata.IRefDataManager;
import com.belremex.common.staticdata.RefData;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataManOrderSender {

	private static final Logger log = LoggerFactory.getLogger(DataManOrderSender.class);

	/**
	 * Volatile because the reader thread and the sending threads both use it, and setServer may
	 * replace it from another thread.
	 */
	private volatile Socket server;
	/**
	 * Receives every parsed reply, and also the CONNECTION_RESET notices raised when the link is
	 * down.
	 */
	private DataManResponseListener<DataManOrderResponse> responseListener;

	/**
	 * sendOrder writes this into both the ARB_ID and USER_ID fields, while sendMLOrder puts it at
	 * offset 4 and userId at offset 6.
	 */
	private int containerId;
	
	private String clientCode;

	/**
	 * Written with putDouble, so the long goes out as an 8-byte IEEE double, not as an integer.
	 */
	private long nnfId;

	private int userId;
	
	IRefDataManager refDataManager;

	/**
	 * Loop condition of the reader thread; once it turns false the thread finishes its current
	 * pass and exits.
	 */
	private AtomicBoolean isConnected = new AtomicBoolean(false);
	
	public DataManOrderSender(DataManResponseListener<DataManOrderResponse> responseListener,int containerId,String clientCode, long nnfId,int userId,IRefDataManager refDataManager) {
		this.responseListener = responseListener;
		this.containerId = containerId;
		this.clientCode = clientCode;
		this.nnfId = nnfId;
		this.userId = userId;
		this.refDataManager = refDataManager;
	}
	
	public Socket getServer() {
		return server;
	}

	/**
	 * A null argument is ignored and the previous socket stays in use.
	 */
	public void setServer(Socket server) {
		if(null != server)
			this.server = server;
	}

	/**
	 * Runs until isConnected is false. If it is already false on entry, the listener gets one
	 * CONNECTION_RESET and the method returns without reading.
	 */
	public void handleResponseFromDataMan() {
		ensureBlackBoxIsConnected();
		while (isConnected.get()) {
			// A new DataInputStream is wrapped on each pass; DataInputStream keeps no buffer of
			// its own, so no bytes are lost between passes.
			DataInputStream in;
			try {
				in = new DataInputStream(server.getInputStream());
				log.info("Going to read new Message");
				byte[] headerBytes = new byte[DataManTransactionCodes.MESSAGE_HEADER_LENGTH];
				try {
					// Throws EOFException when DataMan closes the connection.
					in.readFully(headerBytes);
				} catch (IOException e) {
					log.error("Error while reading from DataMan.", e);
					// Clearing the flag before closing means the loop condition fails after
					// continue, so the thread ends right after the listener is told about the
					// reset.
					isConnected.set(false);
					server.close();
					ensureBlackBoxIsConnected();
					continue;
				}
				// Header fields are little-endian shorts, matching the byte order used for
				// outgoing messages.
				ByteBuffer buf = ByteBuffer.wrap(headerBytes).order(ByteOrder.LITTLE_ENDIAN);
				short messageLength = buf.getShort(OrderByteStreamFieldsPosition.MESSAGE_HEADER_LENGTH_INDEX);
				short transactionCode = buf.getShort(OrderByteStreamFieldsPosition.MESSAGE_HEADER_TRANSACTION_CODE_INDEX);
				log.info("Message Header Length = " + messageLength);
				log.info("Message Header TransactionCode = " + transactionCode);
				// Trade confirmations and order replies are parsed with fixed body sizes of 145
				// and 131 bytes, not with messageLength, so a body of another size would shift
				// every later read.
				if (transactionCode == DataManTransactionCodes.TRADE_CONFIRMATION_RESPONSE) {
					handleTradeConfirmationResponse(in);
				} else if (transactionCode == DataManTransactionCodes.NEW_ORDER_CONFIRMATION) {
					log.info("Recieved New Order Confirmation");
					handleOrderResponse(in, DataManOrderResponse.OrderStatus.NEW);
				} else if (transactionCode == DataManTransactionCodes.NEW_ORDER_REJECTION) {
					log.info("Recieved New Order Rejection");
					handleOrderResponse(in, DataManOrderResponse.OrderStatus.REJECTED);
				} else if (transactionCode == DataManTransactionCodes.ORDER_MODIFICATION_CONFIRMATION) {
					log.info("Recieved Order Modification Confirmation");
					handleOrderResponse(in, DataManOrderResponse.OrderStatus.REPLACE);
				} else if (transactionCode == DataManTransactionCodes.ORDER_MODIFICATION_REJECTION) {
					log.info("Recieved Order Modification Rejection");
					handleOrderResponse(in, DataManOrderResponse.OrderStatus.REJECTED);
				} else if (transactionCode == DataManTransactionCodes.ORDER_CANCELLATION_CONFIRMATION) {
					log.info("Recieved Order Cancellation Confirmation");
					handleOrderResponse(in, DataManOrderResponse.OrderStatus.CANCELED);
				} else if (transactionCode == DataManTransactionCodes.ORDER_CANCELLATION_REJECTION) {
					log.info("Recieved Order Cancellation Rejection");
					handleOrderResponse(in, DataManOrderResponse.OrderStatus.REJECTED);
				} else {
					log.info("unhandled transaction code recieved:" + transactionCode);
					// Unknown messages are skipped by reading messageLength minus the header
					// length, which keeps the stream aligned on the next header. For example, a
					// length of 40 with a 4-byte header reads and drops 36 bytes, and a length no
					// larger than the header reads nothing.
					if (messageLength > DataManTransactionCodes.MESSAGE_HEADER_LENGTH) {
						byte[] b = new byte[messageLength-DataManTransactionCodes.MESSAGE_HEADER_LENGTH];
						in.readFully(b);
					}
				}
			} catch (IOException e) {
				log.error("Error while recieving message from DataMan:", e);
				continue;
			}
		}
	}

	/**
	 * Does not reconnect. It only sends the listener a response whose sole field is the
	 * CONNECTION_RESET status, and only when the flag is false.
	 */
	private void ensureBlackBoxIsConnected() {
		if(!isConnected.get()){
			DataManOrderResponse response = new DataManOrderResponse();
			response.setStatus(DataManOrderResponse.OrderStatus.CONNECTION_RESET);
			responseListener.processResponse(response);
		}
	}

	/**
	 * Offsets passed to getHeaderAdjustedIndex are message offsets, shifted back because the
	 * buffer holds only the body. The order remark carries back the orderId that sendOrder wrote,
	 * so the reply can be matched to the client order. An IOException is printed and swallowed
	 * here, so the caller never sees it.
	 */
	private void handleTradeConfirmationResponse(DataInputStream in) throws IOException {
		try {
			log.info("Recieved Trade Confirmation Response");
			byte[] byteResponse = new byte[145];
			in.readFully(byteResponse);
			ByteBuffer responseBuffer = ByteBuffer.wrap(byteResponse).order(ByteOrder.LITTLE_ENDIAN);
			short transactionCode = responseBuffer.getShort(getHeaderAdjustedIndex(OrderByteStreamFieldsPosition.TRANSACTION_CODE_INDEX));
			long responseOrderNo = responseBuffer.getLong(getHeaderAdjustedIndex(8));
			long orderRemark = getUnsignedLong(responseBuffer, getHeaderAdjustedIndex(60));
			long fillNumber = getUnsignedLong(responseBuffer, getHeaderAdjustedIndex(64));
			long fillQty = getUnsignedLong(responseBuffer, getHeaderAdjustedIndex(68));
			long fillPriceLong = getUnsignedLong(responseBuffer, getHeaderAdjustedIndex(72));
			// The wire price is in hundredths: a raw value of 12345 becomes 123.45.
			double fillPrice = fillPriceLong * 1.0 / 100;
			log.info("TransactionCode=" + transactionCode);
			log.info("responseOrderNo=" + responseOrderNo);
			log.info("orderRemark=" + orderRemark);
			log.info("fillNumber=" + fillNumber);
			log.info("fillQty=" + fillQty);
			log.info("fillPrice=" + fillPrice);

			DataManOrderResponse response = new DataManOrderResponse();
			response.setOrderId(orderRemark + "");
			response.setStatus(DataManOrderResponse.OrderStatus.FILLED);
			response.setQuantity(fillQty);
			response.setPrice(fillPrice);
			response.setTradeId(fillNumber + "");
			response.setResponseOrderNumber(responseOrderNo + "");
			responseListener.processResponse(response);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads a fixed 131-byte body. The error code sits at message offset 36, and M_TIME carries a
	 * modification time, the same field that amendOrder later sends back. A read failure is
	 * printed and swallowed, and no response reaches the listener.
	 */
	private void handleOrderResponse(DataInputStream in, DataManOrderResponse.OrderStatus orderStatus) throws IOException {
		try {
			byte[] byteResponse = new byte[131];
			in.readFully(byteResponse);
			ByteBuffer responseBuffer = ByteBuffer.wrap(byteResponse).order(ByteOrder.LITTLE_ENDIAN);
			short transactionCode = responseBuffer.getShort(getHeaderAdjustedIndex(OrderByteStreamFieldsPosition.TRANSACTION_CODE_INDEX));
			short errorCode = responseBuffer.getShort(getHeaderAdjustedIndex(36));
			long orderRemark = getUnsignedLong(responseBuffer, getHeaderAdjustedIndex(OrderByteStreamFieldsPosition.ORDER_REMARK_INDEX));
			long responseOrderNo = responseBuffer.getLong(getHeaderAdjustedIndex(OrderByteStreamFieldsPosition.ORDER_NO_INDEX));
			int lastModified = responseBuffer.getInt(getHeaderAdjustedIndex(OrderByteStreamFieldsPosition.M_TIME_INDEX));

			log.info("TransactionCode=" + transactionCode);
			log.info("ErrorCode=" + errorCode);
			log.info("orderRemark=" + orderRemark);
			log.info("responseOrderNo=" + responseOrderNo);

			DataManOrderResponse response = new DataManOrderResponse();
			response.setOrderId(orderRemark + "");
			response.setErrorCode(errorCode);
			response.setStatus(orderStatus);
			response.setResponseOrderNumber(responseOrderNo + "");
			response.setLastModified(lastModified);
			responseListener.processResponse(response);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Message offsets count the 4-byte header, which has already been read from the stream.
	private int getHeaderAdjustedIndex(int originalIndex) {
		// For example, message offset 8 with a 4-byte header maps to index 4 in the body buffer.
		return originalIndex - DataManTransactionCodes.MESSAGE_HEADER_LENGTH;
	}

	/**
	 * Reads 4 bytes and masks them into 0..4294967295, so bytes FF FF FF FF give 4294967295 rather
	 * than -1.
	 */
	private long getUnsignedLong(ByteBuffer bb, int index) {
		return bb.getInt(index) & 0xffffffffL;
	}

	private char getBuySellFromOrder(ChildOrder order) {
		// Any side that is not a buy, including sides other than sell, is encoded as 'S'.
		char buySell = 'S';
		if (order.getSide().isBuy()) {
			buySell = 'B';
		}
		return buySell;
	}

	/**
	 * A new order has no exchange order number or modification time yet, so both go out as 0. The
	 * quantity is cut to an int.
	 */
	public void sendNewOrder(ChildOrder order, int orderId) {
		int qty = (int) order.getQuantity();
		double price = order.getPrice();
		sendOrder(order, DataManTransactionCodes.NEW_ORDER_REQUEST, orderId, qty, price, 0);
	}

	public void amendOrder(ChildOrder order, int qty, double price) {
		// The client order id must parse as an int and the exchange id as a long. Otherwise a
		// NumberFormatException escapes, because sendOrder catches only IOException.
		int orderId = Integer.valueOf(order.getClOrderId());
		long exchangeOrderId = Long.valueOf(order.getExchangeId());
		// This value must match what DataMan last reported for the order; it is written into the
		// M_TIME field of the modification request.
		int lastModifed = order.get(int.class, "Last Modified");
		log.info("lastModifed:"+lastModifed);
		sendOrder(order, DataManTransactionCodes.ORDER_MODIFICATION_REQUEST, orderId, qty, price, exchangeOrderId, lastModifed);
	}

	/**
	 * Sends the order's current quantity and price with the cancel code, and a modification time
	 * of 0.
	 */
	public void cancelOrder(ChildOrder order) {
		int qty = (int) order.getQuantity();
		double price = order.getPrice();
		int orderId = Integer.valueOf(order.getClOrderId());
		long exchangeOrderId = Long.valueOf(order.getExchangeId());
		sendOrder(order, DataManTransactionCodes.ORDER_CANCELLATION_REQUEST, orderId, qty, price, exchangeOrderId);
	}

	protected void sendOrder(ChildOrder order, short code, int orderId, int qty, double price, long exchangeOrderId) {
		sendOrder(order, code, orderId, qty, price, exchangeOrderId, 0);
	}

	/**
	 * Two-leg orders are sent in full by sendMLOrder, which does not use lastModified. If
	 * reference data for the symbol is missing, nothing is sent and the listener gets no reply.
	 * Absolute puts leave the buffer position unchanged; strings are written with relative puts
	 * after an explicit position() call.
	 */
	protected void sendOrder(ChildOrder order, short code, int orderId, int qty, double price, long exchangeOrderId, int lastModified) {
		try {
			if (order instanceof MLChildOrder) {
				MLChildOrder mLChildOrder = (MLChildOrder) order;
				sendMLOrder(mLChildOrder, code, orderId, qty, price, exchangeOrderId);
				return;
			}
			RefData refData = refDataManager.getRefData(order.getSymbol());
			if (refData == null) {
				log.error("Could not find refData for symbol:" + order.getSymbol() + ", order will not be placed");
				return;
			}
			Integer token = refData.get(Integer.class, RefDataField.TOKEN.value());
			String orderSymbol = refData.get(String.class, RefDataField.ORDER_SYMBOL.value());
			String optionType = refData.get(String.class, RefDataField.OPTION_TYPE.value());
			String instrumentName = refData.get(String.class, RefDataField.INSTRUMENT_NAME.value());
			String series = refData.get(String.class, RefDataField.SERIES.value());

			log.info("order fields:"+order.getFields());
			
			char buySell = getBuySellFromOrder(order);
			
			OutputStream out = server.getOutputStream();

			ByteBuffer byteBuffer = ByteBuffer.allocate(135).order(ByteOrder.LITTLE_ENDIAN);
			// The length field always says 135, the size of the whole array written below.
			byteBuffer.putShort(OrderByteStreamFieldsPosition.MESSAGE_HEADER_LENGTH_INDEX, (short) 135);
			byteBuffer.putShort(OrderByteStreamFieldsPosition.MESSAGE_HEADER_TRANSACTION_CODE_INDEX, code);
			// The transaction code is written twice, once in the header and once in the body.
			byteBuffer.putShort(OrderByteStreamFieldsPosition.TRANSACTION_CODE_INDEX, code);
			byteBuffer.putShort(OrderByteStreamFieldsPosition.ARB_ID_INDEX, (short) containerId);
			byteBuffer.putShort(OrderByteStreamFieldsPosition.USER_ID_INDEX, (short) containerId);
			byteBuffer.putShort(OrderByteStreamFieldsPosition.EXCHANGE_NO_INDEX, ExchangeTypeNo.NSE.getExchangeNo());
			byteBuffer.putInt(OrderByteStreamFieldsPosition.SUB_EXCHANGE_NO_INDEX, 0);
			// The client order id goes into the order-remark field, and DataMan echoes it back in
			// its replies.
			byteBuffer.putInt(OrderByteStreamFieldsPosition.ORDER_REMARK_INDEX, (int) (orderId & 0xFFFFFFFFL));
			byteBuffer.putDouble(OrderByteStreamFieldsPosition.NNF_FIELD_INDEX, nnfId);
			// 0 for new orders; amend and cancel requests carry the exchange's order number so
			// DataMan can find the order.
			byteBuffer.putLong(OrderByteStreamFieldsPosition.ORDER_NO_INDEX, exchangeOrderId);
			byteBuffer.putShort(OrderByteStreamFieldsPosition.AUCTION_NO_INDEX, (short) 0);
			byteBuffer.putInt(OrderByteStreamFieldsPosition.TOKEN_INDEX, token);
			byteBuffer.position(OrderByteStreamFieldsPosition.SYMBOL_INDEX);
			byteBuffer.put(orderSymbol.getBytes());
			// Pads the symbol field with spaces up to 10 bytes from SYMBOL_INDEX.
			addEmptySpaces(orderSymbol, byteBuffer, OrderByteStreamFieldsPosition.SYMBOL_INDEX);
			// An expiry missing from reference data falls back to the supplied default of 0.
			int expiry = refData.get(0,Integer.class,RefDataField.EXPIRY.value());
			byteBuffer.putInt(OrderByteStreamFieldsPosition.EXPIRY_INDEX, expiry);

			// Only OPTIDX and OPTSTK carry a strike and option type; others send strike 0 and
			// "XX".
			if ("OPTIDX".equals(instrumentName) || "OPTSTK".equals(instrumentName)) {
				String strike = refData.get(String.class, RefDataField.STRIKE_PRICE.value());
				// The strike must be a plain integer string, or parseInt throws and the order is
				// not sent.
				byteBuffer.putInt(OrderByteStreamFieldsPosition.STRIKE_INDEX, Integer.parseInt(strike));
				byteBuffer.position(OrderByteStreamFieldsPosition.PUT_CALL_INDEX);
				byteBuffer.put(optionType.getBytes());
			} else {
				byteBuffer.putInt(OrderByteStreamFieldsPosition.STRIKE_INDEX, 0);
				// Each putChar writes 'X' and then a zero high byte. The second call at offset 61
				// overwrites that zero, so the field reads "XX".
				byteBuffer.putChar(OrderByteStreamFieldsPosition.PUT_CALL_INDEX, 'X');
				byteBuffer.putChar(61, 'X');
			}
			if (clientCode != null) {
				byteBuffer.position(OrderByteStreamFieldsPosition.ACCOUNT_INDEX);
				byteBuffer.put(clientCode.getBytes());
				addEmptySpaces(clientCode, byteBuffer, OrderByteStreamFieldsPosition.ACCOUNT_INDEX);
			} else {
				// Without a client code the account field still gets spaces, written from
				// ACCOUNT_INDEX itself.
				addEmptySpaces("", byteBuffer, OrderByteStreamFieldsPosition.ACCOUNT_INDEX);
			}
			byteBuffer.position(OrderByteStreamFieldsPosition.SERIES_INDEX);

			// For example, instrument "FUTSTK" sends "FU" whatever series the reference data
			// holds.
			series = getSeriesFromInstrumentName(instrumentName, series);

			byteBuffer.put(series.getBytes());

			if (clientCode != null) {
				// This flag is '1' only when a client code was supplied, so it always agrees with
				// the account field written above.
				byteBuffer.putChar(OrderByteStreamFieldsPosition.EXCHANGE_INDEX, '1');
			} else {
				byteBuffer.putChar(OrderByteStreamFieldsPosition.EXCHANGE_INDEX, '0');
			}

			byteBuffer.putChar(OrderByteStreamFieldsPosition.BS_FLAG_INDEX, buySell);
			// Price is narrowed to a 4-byte float, so values needing more precision are rounded.
			byteBuffer.putFloat(OrderByteStreamFieldsPosition.PRICE_INDEX, (float) price);
			byteBuffer.putFloat(OrderByteStreamFieldsPosition.TRIG_PRICE_INDEX, 0);
			byteBuffer.putInt(OrderByteStreamFieldsPosition.QTY_INDEX, qty);
			// Remaining quantity starts equal to the order quantity; filled, minimum, disclosed
			// and time fields are all zero.
			byteBuffer.putInt(OrderByteStreamFieldsPosition.REMAIN_QTY_INDEX, qty);
			byteBuffer.putInt(OrderByteStreamFieldsPosition.QTY_FILL_TODAY_INDEX, 0);
			byteBuffer.putInt(OrderByteStreamFieldsPosition.MIN_FILL_QTY_INDEX, 0);
			byteBuffer.putInt(OrderByteStreamFieldsPosition.DISC_QTY_INDEX, 0);
			byteBuffer.putInt(OrderByteStreamFieldsPosition.REMAIN_DISC_QTY_INDEX, 0);
			byteBuffer.putInt(OrderByteStreamFieldsPosition.TIME_INDEX, 0);
			byteBuffer.putInt(OrderByteStreamFieldsPosition.M_TIME_INDEX, lastModified);
			byteBuffer.putInt(OrderByteStreamFieldsPosition.DB_ID_INDEX, 0);
			byteBuffer.putChar(OrderByteStreamFieldsPosition.PARTICIPANT_CODE_INDEX, ' ');
			byteBuffer.putChar(121, ' ');
			// Writes the whole backing array whatever the buffer position, so all 135 bytes go
			// out, including any left at zero.
			out.write(byteBuffer.array());

			log.info("New Order Message Sent to DataMan");

		} catch (IOException e) {
			log.error("Error while sending new order,", e);
		}
	}

	/**
	 * Uses the first two legs of the order and lays them out at fixed offsets. The header covers
	 * bytes 0 to 41, and each leg block holds its token, expiry, strike, option type, series,
	 * quantity and price. Either leg missing reference data stops the send, and nothing reaches
	 * the listener.
	 */
	protected void sendMLOrder(MLChildOrder mLChildOrder, short code, int orderId, int qty, double price, long exchangeOrderId) {
		try {

			ChildOrder order1 = mLChildOrder.getMultiLegChildOrders().get(0);
			ChildOrder order2 = mLChildOrder.getMultiLegChildOrders().get(1);

			RefData refData1 = refDataManager.getRefData(order1.getSymbol());
			if (refData1 == null) {
				log.error("Could not find refData for symbol:" + order1.getSymbol() + ", order will not be placed");
				return;
			}

			Integer token1 = refData1.get(Integer.class, RefDataField.TOKEN.value());
			String orderSymbol1 = refData1.get(String.class, RefDataField.ORDER_SYMBOL.value());
			String optionType1 = refData1.get(String.class, RefDataField.OPTION_TYPE.value());
			String instrumentName1 = refData1.get(String.class, RefDataField.INSTRUMENT_NAME.value());
			String series1 = refData1.get(String.class, RefDataField.SERIES.value());

			log.info("order1 fields:"+order1.getFields());
			
			char buySell1 = getBuySellFromOrder(order1);

			RefData refData2 = refDataManager.getRefData(order2.getSymbol());
			if (refData2 == null) {
				log.error("Could not find refData for symbol:" + order2.getSymbol() + ", order will not be placed");
				return;
			}

			Integer token2 = refData2.get(Integer.class, RefDataField.TOKEN.value());
			String orderSymbol2 = refData2.get(String.class, RefDataField.ORDER_SYMBOL.value());
			String optionType2 = refData2.get(String.class, RefDataField.OPTION_TYPE.value());
			String instrumentName2 = refData2.get(String.class, RefDataField.INSTRUMENT_NAME.value());
			String series2 = refData2.get(String.class, RefDataField.SERIES.value());

			log.info("order2 fields:"+order2.getFields());
			
			char buySell2 = getBuySellFromOrder(order2);
			
			OutputStream out = server.getOutputStream();

			ByteBuffer byteBuffer = ByteBuffer.allocate(135).order(ByteOrder.LITTLE_ENDIAN);

			//Header Start

			byteBuffer.putShort(0, (short) 135);
			byteBuffer.putShort(2, code);
			byteBuffer.putShort(4, (short)containerId);
			byteBuffer.putShort(6, (short)userId);
			byteBuffer.putShort(8, code);
			byteBuffer.putShort(10, ExchangeTypeNo.NSE.getExchangeNo());
			byteBuffer.putInt(12, 0);
			byteBuffer.putInt(16, (int) (orderId & 0xFFFFFFFFL));
			byteBuffer.putDouble(20, nnfId);
			byteBuffer.putInt(28, 0);
			byteBuffer.putLong(32, exchangeOrderId);

			//Header End
			
			byteBuffer.putInt(42, token1);
			// The two symbols share bytes 46 to 65. Padding the first can leave a zero byte at 56,
			// and writing the second symbol there afterward replaces it, so this order of steps
			// matters.
			byteBuffer.position(46);

			byteBuffer.put(orderSymbol1.getBytes());
			addEmptySpaces(orderSymbol1, byteBuffer, 46);
			byteBuffer.position(56);
			byteBuffer.put(orderSymbol2.getBytes());
			addEmptySpaces(orderSymbol2, byteBuffer, 56);

			// Each leg's expiry comes from its own reference data, with 0 when it is missing.
			int expiry = refData1.get(0,Integer.class,RefDataField.EXPIRY.value());

			byteBuffer.putInt(66, expiry);

			if ("OPTIDX".equals(instrumentName1) || "OPTSTK".equals(instrumentName1)) {
				String strike1 = refData1.get(String.class, RefDataField.STRIKE_PRICE.value());
				byteBuffer.putInt(70, Integer.parseInt(strike1));
				byteBuffer.position(74);
				byteBuffer.put(optionType1.getBytes());
			} else {
				byteBuffer.putInt(70, 0);
				byteBuffer.putChar(74, 'X');
				// The second putChar overwrites the zero high byte of the first, leaving "XX" in
				// bytes 74 and 75.
				byteBuffer.putChar(74 + 1, 'X');
			}

			byteBuffer.position(76);

			series1 = getSeriesFromInstrumentName(instrumentName1, series1);

			byteBuffer.put(series1.getBytes());

			// Leg quantities and prices come from each leg order itself, not from the qty and
			// price parameters, which this method leaves unused.
			byteBuffer.putInt(78, (int)order1.getQuantity());
			byteBuffer.putFloat(82, (float)order1.getPrice());

			byteBuffer.putInt(86, token2);

			expiry = refData2.get(0,Integer.class,RefDataField.EXPIRY.value());

			byteBuffer.putInt(90, expiry);

			if ("OPTIDX".equals(instrumentName2) || "OPTSTK".equals(instrumentName2)) {
				String strike2 = refData2.get(String.class, RefDataField.STRIKE_PRICE.value());
				byteBuffer.putInt(94, Integer.parseInt(strike2));
				byteBuffer.position(98);
				byteBuffer.put(optionType2.getBytes());
			} else {
				byteBuffer.putInt(94, 0);
				byteBuffer.putChar(98, 'X');
				byteBuffer.putChar(98 + 1, 'X');
			}
			byteBuffer.position(100);

			series2 = getSeriesFromInstrumentName(instrumentName2, series2);

			byteBuffer.put(series2.getBytes());

			byteBuffer.putInt(102, (int)order2.getQuantity());
			
			byteBuffer.putFloat(106, (float)order2.getPrice());

			// Side flags occupy one byte each, at 110 and 111. Writing the second side after the
			// first replaces the first call's zero high byte.
			byteBuffer.putChar(110, buySell1);
			byteBuffer.putChar(111, buySell2);
			
			if (clientCode != null) {
				byteBuffer.position(112);
				byteBuffer.put(clientCode.getBytes());
				addEmptySpaces(clientCode, byteBuffer, 112);
			} else {
				addEmptySpaces("", byteBuffer, 112);
			}

			if (clientCode != null) {
				// As in sendOrder, the flag at 122 is '1' only when a client code is set. The
				// fixed '1' written at 123 then replaces this call's high byte.
				byteBuffer.putChar(122, '1');
			} else {
				byteBuffer.putChar(122, '0');
			}
			byteBuffer.putChar(123, '1');
			byteBuffer.putInt(124, 0);
			byteBuffer.putInt(128, 0);
			// The trailing spaces fill bytes 132 and 133, and the final zero lands in byte 134,
			// the last byte of the message.
			byteBuffer.putChar(132, ' ');
			byteBuffer.putChar(133, ' ');
			
			out.write(byteBuffer.array());

			log.info("New 2 Leg Order Message Sent to DataMan");

		} catch (IOException e) {
			log.error("Error while sending new order,", e);
		}
	}

	
	/**
	 * Puts a space at each offset from index plus the string length through index plus 9. A
	 * 6-character name gets 4 spaces, and strings of 10 or more characters get none. Each putChar
	 * also writes a zero byte one position further on, which the next space overwrites; after the
	 * last space that zero remains at index plus 10.
	 */
	protected void addEmptySpaces(String orderSymbol, ByteBuffer byteBuffer, int index) {
		int length = orderSymbol.length();
		for (int i = length; i < 10; i++) {
			byteBuffer.putChar(index + i, ' ');
		}
	}

	/**
	 * Futures and options types map to fixed two-letter codes. Any other type, including null,
	 * keeps the reference-data series.
	 */
	protected String getSeriesFromInstrumentName(String instrumentName, String defaultSeries) {
		if ("FUTIDX".equals(instrumentName)) {
			return "FI";
		} else if ("FUTSTK".equals(instrumentName)) {
			return "FU";
		} else if ("OPTIDX".equals(instrumentName)) {
			return "OI";
		} else if ("OPTSTK".equals(instrumentName)) {
			return "OU";
		}
		return defaultSeries;
	}
	
	/**
	 * Returns the live flag, not a copy; callers set it true to let the reader loop run.
	 */
	public AtomicBoolean getIsConnected() {
		return isConnected;		
	}

	/**
	 * Each call starts another reader thread on the same socket stream. A second reader would
	 * interleave reads with the first, so this should be called once, after the socket is set and
	 * marked connected.
	 */
	public void startProcessing(){
		new Thread(){
			public void run(){
				handleResponseFromDataMan();
			}
		}.start();		
	}
	
}
