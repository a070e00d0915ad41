/*
 * Sends new, amend and cancel requests for child orders as remote events to a destination address
 * that it learns at run time. At init an asynchronous processor subscribes to NodeInfoEvent with
 * this object as its handler. processNodeInfoEvent compares the last dotted segment of each node's
 * inbox with the configured omsServiceName and, on a match, keeps that node's sender as
 * omsServiceAddress. Each order method builds its request with the address current at call time,
 * so requests made before any match carry a null address.
 */
package com.belremex.server.sim;

import com.belremex.common.business.ChildOrder;
import com.belremex.common.downstream.AmendOrderEventRequest;
import com.belremex.common.downstream.CancelOrderEventRequest;
import com.belremex.common.downstream.DownStreamException;
import com.belremex.common.downstream.IDownStreamSender;
import com.belremex.common.downstream.NewOrderEventRequest;
import com.belremex.common.event.IAsyncEventManager;
import com.belremex.common.event.IRemoteEventManager;
import com.belremex.common.event.system.NodeInfoEvent;
import com.belremex.event.AsyncEventProcessor;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ActiveMQDownStreamSender implements IDownStreamSender {

    private static final Logger log = LoggerFactory.getLogger(ActiveMQDownStreamSender.class);

    @Autowired
    private IRemoteEventManager eventManager;

    /**
     * Written by the event-processing path and read by the order methods; it stays null until a
     * matching NodeInfoEvent arrives, and each later match overwrites it.
     */
    private String omsServiceAddress;

    /**
     * Configured name compared against inbox suffixes; if it is never set, equals against null is
     * always false, so no address is ever learnt.
     */
    private String omsServiceName;

    public boolean getState() {
        return true;
    }

    /** Processor for handling asynchronous NodeInfo events */
    private AsyncEventProcessor eventProcessor = new AsyncEventProcessor() {

        public void subscribeToEvents() {
            subscribeToEvent(NodeInfoEvent.class, null);
        }

        public IAsyncEventManager getEventManager() {
            return ActiveMQDownStreamSender.this.eventManager;
        }

    };

    /**
     * Must run before order traffic is expected, since the address can only be learnt once the
     * processor is subscribed; the thread is named only if the processor exposes one.
     */
    @PostConstruct
    public void init() throws Exception {
        eventProcessor.setHandler(this);
        eventProcessor.init();
        if (null != eventProcessor.getThread())
            eventProcessor.getThread().setName("ActiveMQDownStreamSender");
    }

    public void processNodeInfoEvent(NodeInfoEvent nodeInfo) {
        log.debug("Receieved NodeInfo Event." + nodeInfo.getInbox() + " : " + nodeInfo.getSender()
            + " : " + nodeInfo.getServer());

        String nodeInbox = nodeInfo.getInbox();
        // Takes the text after the last dot, e.g. inbox a.b.OMS yields OMS; an inbox with no dot
        // yields the whole string because lastIndexOf returns -1. This local shadows the field of
        // the same name.
        String omsServiceName = nodeInbox.substring(nodeInbox.lastIndexOf('.') + 1);

        if (omsServiceName.equals(this.omsServiceName)) {
            omsServiceAddress = nodeInfo.getSender();
            log.info("omsServiceAddress=" + omsServiceAddress + " omsServiceName="
                + omsServiceName);
        }
    }

    @Override
    public void newOrder(ChildOrder order) throws DownStreamException {
        NewOrderEventRequest request = new NewOrderEventRequest(null, this.omsServiceAddress,
            order);

        log.info("Recieveed new order");
        // Send failures are logged and reach the caller as DownStreamException, as for amend and
        // cancel.
        try {
            eventManager.sendRemoteEvent(request);
            log.info("Sent NewOrderEventRequest event");
        } catch (Exception e) {
            log.error("Error:" + e.getMessage(), e);
            throw new DownStreamException(e.getMessage());
        }
    }

    @Override
    public void amendOrder(ChildOrder order, Map<String, Object> fields) throws DownStreamException {
        AmendOrderEventRequest request = new AmendOrderEventRequest(null, this.omsServiceAddress,
            order, fields);

        log.info("Recieveed amend order");
        try {
            eventManager.sendRemoteEvent(request);
            log.info("Sent AmendOrderEventRequest event");
        } catch (Exception e) {
            log.error("Error:" + e.getMessage(), e);
            throw new DownStreamException(e.getMessage());
        }
    }

    @Override
    public void cancelOrder(ChildOrder order) throws DownStreamException {
        CancelOrderEventRequest request = new CancelOrderEventRequest(null, this.omsServiceAddress,
            order);

        log.info("Recieved cancel order");
        try {
            eventManager.sendRemoteEvent(request);
            log.info("Sent CancelOrderEventRequest event");
        } catch (Exception e) {
            log.error("Error:" + e.getMessage(), e);
            throw new DownStreamException(e.getMessage());
        }
    }

    public String getOmsServiceName() {
        return omsServiceName;
    }

    public void setOmsServiceName(String omsServiceName) {
        this.omsServiceName = omsServiceName;
    }

}
