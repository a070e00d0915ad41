package com.belremex.common;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Network details of this machine for the transports that bind to a local interface.
 */
public class TransportHelper {

	/**
	 * The address of this machine's host name.
	 */
	public String getHostIP() throws UnknownHostException {
		return InetAddress.getLocalHost().getHostAddress();
	}
}
