/*
 * Stand-in for the FIX counterparty (broker/exchange) that FixDownStreamConnection trades with:
 * a QuickFIX/J FIX 4.4 acceptor (SenderCompID EXCHANGE, TargetCompID OMS) on 127.0.0.1 only. It
 * answers by the exchange black box's rules over the same StubBook: NewOrderSingle gets an
 * ExecutionReport New, or Rejected when it is not a limit order or its quantity or price is zero
 * or less; crossing orders trade at the resting price, each side getting an ExecutionReport Trade;
 * replace and cancel requests get Replaced or Canceled, or an OrderCancelReject when the order
 * is not in the book.
 * Start: java -cp <classpath> com.belremex.stubs.FixCounterparty [port, default 9878]
 */
package com.belremex.stubs;

import java.util.Map;

import quickfix.Application;
import quickfix.DefaultMessageFactory;
import quickfix.FieldNotFound;
import quickfix.MemoryStoreFactory;
import quickfix.Message;
import quickfix.ScreenLogFactory;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SessionNotFound;
import quickfix.SessionSettings;
import quickfix.SocketAcceptor;
import quickfix.field.AvgPx;
import quickfix.field.ClOrdID;
import quickfix.field.CumQty;
import quickfix.field.CxlRejResponseTo;
import quickfix.field.ExecID;
import quickfix.field.ExecType;
import quickfix.field.LastPx;
import quickfix.field.LastQty;
import quickfix.field.LeavesQty;
import quickfix.field.MsgType;
import quickfix.field.OrdStatus;
import quickfix.field.OrdType;
import quickfix.field.OrderID;
import quickfix.field.OrderQty;
import quickfix.field.OrigClOrdID;
import quickfix.field.Price;
import quickfix.field.Side;
import quickfix.field.Symbol;
import quickfix.field.Text;
import quickfix.fix44.ExecutionReport;
import quickfix.fix44.OrderCancelReject;

public class FixCounterparty implements Application, StubBook.Owner, AutoCloseable {

	private final StubBook book = new StubBook();
	private final SocketAcceptor acceptor;
	private volatile SessionID session;
	private long nextExecId = 1;

	public FixCounterparty(int port) throws Exception {
		SessionSettings settings = new SessionSettings();
		SessionID id = new SessionID("FIX.4.4", "EXCHANGE", "OMS");
		for (Map.Entry<String, String> e : Map.of("ConnectionType", "acceptor", "SocketAcceptAddress",
				"127.0.0.1", "SocketAcceptPort", String.valueOf(port), "StartTime", "00:00:00", "EndTime",
				"00:00:00", "HeartBtInt", "30", "ResetOnLogon", "Y").entrySet()) {
			settings.setString(id, e.getKey(), e.getValue());
		}
		acceptor = new SocketAcceptor(this, new MemoryStoreFactory(), settings, new ScreenLogFactory(false, false, false),
				new DefaultMessageFactory());
		acceptor.start();
	}

	public void close() {
		acceptor.stop(true);
	}

	public void fromApp(Message m, SessionID sessionID) throws FieldNotFound {
		session = sessionID;
		String type = m.getHeader().getString(MsgType.FIELD);
		String clOrdId = m.isSetField(ClOrdID.FIELD) ? m.getString(ClOrdID.FIELD) : null;
		if (MsgType.ORDER_SINGLE.equals(type)) {
			char side = m.getChar(Side.FIELD);
			double qty = m.getDouble(OrderQty.FIELD);
			double price = m.isSetField(Price.FIELD) ? m.getDouble(Price.FIELD) : 0;
			if (m.getChar(OrdType.FIELD) != OrdType.LIMIT || qty <= 0 || price <= 0) {
				send(report(clOrdId, "0", side, m.getString(Symbol.FIELD), ExecType.REJECTED, OrdStatus.REJECTED,
						0, 0, qty, "Refused"));
				return;
			}
			StubBook.Entry e = book.add(m.getString(Symbol.FIELD), side == Side.BUY, price, (long) qty, this, clOrdId);
			send(report(e, ExecType.NEW, OrdStatus.NEW));
			book.match(e);
		} else if (MsgType.ORDER_CANCEL_REPLACE_REQUEST.equals(type)) {
			StubBook.Entry e = book.find(m.getString(OrigClOrdID.FIELD));
			long qty = e == null ? 0 : (long) m.getDouble(OrderQty.FIELD) - e.filled;
			double price = m.getDouble(Price.FIELD);
			if (e == null || qty <= 0 || price <= 0) {
				reject(m, CxlRejResponseTo.ORDER_CANCEL_REPLACE_REQUEST);
				return;
			}
			book.modify(e.orderNo, price, qty);
			e.ref = clOrdId;
			send(report(e, ExecType.REPLACED, OrdStatus.REPLACED));
			book.match(e);
		} else if (MsgType.ORDER_CANCEL_REQUEST.equals(type)) {
			StubBook.Entry e = book.find(m.getString(OrigClOrdID.FIELD));
			if (e == null) {
				reject(m, CxlRejResponseTo.ORDER_CANCEL_REQUEST);
				return;
			}
			book.cancel(e.orderNo);
			e.ref = clOrdId;
			send(report(e, ExecType.CANCELED, OrdStatus.CANCELED));
		}
	}

	public void onTrade(StubBook.Entry e, long qty, double price, long tradeNo) {
		ExecutionReport r = report(e, ExecType.TRADE, e.qty == 0 ? OrdStatus.FILLED : OrdStatus.PARTIALLY_FILLED);
		r.set(new LastQty(qty));
		r.set(new LastPx(price));
		send(r);
	}

	private ExecutionReport report(StubBook.Entry e, char execType, char ordStatus) {
		ExecutionReport r = report(e.ref, String.valueOf(e.orderNo), e.buy ? Side.BUY : Side.SELL, e.key, execType,
				ordStatus, e.qty, e.filled, e.qty + e.filled, null);
		r.set(new Price(e.price));
		return r;
	}

	private synchronized ExecutionReport report(String clOrdId, String orderId, char side, String symbol,
			char execType, char ordStatus, double leaves, double cum, double qty, String text) {
		// AvgPx is always sent as 0, even on reports after fills, whereas FIX 4.4 uses AvgPx to
		// carry the average price of the fills on the order so far; a client that reads it gets 0
		// here, and only LastPx on each trade report carries a fill price.
		ExecutionReport r = new ExecutionReport(new OrderID(orderId), new ExecID(String.valueOf(nextExecId++)),
				new ExecType(execType), new OrdStatus(ordStatus), new Side(side), new LeavesQty(leaves),
				new CumQty(cum), new AvgPx(0));
		r.set(new ClOrdID(clOrdId));
		r.set(new Symbol(symbol));
		r.set(new OrderQty(qty));
		if (text != null) {
			r.set(new Text(text));
		}
		return r;
	}

	private void reject(Message m, int responseTo) throws FieldNotFound {
		OrderCancelReject r = new OrderCancelReject(new OrderID("NONE"), new ClOrdID(m.getString(ClOrdID.FIELD)),
				new OrigClOrdID(m.getString(OrigClOrdID.FIELD)), new OrdStatus(OrdStatus.REJECTED),
				new CxlRejResponseTo((char) ('0' + responseTo)));
		r.set(new Text("Unknown order"));
		send(r);
	}

	private void send(Message m) {
		try {
			Session.sendToTarget(m, session);
		} catch (SessionNotFound e) {
			// the client has gone
		}
	}

	public void onCreate(SessionID sessionID) {
	}

	public void onLogon(SessionID sessionID) {
		session = sessionID;
	}

	public void onLogout(SessionID sessionID) {
	}

	public void toAdmin(Message message, SessionID sessionID) {
	}

	public void fromAdmin(Message message, SessionID sessionID) {
	}

	public void toApp(Message message, SessionID sessionID) {
	}

	public static void main(String[] args) throws Exception {
		new FixCounterparty(args.length > 0 ? Integer.parseInt(args[0]) : 9878);
		System.out.println("FIX counterparty listening on 127.0.0.1:" + (args.length > 0 ? args[0] : "9878"));
		Thread.currentThread().join();
	}
}
