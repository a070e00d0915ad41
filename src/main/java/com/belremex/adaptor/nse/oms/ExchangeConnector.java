package com.belremex.adaptor.nse.oms;

import java.io.IOException;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The NSE OMS server's link to the exchange: init() connects to the configured host and port,
 * uninit() disconnects, and getId() gives the CTCL id.
 */
public class ExchangeConnector {

	private static final Logger log = LoggerFactory.getLogger(ExchangeConnector.class);

	private String host;

	private int port;

	private String id;

	private volatile Socket socket;

	public void init() throws Exception {
		if (getState()) {
			return;
		}
		log.info("Connecting to exchange " + host + ":" + port);
		socket = new Socket(host, port);
		log.info("Connected to exchange as " + id);
	}

	public void uninit() {
		Socket s = socket;
		socket = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				log.error("Error while disconnecting from exchange:" + e.getMessage(), e);
			}
			log.info("Disconnected from exchange");
		}
	}

	/** Whether the connection to the exchange is open. */
	public boolean getState() {
		Socket s = socket;
		return s != null && s.isConnected() && !s.isClosed();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
