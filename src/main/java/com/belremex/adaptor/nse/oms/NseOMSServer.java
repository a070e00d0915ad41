package com.belremex.adaptor.nse.oms;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens on the configured port for OMS clients. Each client that connects gets the next id
 * (from 1), and the listener is told when it connects and when its connection ends.
 */
public class NseOMSServer {

	private static final Logger log = LoggerFactory.getLogger(NseOMSServer.class);

	private String host = "127.0.0.1";

	private int port;

	private ExchangeConnector exchangeConnector;

	private ServerSocket serverSocket;

	private final AtomicInteger nextClientId = new AtomicInteger(1);

	public void init(ClientConnectionListener listener) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName(host));
		log.info("NSE OMS server listening on " + host + ":" + serverSocket.getLocalPort());
		Thread acceptor = new Thread("NseOMSServer") {
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						Socket client = serverSocket.accept();
						int clientId = nextClientId.getAndIncrement();
						listener.onConnect(clientId);
						new Thread("NseOMSClient-" + clientId) {
							public void run() {
								watch(client, clientId, listener);
							}
						}.start();
					} catch (IOException e) {
						log.info("NSE OMS server stopped accepting: " + e.getMessage());
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Reads the client's stream until it ends, then reports the disconnect. */
	private void watch(Socket client, int clientId, ClientConnectionListener listener) {
		try (InputStream in = client.getInputStream()) {
			byte[] buf = new byte[1024];
			while (in.read(buf) >= 0) {
				// requests are not served here, only the connection is tracked
			}
		} catch (IOException e) {
			log.info("Client " + clientId + " connection ended: " + e.getMessage());
		}
		listener.onDisConnect(clientId);
	}

	public void uninit() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			log.error("Error while closing NSE OMS server:" + e.getMessage(), e);
		}
	}

	public ExchangeConnector getExchangeConnector() {
		return exchangeConnector;
	}

	public void setExchangeConnector(ExchangeConnector exchangeConnector) {
		this.exchangeConnector = exchangeConnector;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setHost(String host) {
		this.host = host;
	}
}
