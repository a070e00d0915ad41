package com.belremex.server.sim;

/**
 * One response decoded by DataManOrderSender: an order reply or a trade confirmation, or
 * CONNECTION_RESET when the link to the black box is down. Quantity, price and trade id are
 * set for trades only.
 */
public class DataManOrderResponse {

	public enum OrderStatus {
		NEW, REJECTED, PARTIALLY_FILLED, FILLED, REPLACE, CANCELED, CONNECTION_RESET
	}

	private OrderStatus status;
	/** The order remark, i.e. the order id DataManDownStreamConnection generated. */
	private String orderId;
	private String responseOrderNumber;
	private short errorCode;
	private int lastModified;
	private long quantity;
	private double price;
	private String tradeId;

	public OrderStatus getStatus() {
		return status;
	}

	public void setStatus(OrderStatus status) {
		this.status = status;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getResponseOrderNumber() {
		return responseOrderNumber;
	}

	public void setResponseOrderNumber(String responseOrderNumber) {
		this.responseOrderNumber = responseOrderNumber;
	}

	public short getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(short errorCode) {
		this.errorCode = errorCode;
	}

	public int getLastModified() {
		return lastModified;
	}

	public void setLastModified(int lastModified) {
		this.lastModified = lastModified;
	}

	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getTradeId() {
		return tradeId;
	}

	public void setTradeId(String tradeId) {
		this.tradeId = tradeId;
	}
}
