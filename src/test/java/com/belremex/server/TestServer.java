package com.belremex.server;

import com.belremex.common.SystemInfo;
import com.belremex.common.event.system.NodeInfoEvent;
import com.belremex.event.ActiveMQEventManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import javafx.application.Platform;

import org.apache.log4j.xml.DOMConfigurator;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * The whole server from conf/oms.xml, started once per test run on its own broker port and
 * database, with a client connected before OmsService.init() so that it sees the node info.
 */
public final class TestServer {

	private static TestServer instance;

	private final FileSystemXmlApplicationContext context;

	private final TestClient client;

	/** What the server published on the node channel as it started. */
	final NodeInfoEvent nodeInfo;

	public static synchronized TestServer get() throws Exception {
		if (instance == null) {
			instance = new TestServer();
		}
		return instance;
	}

	private TestServer() throws Exception {
		DOMConfigurator.configure("conf/log4j.xml");
		// The window's controls need the JavaFX toolkit, as in the program.
		Platform.startup(() -> {
		});
		String brokerUrl = "tcp://localhost:" + freePort();
		System.setProperty("oms.broker.url", brokerUrl);
		System.setProperty("oms.heartBeatInterval", "1000");
		System.setProperty("oms.tbt.port", String.valueOf(freePort()));
		System.setProperty("oms.db.url", "jdbc:h2:" + Files.createTempDirectory("oms-db") + "/oms");
		context = new FileSystemXmlApplicationContext("conf/oms.xml");
		client = new TestClient(brokerUrl, context.getBean(SystemInfo.class));
		bean(OmsService.class).init();
		nodeInfo = client.await(NodeInfoEvent.class, 5000);
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public <T> T bean(Class<T> type) {
		return context.getBean(type);
	}

	public TestClient client() {
		return client;
	}

	public String inbox() {
		return bean(ActiveMQEventManager.class).getInbox();
	}
}
