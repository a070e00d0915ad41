package com.belremex.adaptor.nse.oms;

/**
 * Told when a client connects to or disconnects from NseOMSServer.
 */
public interface ClientConnectionListener {

	void onConnect(int clientId);

	void onDisConnect(int clientId);
}
