/*
 * Keeps four maps in step for each order's life. newOrder enters the order in orders, byFixId and
 * currentFixId. amendOrder and cancelOrder park it in pending under the new ClOrdID. The first
 * report for that ID moves it into byFixId and currentFixId. forget drops it once filled,
 * cancelled or rejected. setListener must be called before any order flows, because find and
 * fromApp report through the listener. The sender it returns is the only way orders come in.
 * QuickFIX/J session callbacks arrive here through onLogon, onLogout and fromApp.
 */
package com.belremex.server.downstream.fix;

import com.belremex.common.business.ChildOrder;
import com.belremex.common.business.Execution;
import com.belremex.common.business.OrderField;
import com.belremex.common.downstream.DownStreamException;
import com.belremex.common.downstream.IDownStreamListener;
import com.belremex.common.downstream.IDownStreamSender;
import com.belremex.common.type.ExecType;
import com.belremex.common.type.OrdStatus;
import com.belremex.common.type.OrderType;
import com.belremex.common.util.IdGenerator;
import com.belremex.server.fix.IFixDownStreamConnection;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quickfix.FieldNotFound;
import quickfix.Message;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SessionNotFound;
import quickfix.field.ClOrdID;
import quickfix.field.CumQty;
import quickfix.field.ExecID;
import quickfix.field.LastPx;
import quickfix.field.LastQty;
import quickfix.field.MsgType;
import quickfix.field.OrdType;
import quickfix.field.OrderID;
import quickfix.field.OrderQty;
import quickfix.field.OrigClOrdID;
import quickfix.field.Price;
import quickfix.field.Side;
import quickfix.field.Symbol;
import quickfix.field.Text;
import quickfix.field.TransactTime;
import quickfix.fix44.NewOrderSingle;
import quickfix.fix44.OrderCancelReplaceRequest;
import quickfix.fix44.OrderCancelRequest;

/**
 * Sends child orders on a FIX 4.4 session (NewOrderSingle, OrderCancelReplaceRequest,
 * OrderCancelRequest) and turns ExecutionReports and OrderCancelRejects into order updates.
 * The order's clOrderId is the ClOrdID of its NewOrderSingle; each amend or cancel request gets a
 * new ClOrdID, and the order goes by it at the counterparty once the request is accepted.
 */
public class FixDownStreamConnection implements IFixDownStreamConnection {

	private static final Logger log = LoggerFactory.getLogger(FixDownStreamConnection.class);

	/**
	 * Volatile because it is set once by setSessionID and read on QuickFIX/J threads.
	 */
	private volatile SessionID sessionID;

	private IDownStreamListener listener;

	/**
	 * Written by onLogon and onLogout on session threads, and read by both getState methods.
	 */
	private volatile boolean loggedOn = false;

	/** Live orders by clOrderId. */
	private Map<String, ChildOrder> orders = Collections.synchronizedMap(new HashMap<String, ChildOrder>());

	/** Live orders by every accepted ClOrdID, and each order's current one by clOrderId. */
	private Map<String, ChildOrder> byFixId = Collections.synchronizedMap(new HashMap<String, ChildOrder>());
	/**
	 * Example: order C1 amended with request C2, once the amend is accepted, has currentFixId C1
	 * to C2 and byFixId entries for both C1 and C2. The next amend or cancel then uses C2 as its
	 * OrigClOrdID.
	 */
	private Map<String, String> currentFixId = Collections.synchronizedMap(new HashMap<String, String>());

	/** Orders with an amend or cancel in flight, by the request's ClOrdID. */
	private Map<String, ChildOrder> pending = Collections.synchronizedMap(new HashMap<String, ChildOrder>());

	public void setSessionID(SessionID sessionID) {
		this.sessionID = sessionID;
	}

	public void init() throws Exception {
		// lookupSession gives null when no session with this id exists yet, so init must follow
		// the connector's session creation.
		Session session = Session.lookupSession(sessionID);
		if (session == null) {
			throw new DownStreamException("No FIX session " + sessionID);
		}
		// logon only asks the session to log on; the result is reported later through onLogon.
		session.logon();
	}

	public void uninit() {
		Session session = Session.lookupSession(sessionID);
		if (session != null) {
			session.logout();
		}
	}

	/** The session's SenderCompID. */
	public String getId() {
		// An empty string before setSessionID.
		return sessionID == null ? "" : sessionID.getSenderCompID();
	}

	public boolean getState() {
		return loggedOn;
	}

	public IDownStreamSender setListener(IDownStreamListener listener) throws DownStreamException {
		this.listener = listener;
		// A listener attached after logon would otherwise never learn the session is up, because
		// onLogon has already fired.
		if (listener != null && loggedOn) {
			listener.onState(true);
		}
		// Returns the same sender object on every call.
		return sender;
	}

	private IDownStreamSender sender = new IDownStreamSender() {

		public void newOrder(ChildOrder order) throws DownStreamException {
			// The new ClOrdID becomes the order's clOrderId and its key in all three maps.
			String clOrdId = IdGenerator.getInstance().getNextID();
			order.setClOrderId(clOrdId);
			// Stays PENDING_NEW until a NEW execution report arrives.
			order.setOrdStatus(OrdStatus.PENDING_NEW);
			// Registered before sending so that a report arriving right after the send finds the
			// order.
			orders.put(clOrdId, order);
			byFixId.put(clOrdId, order);
			currentFixId.put(clOrdId, clOrdId);
			try {
				NewOrderSingle message = new NewOrderSingle(new ClOrdID(clOrdId),
						new Side(FixUtils.toFixOrderSide(order.getSide())),
						new TransactTime(LocalDateTime.now()),
						new OrdType(FixUtils.toFixOrderType(order.getOrderType())));
				message.set(new Symbol(order.getSymbol()));
				message.set(new OrderQty(order.getQuantity()));
				// Market orders carry no Price.
				if (order.getOrderType() != OrderType.Market) {
					message.set(new Price(order.getPrice()));
				}
				send(message);
			} catch (FixConvertException e) {
				// A conversion failure undoes the registration before reporting the error.
				forget(order);
				throw new DownStreamException(e.getMessage());
			}
		}

		public void amendOrder(ChildOrder order, Map<String, Object> fields) throws DownStreamException {
			ChildOrder uOrder = find(order);
			if (uOrder == null) {
				return;
			}
			// Values must be Doubles under the OrderField keys. A missing field falls back to the
			// order's current value. Example: with only QUANTITY 500 given, OrderQty is 500 and
			// Price is the order's own price.
			Double qty = (Double) fields.get(OrderField.QUANTITY.value());
			Double price = (Double) fields.get(OrderField.PRICE.value());
			String clOrdId = IdGenerator.getInstance().getNextID();
			try {
				// OrigClOrdID is the order's current ClOrdID, not its first one, so a second amend
				// refers to the first amend once that was accepted.
				OrderCancelReplaceRequest message = new OrderCancelReplaceRequest(
						new OrigClOrdID(currentFixId.get(uOrder.getClOrderId())), new ClOrdID(clOrdId),
						new Side(FixUtils.toFixOrderSide(uOrder.getSide())),
						new TransactTime(LocalDateTime.now()),
						new OrdType(FixUtils.toFixOrderType(uOrder.getOrderType())));
				message.set(new Symbol(uOrder.getSymbol()));
				message.set(new OrderQty(qty != null ? qty : uOrder.getQuantity()));
				message.set(new Price(price != null ? price : uOrder.getPrice()));
				// Parked before sending for the same reason as in newOrder. The order's own
				// quantity and price only change on the REPLACED report.
				pending.put(clOrdId, uOrder);
				send(message);
			} catch (FixConvertException e) {
				throw new DownStreamException(e.getMessage());
			}
		}

		public void cancelOrder(ChildOrder order) throws DownStreamException {
			ChildOrder uOrder = find(order);
			if (uOrder == null) {
				return;
			}
			String clOrdId = IdGenerator.getInstance().getNextID();
			try {
				OrderCancelRequest message = new OrderCancelRequest(
						new OrigClOrdID(currentFixId.get(uOrder.getClOrderId())), new ClOrdID(clOrdId),
						new Side(FixUtils.toFixOrderSide(uOrder.getSide())),
						new TransactTime(LocalDateTime.now()));
				message.set(new Symbol(uOrder.getSymbol()));
				// The cancel carries the order's full current quantity.
				message.set(new OrderQty(uOrder.getQuantity()));
				pending.put(clOrdId, uOrder);
				send(message);
			} catch (FixConvertException e) {
				throw new DownStreamException(e.getMessage());
			}
		}

		public boolean getState() {
			return loggedOn;
		}
	};

	/** The live order of the request, or null after reporting it rejected as unknown. */
	private ChildOrder find(ChildOrder order) {
		// The lookup uses clOrderId, so the caller's order must carry the ID that newOrder set. On
		// a miss the caller's object, not a stored one, is marked REJECTED and reported.
		ChildOrder uOrder = orders.get(order.getClOrderId());
		if (uOrder == null) {
			log.error("Can't find child order " + order.getClOrderId() + " in FIX downstream connection");
			order.setOrdStatus(OrdStatus.REJECTED);
			listener.onOrder(ExecType.REJECTED, order, null, "Can't find child order in downstream connection");
		}
		return uOrder;
	}

	private void forget(ChildOrder order) {
		orders.remove(order.getClOrderId());
		currentFixId.remove(order.getClOrderId());
		synchronized (byFixId) {
			// Drops every ClOrdID that points to this exact object, the original and any accepted
			// amend or cancel IDs. Iterating a synchronizedMap view requires holding its lock.
			byFixId.values().removeIf(o -> o == order);
		}
	}

	private void send(Message message) throws DownStreamException {
		try {
			// sendToTarget hands the message to the session; SessionNotFound means no session with
			// this id exists.
			Session.sendToTarget(message, sessionID);
		} catch (SessionNotFound e) {
			throw new DownStreamException(e.getMessage());
		}
	}

	public void onCreate(SessionID sessionID) {
	}

	public void onLogon(SessionID sessionID) {
		log.info("FIX session logged on: " + sessionID);
		loggedOn = true;
		if (listener != null) {
			listener.onState(true);
		}
	}

	public void onLogout(SessionID sessionID) {
		log.info("FIX session logged out: " + sessionID);
		loggedOn = false;
		if (listener != null) {
			listener.onState(false);
		}
	}

	public void toAdmin(Message message, SessionID sessionID) {
	}

	public void fromAdmin(Message message, SessionID sessionID) {
	}

	public void toApp(Message message, SessionID sessionID) {
	}

	public void fromApp(Message message, SessionID sessionID) throws FieldNotFound {
		String msgType = message.getHeader().getString(MsgType.FIELD);
		// All other application messages are ignored.
		if (!MsgType.ORDER_CANCEL_REJECT.equals(msgType) && !MsgType.EXECUTION_REPORT.equals(msgType)) {
			return;
		}
		String clOrdId = message.getString(ClOrdID.FIELD);
		// Text is optional and stays null when absent.
		String text = message.isSetField(Text.FIELD) ? message.getString(Text.FIELD) : null;
		if (MsgType.ORDER_CANCEL_REJECT.equals(msgType)) {
			// Only a request still in pending is reported. The order keeps its previous ClOrdID in
			// orders and byFixId, so later reports for it are still handled.
			ChildOrder uOrder = pending.remove(clOrdId);
			if (uOrder != null) {
				uOrder.setOrdStatus(OrdStatus.REJECTED);
				listener.onOrder(ExecType.REJECTED, uOrder, null, text);
			}
			return;
		}
		char execType = message.getChar(quickfix.field.ExecType.FIELD);
		// A report on a pending ClOrdID means the counterparty accepted that request. Any other
		// ClOrdID is looked up among the IDs already accepted.
		ChildOrder uOrder = pending.remove(clOrdId);
		if (uOrder != null) {
			// an amend or cancel accepted: the order now goes by the request's ClOrdID
			byFixId.put(clOrdId, uOrder);
			currentFixId.put(uOrder.getClOrderId(), clOrdId);
		} else {
			uOrder = byFixId.get(clOrdId);
		}
		if (uOrder == null) {
			// Unknown ClOrdIDs, including those of orders already forgotten, are logged and
			// skipped.
			log.info("Not processing execution report for " + clOrdId);
			return;
		}
		// OrderID is required here; a report without it throws FieldNotFound back to QuickFIX/J
		// before any status change.
		uOrder.setExchangeId(message.getString(OrderID.FIELD));
		uOrder.touch();
		switch (execType) {
		case quickfix.field.ExecType.NEW:
			uOrder.setOrdStatus(OrdStatus.NEW);
			listener.onOrder(ExecType.NEW, uOrder, null, null);
			break;
		case quickfix.field.ExecType.TRADE:
			double lastQty = message.getDouble(LastQty.FIELD);
			// CumQty comes from the report rather than being summed locally, so the remaining
			// quantity follows the counterparty's total. If setRemainingQty leaves zero or less,
			// the fill is final.
			uOrder.setCumQty(message.getDouble(CumQty.FIELD));
			uOrder.setRemainingQty();
			ExecType type = ExecType.PARTIALLY_FILLED;
			uOrder.setOrdStatus(OrdStatus.PARTIALLY_FILLED);
			if (uOrder.getRemainingQty() <= 0) {
				type = ExecType.FILLED;
				uOrder.setOrdStatus(OrdStatus.FILLED);
				// Forgotten before the listener hears of the fill, so a cancel issued from the
				// listener finds nothing.
				forget(uOrder);
			}
			// The execution carries this fill's LastQty and LastPx, not the cumulative quantity.
			Execution execution = new Execution(uOrder.getSymbol(), uOrder.getSide(), lastQty,
					message.getDouble(LastPx.FIELD), uOrder.getId(), uOrder.getParentOrderId(),
					uOrder.getStrategyId(), message.getString(ExecID.FIELD));
			listener.onOrder(type, uOrder, execution, null);
			break;
		case quickfix.field.ExecType.REPLACED:
			// The report's OrderQty and Price overwrite the order's values. A replace report
			// without Price throws FieldNotFound.
			uOrder.setQuantity(message.getDouble(OrderQty.FIELD));
			uOrder.setPrice(message.getDouble(Price.FIELD));
			uOrder.setRemainingQty();
			uOrder.setOrdStatus(OrdStatus.REPLACED);
			listener.onOrder(ExecType.REPLACE, uOrder, null, null);
			break;
		case quickfix.field.ExecType.CANCELED:
			uOrder.setOrdStatus(OrdStatus.CANCELED);
			// The order is forgotten before the listener is told, as with fills.
			forget(uOrder);
			listener.onOrder(ExecType.CANCELED, uOrder, null, null);
			break;
		case quickfix.field.ExecType.REJECTED:
			uOrder.setOrdStatus(OrdStatus.REJECTED);
			forget(uOrder);
			listener.onOrder(ExecType.REJECTED, uOrder, null, text);
			break;
		default:
			// Other ExecTypes are only logged; the exchange id and touch above have already been
			// applied.
			log.info("Unhandled ExecType " + execType);
		}
	}
}
