package com.belremex.server.sim;

import com.belremex.common.TransportHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Joins the DataMan TBT multicast group on the configured LAN card.
 */
public class DataManTBTConnection {

	private static Logger log = LoggerFactory.getLogger(DataManTBTConnection.class);
	
	MulticastSocket socket ;
	private TransportHelper transportHelper;

	private int port = 9999;
	private String multiCastIP = "233.8.8.8";
	private String lanCardIP = "203.0.113.200";
	
	
	/**
	 * A transport helper's host IP replaces lanCardIP for good. A socket from an earlier connect
	 * is closed first. IO errors are logged, not thrown, so the result is null if the socket could
	 * not be created or could not join the group.
	 */
	public MulticastSocket connect(){
		try {
			if (transportHelper != null){
				lanCardIP = transportHelper.getHostIP();
			}
			if (socket != null){
				socket.close();
			}
			socket = new MulticastSocket(port);
			socket.setInterface(InetAddress.getByName(lanCardIP));
			socket.joinGroup(InetAddress.getByName(multiCastIP));
			
			log.info("Connected with Exchange. lanCardIP:" + lanCardIP + ", multiCastIP:" + multiCastIP + ", port:" + port );
			
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			if (socket != null){
				socket.close();
				socket = null;
			}
		}

		return socket;
	}
	
	/**
	 * True from a connect that joined the group until the socket is closed. A multicast socket
	 * is never connected to a remote address, so its isConnected() would stay false.
	 */
	public boolean isConnected(){
		if ( socket != null){
			return !socket.isClosed();
		}
		return false;
	}
	
	/**
	 * Disconnects and closes the multicast socket
	 */	
	public void disconnect(){
		// After close this socket cannot be reused, and a later connect creates a new one.
		if ( socket != null ){
			socket.disconnect();
			socket.close();
		}
	}
	  
		
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getMultiCastIP() {
		return multiCastIP;
	}

	public void setMultiCastIP(String multiCastIP) {
		this.multiCastIP = multiCastIP;
	}

	public String getLanCardIP() {
		return lanCardIP;
	}

	public void setLanCardIP(String lanCardIP) {
		this.lanCardIP = lanCardIP;
	}

	public TransportHelper getTransportHelper() {
		return transportHelper;
	}

	public void setTransportHelper(TransportHelper transportHelper) {
		this.transportHelper = transportHelper;
	}
	
}
