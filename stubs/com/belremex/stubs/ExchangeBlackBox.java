/*
 * Stand-in for the exchange black box (the DataMan gateway) that DataManDownStreamConnection,
 * DataManOrderSender and ExchangeConnector connect to. Listens on 127.0.0.1 only. Each connection
 * gets the 8-byte hello (id at offset 4) and sends a 12-byte ack, then 135-byte order frames:
 * new (2000), modify (2040) and cancel (2070). New single-leg orders rest in a book per token
 * (StubBook) and trade when they cross; two-leg frames are confirmed or refused, not booked.
 * Replies use DataManOrderSender's layout (135 bytes); trades go to both sides as 149-byte
 * confirmations (2222). Orders with a quantity or price of zero or less are refused, and so are
 * modify and cancel requests for orders not in the book; refusals carry error code 1.
 * Start: java -cp <classpath> com.belremex.stubs.ExchangeBlackBox [port, default 3009]
 */
package com.belremex.stubs;

import com.belremex.server.sim.ByteBufferHelper;
import com.belremex.server.sim.DataManTransactionCodes;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExchangeBlackBox implements AutoCloseable {

	private static final short REFUSED = 1;

	private final ServerSocket server;
	private final StubBook book = new StubBook();
	private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
	private int nextId = 1;

	public ExchangeBlackBox(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::accept, "ExchangeBlackBox");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Connections open now. */
	public int getConnectionCount() {
		return clients.size();
	}

	/** Stops listening and drops every connection. */
	public void close() throws IOException {
		server.close();
		for (Socket s : clients) {
			s.close();
		}
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				clients.add(s);
				Thread t = new Thread(() -> serve(s), "ExchangeBlackBox-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket s) {
		Client client = new Client(s);
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			ByteBuffer hello = le(8);
			hello.putShort(0, (short) 8);
			synchronized (this) {
				hello.putInt(4, nextId++);
			}
			client.write(hello);
			in.readFully(new byte[12]);
			while (true) {
				byte[] head = new byte[2];
				in.readFully(head);
				int length = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getShort(0);
				byte[] frame = new byte[length];
				frame[0] = head[0];
				frame[1] = head[1];
				in.readFully(frame, 2, length - 2);
				client.handle(ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN));
			}
		} catch (IOException e) {
			clients.remove(s);
		}
	}

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private class Client implements StubBook.Owner {

		private final Socket socket;

		Client(Socket socket) {
			this.socket = socket;
		}

		synchronized void write(ByteBuffer buf) throws IOException {
			OutputStream out = socket.getOutputStream();
			out.write(buf.array());
			out.flush();
		}

		void handle(ByteBuffer f) throws IOException {
			short code = f.getShort(2);
			int remark = f.getInt(16);
			if (code == DataManTransactionCodes.NEW_ORDER_REQUEST && f.getShort(4) != code) {
				// two-leg layout: legs' quantities at 78 and 102, prices at 82 and 106
				boolean ok = f.getInt(78) > 0 && f.getFloat(82) > 0 && f.getInt(102) > 0 && f.getFloat(106) > 0;
				reply(ok ? DataManTransactionCodes.NEW_ORDER_CONFIRMATION : DataManTransactionCodes.NEW_ORDER_REJECTION,
						remark, 0, ok ? 0 : REFUSED);
			} else if (code == DataManTransactionCodes.NEW_ORDER_REQUEST) {
				double price = f.getFloat(76);
				int qty = f.getInt(84);
				if (qty <= 0 || price <= 0) {
					reply(DataManTransactionCodes.NEW_ORDER_REJECTION, remark, 0, REFUSED);
					return;
				}
				StubBook.Entry e = book.add(String.valueOf(f.getInt(38)), f.get(75) == 'B', price, qty, this,
						String.valueOf(remark));
				reply(DataManTransactionCodes.NEW_ORDER_CONFIRMATION, remark, e.orderNo, 0);
				book.match(e);
			} else if (code == DataManTransactionCodes.ORDER_MODIFICATION_REQUEST) {
				double price = f.getFloat(76);
				int qty = f.getInt(84);
				StubBook.Entry e = qty > 0 && price > 0 ? book.modify(f.getLong(28), price, qty) : null;
				if (e == null) {
					reply(DataManTransactionCodes.ORDER_MODIFICATION_REJECTION, remark, f.getLong(28), REFUSED);
					return;
				}
				reply(DataManTransactionCodes.ORDER_MODIFICATION_CONFIRMATION, remark, e.orderNo, 0);
				book.match(e);
			} else if (code == DataManTransactionCodes.ORDER_CANCELLATION_REQUEST) {
				StubBook.Entry e = book.cancel(f.getLong(28));
				reply(e == null ? DataManTransactionCodes.ORDER_CANCELLATION_REJECTION
						: DataManTransactionCodes.ORDER_CANCELLATION_CONFIRMATION, remark, f.getLong(28),
						e == null ? REFUSED : 0);
			}
		}

		private void reply(short code, int remark, long orderNo, int error) throws IOException {
			ByteBuffer b = le(135);
			b.putShort(0, (short) 135);
			b.putShort(2, code);
			b.putShort(4, code);
			b.putInt(16, remark);
			b.putLong(28, orderNo);
			b.putShort(36, (short) error);
			b.putInt(112, ByteBufferHelper.getExpiryTimeForNSE());
			write(b);
		}

		public void onTrade(StubBook.Entry e, long qty, double price, long tradeNo) {
			ByteBuffer b = le(DataManTransactionCodes.TRADE_CONFIRMATION_LENGTH);
			b.putShort(0, (short) DataManTransactionCodes.TRADE_CONFIRMATION_LENGTH);
			b.putShort(2, DataManTransactionCodes.TRADE_CONFIRMATION_RESPONSE);
			b.putShort(4, DataManTransactionCodes.TRADE_CONFIRMATION_RESPONSE);
			b.putLong(8, e.orderNo);
			b.putInt(60, Integer.parseInt(e.ref));
			b.putInt(64, (int) tradeNo);
			b.putInt(68, (int) qty);
			b.putInt(72, (int) Math.round(price * 100));
			try {
				write(b);
			} catch (IOException ex) {
				// the owner's connection is gone; its trade is not reported
			}
		}
	}

	public static void main(String[] args) throws Exception {
		ExchangeBlackBox box = new ExchangeBlackBox(args.length > 0 ? Integer.parseInt(args[0]) : 3009);
		System.out.println("Exchange black box listening on 127.0.0.1:" + box.getPort());
		Thread.currentThread().join();
	}
}
