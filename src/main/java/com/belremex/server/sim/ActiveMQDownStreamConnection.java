/*
 * Downstream connection that does no connecting of its own: its lifecycle methods do nothing, and
 * its id and state are fixed values. A listener is handed whichever sender was injected through
 * setSender, and is told the connection is up as soon as it is registered.
 */
package com.belremex.server.sim;

import com.belremex.common.downstream.DownStreamException;
import com.belremex.common.downstream.IDownStreamConnection;
import com.belremex.common.downstream.IDownStreamListener;
import com.belremex.common.downstream.IDownStreamSender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveMQDownStreamConnection implements IDownStreamConnection {

    private static final Logger log = LoggerFactory.getLogger(ActiveMQDownStreamConnection.class);

    private IDownStreamListener listener;

    private ActiveMQDownStreamSender sender;

    public void init() throws Exception {
        // Does nothing as of now
    }

    public void uninit() {
        // Does nothing as of now
    }

    public String getId() {
        return "1";
    }

    public boolean getState() {
        return true;
    }

    /**
     * Returns the injected sender, which is null if setSender has not been called before the
     * listener is registered.
     */
    public IDownStreamSender setListener(IDownStreamListener listener) throws DownStreamException {

        this.listener = listener;

        if (null != listener) {
            listener.onState(true);
        }
        return sender;
    }

    public ActiveMQDownStreamSender getSender() {
        return sender;
    }

    public void setSender(ActiveMQDownStreamSender sender) {
        this.sender = sender;
    }

}
