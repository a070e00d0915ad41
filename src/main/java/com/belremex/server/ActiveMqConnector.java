/*
 * Derives this node's channel names and inbox from SystemInfo, hands them to LoginManager, then
 * connects the remote event manager and announces the node. setupCommunication must run its steps
 * in order, because createChannels and createInboxAndUid fill the fields that init, connect and
 * publishNodeInfo read. Any exception from these steps is only logged.
 */
package com.belremex.server;

import com.belremex.common.SystemInfo;
import com.belremex.common.event.IRemoteEventManager;
import com.belremex.common.event.system.NodeInfoEvent;
import com.belremex.common.util.IdGenerator;

import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ActiveMqConnector {
	
	private static final Logger log = LoggerFactory.getLogger(ActiveMqConnector.class);

	@Autowired
	private SystemInfo systemInfo;
	@Autowired
	private IRemoteEventManager remoteEventManager;
	@Autowired
	private LoginManager loginManager;

	private String inbox;
	private String channel;
	private String nodeInfoChannel;

	void setupCommunication() {
		try {
			createChannels();
			createInboxAndUid();
			loginManager.init(inbox, inbox, nodeInfoChannel);
			connect();			
		} 
		catch(Exception e) {
			log.error("Error:" + e.getMessage(), e);
		} 
	}
	
	private void connect() throws InterruptedException {
		boolean ok = false;
		
		// Retries every 3 seconds until init, both channel subscriptions and the node-info publish
		// all succeed. There is no retry limit, so the calling thread blocks until the broker is
		// reachable.
		while (!ok) {
			try {
				remoteEventManager.init(getChannel(), getInbox());
				remoteEventManager.addEventChannel(getChannel());
				remoteEventManager.addEventChannel(getNodeInfoChannel());
				
				publishNodeInfo(this);
				ok = true;
			} catch (Exception e) {
				log.error(e.getMessage());
				log.debug("Retrying in 3 seconds...");
				ok = false;				
				Thread.sleep(3000L);
			}
		}
		
		checkAndPublishNodeInfo();
	}
	
	private void checkAndPublishNodeInfo() {
		remoteEventManager.checkForConnection(nodeInfoChannel);
	}
	
	
	private void publishNodeInfo(ActiveMqConnector connector) throws Exception {
		String inbox = connector.getInbox();
		String nodeInfoChannel = connector.getNodeInfoChannel();

		// The inbox is passed as both of the last two arguments, matching the inbox/uid pair that
		// LoginManager receives from setupCommunication.
		NodeInfoEvent nodeInfo = new NodeInfoEvent(null, null, false, true, inbox, inbox);
		remoteEventManager.publishRemoteEvent(nodeInfoChannel, nodeInfo);
		log.info("Published OMS node info. nodeInfoChannel:" + nodeInfoChannel + ", nodeInfo:" + inbox);
	}


	private void createInboxAndUid() throws UnknownHostException {
		// For example, env "prod", category "oms" and id "7" give the inbox "prod.oms.7". That
		// string also becomes the IdGenerator system id, which LoginManager compares with a
		// non-admin user's serverId.
		inbox = systemInfo.getEnv() + "." + systemInfo.getCategory() + "." + systemInfo.getId();
		IdGenerator.getInstance().setSystemId(inbox);
		log.info("inbox=" + inbox );
	}

	private void createChannels() {
		// With the same example, channel becomes "prod.oms.channel", nodeInfoChannel becomes
		// "prod.oms.node" and the IdGenerator prefix becomes "7-".
		IdGenerator.getInstance().setPrefix(systemInfo.getId() + "-");
		
		channel = systemInfo.getEnv() + "." + systemInfo.getCategory() + "."
				+ "channel";
		nodeInfoChannel = systemInfo.getEnv() + "." + systemInfo.getCategory() + "."
				+ "node";
		log.info("channel: " + channel + " nodeInfoChannel=" + nodeInfoChannel);
	}

	public String getChannel() {
		return channel;
	}

	public String getNodeInfoChannel() {
		return nodeInfoChannel;
	}

	public String getInbox() {
		return inbox;
	}

}
