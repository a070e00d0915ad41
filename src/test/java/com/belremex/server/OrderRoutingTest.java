/*
 * End-to-end tests of order routing against one shared TestServer, whose
 * DataManDownStreamConnection is pointed at an ExchangeBlackBox stub, with a second
 * DownStreamManager in its own Spring context sending requests over the bus to the OMS. Replies
 * come back as UpdateChildOrderEvent on the shared TestClient, and expect takes them in arrival
 * order, so each test asserts its updates in the order the exchange produces them. The static
 * fields are shared by all tests, and box is replaced when the retry test restarts it. Other tests
 * play a black box on a raw socket to check framing, drive the server's own order manager, and
 * exercise the login window and the NSE OMS server.
 */
package com.belremex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belremex.adaptor.nse.oms.ExchangeConnector;
import com.belremex.adaptor.nse.oms.NseOMSServer;
import com.belremex.common.business.ChildOrder;
import com.belremex.common.business.Execution;
import com.belremex.common.business.MLChildOrder;
import com.belremex.common.business.OrderField;
import com.belremex.common.downstream.DownStreamException;
import com.belremex.common.downstream.DownStreamManager;
import com.belremex.common.downstream.IDownStreamListener;
import com.belremex.common.downstream.IDownStreamSender;
import com.belremex.common.event.AsyncEvent;
import com.belremex.common.event.IAsyncEventListener;
import com.belremex.common.event.IRemoteEventManager;
import com.belremex.common.event.order.EnterParentOrderReplyEvent;
import com.belremex.common.event.order.UpdateChildOrderEvent;
import com.belremex.common.event.system.NodeInfoEvent;
import com.belremex.common.type.ExecType;
import com.belremex.common.type.OrderSide;
import com.belremex.common.util.IdGenerator;
import com.belremex.event.ActiveMQEventManager;
import com.belremex.server.persistence.PersistenceManager;
import com.belremex.server.sim.ActiveMQDownStreamConnection;
import com.belremex.server.sim.ActiveMQDownStreamSender;
import com.belremex.server.sim.DataManDownStreamConnection;
import com.belremex.strategy.utils.StrategyUtil;
import com.belremex.stubs.ExchangeBlackBox;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Orders through the OMS to the exchange black box, from a client process and from the server itself.
 * The window's Logout/Login runs last: each Login after a Logout leaves the previous connection's
 * reader behind, and those would all reconnect when the black box is restarted.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OrderRoutingTest {

	/**
	 * FUT must exist in reference data, so start loads the contract file when it is missing; FUT2
	 * is only used as the second leg of two-leg orders.
	 */
	static final String FUT = "NIFTY-35001", FUT2 = "NIFTY-35002";
	static TestServer server;
	static TestClient client;
	/**
	 * Reassigned by aLostBlackBoxConnectionIsRetried, so later tests must read the field again
	 * rather than keep an earlier reference.
	 */
	static ExchangeBlackBox box;
	static DownStreamManager clientSide;

	@BeforeAll
	static void start() throws Exception {
		server = TestServer.get();
		client = server.client();
		DBReferenceDataManager refData = server.bean(DBReferenceDataManager.class);
		// The contract file is loaded only when FUT is absent, and uninit then init runs the
		// manager's setup again after the load.
		if (refData.getRefData(FUT) == null) {
			refData.loadContractsFromFile("conf/refdata/contract.txt");
			refData.uninit();
			refData.init();
		}
		// Port 0 is passed to the stub and its real port is read back; the server's connection is
		// pointed there and the test waits up to about ten seconds for it to connect.
		box = new ExchangeBlackBox(0);
		server.bean(DataManDownStreamConnection.class).setPort(box.getPort());
		waitFor(() -> box.getConnectionCount() > 0);

		// Requests from clientSide travel over the TestClient's bus to the OMS, unlike the
		// server's own DownStreamManager, which talks to the box directly.
		clientSide = otherProcess(client);
		clientSide.login();
		// the node info the server published when it started, for this late client
		client.sendEvent(new NodeInfoEvent(server.inbox(), null, false, true, server.inbox(), server.inbox()));
	}

	/** Another process on the bus: its DownStreamManager sends through ActiveMQDownStreamConnection. */
	static DownStreamManager otherProcess(IRemoteEventManager bus) {
		// A fresh context whose only bus is the given event manager, registered as the
		// "eventManager" singleton; the suppliers return the instances built here, so the
		// manager's one connection uses this same sender.
		AnnotationConfigApplicationContext other = new AnnotationConfigApplicationContext();
		other.getBeanFactory().registerSingleton("eventManager", bus);
		ActiveMQDownStreamSender sender = new ActiveMQDownStreamSender();
		sender.setOmsServiceName("OMS");
		other.registerBean(ActiveMQDownStreamSender.class, () -> sender);
		ActiveMQDownStreamConnection connection = new ActiveMQDownStreamConnection();
		connection.setSender(sender);
		other.registerBean(DownStreamManager.class, () -> {
			DownStreamManager manager = new DownStreamManager();
			manager.setConnections(List.of(connection));
			return manager;
		});
		// Only after refresh are the registered beans created, so getBean must follow it.
		other.refresh();
		return other.getBean(DownStreamManager.class);
	}

	@BeforeEach
	void login() throws Exception {
		// Logs the server back in when any downstream connection is not ready, as after a lost box
		// or the window test, then drains leftover child updates with zero-wait awaits so expect
		// sees only this test's updates.
		if (!server.bean(DownStreamManager.class).allReady())
			server.bean(OmsProvider.class).login();
		while (client.await(UpdateChildOrderEvent.class, 0) != null)
			;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 200 times at 50 ms, about ten seconds, then checks once more, so a condition
		// still false fails the test.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			TimeUnit.MILLISECONDS.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	static ChildOrder order(String id, OrderSide side, double qty, double price) {
		// The parent id is "P" followed by the child id, and every order is on FUT.
		return new ChildOrder(id, "P" + id, "S1", FUT, side, qty, price);
	}

	static UpdateChildOrderEvent expect(ExecType type) throws Exception {
		// await removes the oldest unclaimed update of this type, so successive calls walk through
		// updates in the order they arrived.
		UpdateChildOrderEvent update = client.await(UpdateChildOrderEvent.class, 10000);
		assertNotNull(update, type.toString());
		assertEquals(type, update.getExecType(), update.getMessage());
		return update;
	}

	@Test
	void clientOrdersAreConfirmedAmendedTradedCancelledAndRejected() throws Exception {
		// Buy 100 at 24000.5 is confirmed, then amended to 150 at 24001; the replacement keeps the
		// client order id.
		clientSide.processNewOrderEventRequest(order("B1", OrderSide.Buy, 100, 24000.5));
		ChildOrder buy = expect(ExecType.NEW).getOrder();
		clientSide.processAmendOrderEventRequest(buy, Map.of(OrderField.QUANTITY.value(), 150.0, OrderField.PRICE.value(), 24001.0));
		ChildOrder replaced = expect(ExecType.REPLACE).getOrder();
		assertEquals(buy.getClOrderId(), replaced.getClOrderId());
		assertEquals(150, replaced.getQuantity());
		assertEquals(24001.0, replaced.getPrice());

		// Sell 60 at 23990 crosses the resting buy: S1 is confirmed, B1 is partly filled for 60 at
		// its own 24001, then S1 is filled at 24001.
		clientSide.processNewOrderEventRequest(order("S1", OrderSide.Sell, 60, 23990));
		expect(ExecType.NEW);
		UpdateChildOrderEvent partial = expect(ExecType.PARTIALLY_FILLED);
		assertEquals("B1", partial.getOrder().getId());
		assertEquals(60, partial.getExecution().getQuantity());
		assertEquals(24001.0, partial.getExecution().getPrice(), "at the resting order's price");
		UpdateChildOrderEvent filled = expect(ExecType.FILLED);
		assertEquals("S1", filled.getOrder().getId());
		assertEquals(24001.0, filled.getExecution().getPrice());

		// B1 has 150 - 60 = 90 left, so selling 100 fills B1 and leaves S2 partly filled with 10
		// resting, which is then cancelled.
		clientSide.processNewOrderEventRequest(order("S2", OrderSide.Sell, 100, 23990));
		ChildOrder rest = expect(ExecType.NEW).getOrder();
		assertEquals("B1", expect(ExecType.FILLED).getOrder().getId(), "the whole amended quantity");
		expect(ExecType.PARTIALLY_FILLED);
		clientSide.processCancelOrderEventRequest(rest);
		expect(ExecType.CANCELED);
		// B1 is already filled, so its cancel is rejected with this message; a zero-quantity order
		// is rejected too.
		clientSide.processCancelOrderEventRequest(buy);
		assertEquals("Can't find child order in downstream connection", expect(ExecType.REJECTED).getMessage());
		clientSide.processNewOrderEventRequest(order("Z1", OrderSide.Buy, 0, 24000));
		expect(ExecType.REJECTED);
	}

	@Test
	void requestsThatCannotBeSentOverTheBusFailForTheCaller() throws Exception {
		// A separate bus on the test broker; once uninit closes it after login, each request fails
		// with DownStreamException for the caller instead of being lost.
		ActiveMQEventManager bus = new ActiveMQEventManager();
		bus.setBrokerUrl(System.getProperty("oms.broker.url"));
		bus.init("test.down.channel", "test.down.inbox");
		DownStreamManager other = otherProcess(bus);
		other.login();
		bus.uninit();
		ChildOrder order = order("U1", OrderSide.Buy, 75, 23000);
		assertThrows(DownStreamException.class, () -> other.processNewOrderEventRequest(order));
		assertThrows(DownStreamException.class, () -> other.processAmendOrderEventRequest(order, Map.of(OrderField.PRICE.value(), 23001.0)));
		assertThrows(DownStreamException.class, () -> other.processCancelOrderEventRequest(order));
	}

	/** A black box played here: its replies come in two packets, and the frames sent to it are read. */
	@Test
	void splitRepliesAreReadWholeAndFramesCarryLastModifiedAndStockOptionStrike() throws Exception {
		// A one-contract file whose strike and option type must reappear in the order frame for
		// RELIANCE-45001.
		Path file = Files.createTempFile("optstk", ".txt");
		Files.writeString(file, "45001|OPTSTK|RELIANCE|1498318200|140000|CE|250|5|5|500000|1.00|1.00|1.00|1.00\n");
		DBReferenceDataManager refData = server.bean(DBReferenceDataManager.class);
		refData.loadContractsFromFile(file.toString());
		refData.uninit();
		refData.init();
		// A link of its own, not the server's, pointed at a socket this test accepts on.
		DataManDownStreamConnection link = new DataManDownStreamConnection();
		link.setSocketIP("127.0.0.1");
		link.setContainerId(1);
		link.setRefDataManager(refData);
		link.setBbRetryConnectInterval(-1);
		LinkedBlockingQueue<ExecType> updates = new LinkedBlockingQueue<ExecType>();
		LinkedBlockingQueue<Execution> fills = new LinkedBlockingQueue<Execution>();
		try (ServerSocket blackBox = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			link.setPort(blackBox.getLocalPort());
			// init runs on another thread because this thread has to accept the connection and
			// answer before init can finish; init.get then waits up to ten seconds for it.
			FutureTask<Void> init = new FutureTask<Void>(() -> { link.init(); return null; });
			new Thread(init).start();
			try (Socket peer = blackBox.accept()) {
				DataInputStream in = new DataInputStream(peer.getInputStream());
				OutputStream out = peer.getOutputStream();
				// Sends an 8-byte frame of code 0 with 7 at offset 4, then reads the 12-byte frame
				// the link sends in return.
				out.write(frame(8, 0).putInt(4, 7).array());
				in.readFully(new byte[12]);
				init.get(10, TimeUnit.SECONDS);
				// setListener hands back the sender; every update queues its ExecType, and any
				// execution is queued as well.
				IDownStreamSender sender = link.setListener(new IDownStreamListener() {
					public void onOrder(ExecType type, ChildOrder order, Execution execution, String message) {
						if (execution != null)
							fills.add(execution);
						updates.add(type);
					}

					public void onState(boolean ready) {
					}
				});
				ChildOrder buy = order("D1", OrderSide.Buy, 100, 24000);
				sender.newOrder(buy);
				// The int at offset 16 of the new-order frame is echoed into the 135-byte reply,
				// which arrives as 12 then 123 bytes; NEW arrives only if the link joins the two
				// packets.
				int remark = read(in).getInt(16);
				split(out, frame(135, 2073).putInt(16, remark).putLong(28, 5).putInt(112, 17), 12);
				assertEquals(ExecType.NEW, updates.poll(10, TimeUnit.SECONDS));
				// The amend frame must carry 17 at offset 112, copied from the confirmation.
				sender.amendOrder(buy, Map.of(OrderField.PRICE.value(), 24001.0));
				assertEquals(17, read(in).getInt(112), "the last modified of the confirmation");
				// A 149-byte frame carrying the same remark at 60 and 40 at 68, split after 40
				// bytes, must give a partial fill of 40.
				split(out, frame(149, 2222).putLong(8, 5).putInt(60, remark).putInt(64, 1).putInt(68, 40).putInt(72, 2400000), 40);
				assertEquals(ExecType.PARTIALLY_FILLED, updates.poll(10, TimeUnit.SECONDS));
				assertEquals(40, fills.poll().getQuantity());

				// The option contract from the temp file; its frame carries 140000 at offset 56
				// and "CE" at 60.
				sender.newOrder(new ChildOrder("D2", "PD2", "S1", "RELIANCE-45001", OrderSide.Buy, 250, 12.5));
				ByteBuffer option = read(in);
				assertEquals(140000, option.getInt(56));
				assertEquals("CE", new String(option.array(), 60, 2));

				// After uninit the sender throws DownStreamException on cancel.
				link.uninit();
				assertThrows(DownStreamException.class, () -> sender.cancelOrder(buy));
			}
		}
	}

	static ByteBuffer frame(int length, int code) {
		// Little-endian and zeroed beyond the header, so frame(8, 0) gives 8 bytes beginning with
		// the short 8 and then the short 0.
		return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN).putShort(0, (short) length).putShort(2, (short) code);
	}

	/** An order frame sent to the black box. */
	static ByteBuffer read(DataInputStream in) throws Exception {
		// Each order frame sent is read as exactly 135 bytes, and readFully blocks until all of
		// them arrive.
		byte[] frame = new byte[135];
		in.readFully(frame);
		return ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** The frame in two packets, the first of the given length. */
	static void split(OutputStream out, ByteBuffer frame, int first) throws Exception {
		// The flush and the 200 ms pause make the first part arrive on its own; with 135 bytes and
		// first 12, the parts are 12 and 123 bytes.
		out.write(frame.array(), 0, first);
		out.flush();
		TimeUnit.MILLISECONDS.sleep(200);
		out.write(frame.array(), first, frame.capacity() - first);
	}

	@Test
	void twoLegOrdersGoOutInTheTwoLegFrameAndAreAnswered() throws Exception {
		// A two-leg order is confirmed under the multi-leg id M1, not under a leg id.
		clientSide.processNewOrderEventRequest(new MLChildOrder("M1", "PM1", "S1", List.of(
				order("L1", OrderSide.Buy, 75, 24000), new ChildOrder("L2", "PM1", "S1", FUT2, OrderSide.Sell, 75, 24100))));
		assertEquals("M1", expect(ExecType.NEW).getOrder().getId());
		// A zero-quantity leg makes the whole order M2 rejected.
		clientSide.processNewOrderEventRequest(new MLChildOrder("M2", "PM2", "S1", List.of(
				order("L3", OrderSide.Buy, 75, 24000), new ChildOrder("L4", "PM2", "S1", FUT2, OrderSide.Sell, 0, 24100))));
		assertEquals("M2", expect(ExecType.REJECTED).getOrder().getId());
	}

	@Test
	void aLostBlackBoxConnectionIsRetried() throws Exception {
		// The server's connection keeps its port, so the new box must bind the same one; binding
		// is retried up to 100 times at 50 ms while the old socket closes.
		int port = box.getPort();
		box.close();
		for (int i = 0;; i++) {
			try {
				box = new ExchangeBlackBox(port);
				break;
			} catch (BindException stillClosing) {
				if (i == 100)
					throw stillClosing;
				TimeUnit.MILLISECONDS.sleep(50);
			}
		}
		// Once the server has reconnected, a new order is confirmed again.
		waitFor(() -> box.getConnectionCount() > 0);
		clientSide.processNewOrderEventRequest(order("R1", OrderSide.Buy, 75, 23000));
		expect(ExecType.NEW);
	}

	@Test
	void serverOrdersGoThroughOrderManager() throws Exception {
		// The server's own event manager, so these orders go through OrderManager; the finally
		// block unsubscribes both listeners so later tests do not keep feeding the queues.
		IRemoteEventManager events = server.bean(IRemoteEventManager.class);
		LinkedBlockingQueue<AsyncEvent> replies = new LinkedBlockingQueue<AsyncEvent>(), updates = new LinkedBlockingQueue<AsyncEvent>();
		IAsyncEventListener onReply = replies::add, onUpdate = updates::add;
		events.subscribe(EnterParentOrderReplyEvent.class, onReply);
		events.subscribe(UpdateChildOrderEvent.class, onUpdate);
		try {
			// The reply carries the transaction id T1 and the parent order, whose child must be
			// active under this system's id before it is confirmed.
			StrategyUtil.enterSingleOrder(events, FUT, "Sell", "75", "24500", "T1");
			EnterParentOrderReplyEvent reply = (EnterParentOrderReplyEvent) replies.poll(10, TimeUnit.SECONDS);
			assertEquals("T1", reply.getTxId());
			String parent = reply.getOrder().getId();
			Map<String, ChildOrder> active = server.bean(OrderManager.class).getActiveChildOrders()
					.get(IdGenerator.getInstance().getSystemId());
			assertTrue(active.values().stream().anyMatch(o -> o.getParentOrderId().equals(parent)));
			next(updates, ExecType.NEW, parent);

			// its own crossing buy fills both, leaving the server's position flat
			StrategyUtil.enterSingleOrder(events, FUT, "Buy", "75", "24500", "T3");
			// Both sides fill, so no child stays active and persistence holds exactly one
			// execution per parent.
			String parent3 = ((EnterParentOrderReplyEvent) replies.poll(10, TimeUnit.SECONDS)).getOrder().getId();
			waitFor(() -> active.isEmpty());
			waitFor(() -> server.bean(PersistenceManager.class).recoverExecutions().stream()
					.filter(e -> parent.equals(e.getParentOrderId()) || parent3.equals(e.getParentOrderId())).count() == 2);

			// A buy at 20000 does not cross anything, so it rests until its parent is cancelled.
			StrategyUtil.enterSingleOrder(events, FUT, "Buy", "75", "20000", "T2");
			String parent2 = ((EnterParentOrderReplyEvent) replies.poll(10, TimeUnit.SECONDS)).getOrder().getId();
			next(updates, ExecType.NEW, parent2);
			StrategyUtil.cancelParentOrder(events, parent2);
			next(updates, ExecType.CANCELED, parent2);
			waitFor(() -> active.isEmpty());
		} finally {
			events.unsubscribe(EnterParentOrderReplyEvent.class, onReply);
			events.unsubscribe(UpdateChildOrderEvent.class, onUpdate);
		}
	}

	/** Waits for the update of the type for a child of the parent, skipping others. */
	static void next(LinkedBlockingQueue<AsyncEvent> updates, ExecType type, String parent) throws Exception {
		// Each poll waits up to ten seconds for the next update, and updates of another type or
		// parent are skipped; the first poll that times out fails the wait.
		for (UpdateChildOrderEvent u; (u = (UpdateChildOrderEvent) updates.poll(10, TimeUnit.SECONDS)) != null;)
			if (u.getExecType() == type && parent.equals(u.getOrder().getParentOrderId()))
				return;
		throw new AssertionError("no " + type + " for " + parent);
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void windowLoginAndLogout() throws Exception {
		OmsProvider provider = server.bean(OmsProvider.class);
		// Logging out first leaves the window showing Login.
		provider.logout();
		// The window is built and read on the FX thread; each value is the Labeled that directly
		// follows its caption.
		List<Node> nodes = onFx(() -> {
			Stage stage = new Stage();
			provider.loginPage(stage);
			List<Node> all = new ArrayList<Node>();
			collect(stage.getScene().getRoot(), all);
			return all;
		});
		Label ctcl = (Label) nodes.get(nodes.indexOf(label(nodes, "CTCL:")) + 1);
		Label loggedOn = (Label) nodes.get(nodes.indexOf(label(nodes, "Logged On:")) + 1);
		Label counts = (Label) nodes.get(nodes.indexOf(label(nodes, "Orders/Trades:")) + 1);
		// the orders and fills of the tests before this one
		waitFor(() -> counts.getText().matches("[1-9]\\d*/[1-9]\\d*"));
		Button login = (Button) label(nodes, "Login"), logout = (Button) label(nodes, "Logout");
		assertEquals("1", ctcl.getText());

		// Firing on the FX thread and waiting for it makes the labels and visibility already
		// updated by the next assertions.
		onFx(() -> { login.fire(); return null; });
		assertEquals("true", loggedOn.getText());
		assertFalse(login.isVisible());
		assertTrue(logout.isVisible());

		onFx(() -> { logout.fire(); return null; });
		assertEquals("false", loggedOn.getText());
		assertTrue(login.isVisible());
		// Logging out from the window leaves the server's downstream connections not ready.
		assertFalse(server.bean(DownStreamManager.class).allReady());
	}

	static Node label(List<Node> nodes, String text) {
		// Throws NoSuchElementException when no Labeled has exactly this text; the cast holds
		// because collect adds only Labeled nodes.
		return nodes.stream().filter(n -> text.equals(((Labeled) n).getText())).findFirst().get();
	}

	/** The labels and buttons, in order. */
	static void collect(Node node, List<Node> nodes) {
		// A Labeled is not searched further, so text nodes inside buttons and labels are not
		// collected; parents are walked depth first, in child order.
		if (node instanceof Labeled)
			nodes.add(node);
		else if (node instanceof Parent)
			for (Node child : ((Parent) node).getChildrenUnmodifiable())
				collect(child, nodes);
	}

	static <T> T onFx(Callable<T> call) throws Exception {
		// The call runs on the FX application thread; get waits up to 20 seconds and throws
		// TimeoutException after that, or ExecutionException when the call fails.
		FutureTask<T> task = new FutureTask<T>(call);
		Platform.runLater(task);
		return task.get(20, TimeUnit.SECONDS);
	}

	@Test
	@SuppressWarnings("unchecked")
	void nseOmsServerListsClientsAndLoginConnectsItsExchangeConnector() throws Exception {
		// The connector targets the shared box under id CTCL7, and the NSE OMS server listens on a
		// free port with the provider wired to both.
		ExchangeConnector connector = new ExchangeConnector();
		connector.setHost("127.0.0.1");
		connector.setPort(box.getPort());
		connector.setId("CTCL7");
		NseOMSServer nse = new NseOMSServer();
		int port = TestServer.freePort();
		nse.setPort(port);
		nse.setExchangeConnector(connector);
		OmsProvider provider = new OmsProvider();
		provider.setNseOMSServer(nse);
		provider.setExchangeConnector(connector);
		nse.init(provider);
		try {
			// The provider's private "data" list is read by reflection to see its client rows.
			Field field = OmsProvider.class.getDeclaredField("data");
			field.setAccessible(true);
			List<OmsProvider.Client> rows = (List<OmsProvider.Client>) field.get(provider);
			// A connecting socket adds a row "Logged In" with client id 1; closing it adds a
			// second row and turns the first to "Logged Out".
			Socket socket = new Socket("127.0.0.1", port);
			waitFor(() -> rows.size() == 1);
			assertEquals("Logged In", rows.get(0).getStatus());
			assertEquals(1, rows.get(0).getClientId());
			socket.close();
			waitFor(() -> rows.size() == 2);
			assertEquals("Logged Out", rows.get(0).getStatus());

			assertEquals("CTCL7", provider.getCTCL());
			// Login connects the exchange connector and logout disconnects it.
			provider.login();
			assertTrue(nse.getExchangeConnector().getState());
			provider.logout();
			assertFalse(nse.getExchangeConnector().getState());
		} finally {
			nse.uninit();
		}
	}
}
