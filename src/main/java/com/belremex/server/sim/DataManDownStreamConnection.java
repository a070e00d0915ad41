/*
 * Connects to an order-handling server over a TCP socket, performs a fixed binary handshake, and
 * hands the socket to a DataManOrderSender constructed with this object as its response listener.
 * The anonymous sender returned by setListener gives each new order a numeric id, tracks it in
 * uOrders, and routes amends and cancels through the same DataManOrderSender; cancels are also
 * recorded in cancelOrders so their responses can still find the order. processResponse updates
 * cumulative quantity and status on the tracked order and reports each change to the one
 * registered listener. A connection-reset response clears initialized and, unless retries are
 * turned off, blocks in a reconnect loop.
 */
package com.belremex.server.sim;

import com.belremex.adaptor.DataManResponseListener;
import com.belremex.common.business.ChildOrder;
import com.belremex.common.business.Execution;
import com.belremex.common.business.OrderField;
import com.belremex.common.business.RefDataField;
import com.belremex.common.downstream.DownStreamException;
import com.belremex.common.downstream.IDownStreamConnection;
import com.belremex.common.downstream.IDownStreamListener;
import com.belremex.common.downstream.IDownStreamSender;
import com.belremex.common.staticdata.IRefDataManager;
import com.belremex.common.staticdata.RefData;
import com.belremex.common.type.ExecType;
import com.belremex.common.type.OrdStatus;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataManDownStreamConnection implements IDownStreamConnection,
    DataManResponseListener<DataManOrderResponse> {

    private static final Logger log = LoggerFactory.getLogger(DataManDownStreamConnection.class);

    private DataManOrderSender orderSender;

    /**
     * Orders keyed by the id assigned in newOrder; entries leave on cancel, or on a fill that
     * leaves nothing remaining. Wrapped in a synchronized map so individual puts, gets and removes
     * from the sender methods and processResponse are atomic.
     */
    private Map<String, ChildOrder> uOrders = Collections
        .synchronizedMap(new HashMap<String, ChildOrder>());

    /**
     * Orders with a pending cancel, keyed by client order id; consulted only when uOrders has no
     * entry, and cleared on reject or cancel.
     */
    private Map<String, ChildOrder> cancelOrders = Collections
        .synchronizedMap(new HashMap<String, ChildOrder>());

    private IDownStreamListener listener;

    /**
     * Volatile because retryConnect loops on it while connect sets it; it becomes true only after
     * a handshake completes and is cleared by uninit and by a reset response.
     */
    private volatile boolean initialized = false;

    private int containerId;

    private String clientCode;

    private int userId;

    private long nnfId;

    private static int count = 1;

    IRefDataManager refDataManager;

    private String socketIP = "172.18.0.43";

    private int port = 3009;

    /**
     * Milliseconds between reconnect attempts; -1 turns reconnection off, and the log message
     * divides by 1000, so values under 1000 print as 0 seconds.
     */
    private int bbRetryConnectInterval = 2000;

    /**
     * Returns at once if already connected; otherwise creates a fresh DataManOrderSender, so
     * orderSender exists before connect stores the socket in it. startProcessing runs even when
     * connect fails, because connect logs and absorbs I/O errors, leaving initialized false.
     */
    @PostConstruct
    public void init() throws Exception {
        try {
            if (initialized) {
                return;
            }

            orderSender = new DataManOrderSender(this, containerId, clientCode, nnfId, userId,
                refDataManager);

            connect();

            orderSender.startProcessing();

        } catch (UnknownHostException e) {
            log.error("Error:" + e.getMessage(), e);
        } catch (IOException e) {
            log.error("Error while trying to connect to blackbox:" + e.getMessage(), e);
        }
    }

    /**
     * The handshake reads exactly 8 bytes and takes the little-endian int at offset 4 as the id.
     * It then replies with 12 little-endian bytes: short 12 at 0, short 1 at 2, the low 16 bits of
     * containerId at 4, the id at 6, and two zero bytes. Only after the reply is written is the
     * socket given to orderSender and the connection marked up. On an I/O failure the socket is
     * closed and nothing is thrown.
     */
    private void connect() throws Exception {
        Socket server = null;
        try {
            log.info("Connecting to Blackbox server");
            server = new Socket(socketIP, port);
            log.info("Connected to Blackbox server");
            InputStream in = server.getInputStream();
            byte[] b = new byte[8];
            // readFully blocks until all 8 bytes arrive and throws EOFException, an IOException,
            // if the stream ends first.
            new DataInputStream(in).readFully(b);

            ByteBuffer buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            int id = buf.getInt(4);
            log.info("ID IS: " + id);

            ByteBuffer outBuf = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
            OutputStream out = server.getOutputStream();
            outBuf.putShort(0, (short) 12);
            outBuf.putShort(2, (short) 1);
            outBuf.putShort(4, (short) containerId);
            outBuf.putInt(6, id);
            out.write(outBuf.array());
            log.info("Ack returned to Blackbox server");

            orderSender.setServer(server);

            orderSender.getIsConnected().set(true);

            initialized = true;
        } catch (IOException e) {
            log.error("Error while trying to connect to blackbox:" + e.getMessage());
            if (server != null) {
                server.close();
            }
        }
    }

    /**
     * Sleeps first and then calls connect, repeating until a connect sets initialized. An I/O
     * failure leaves it false, so the loop continues, while any other exception, including an
     * interrupt during sleep, ends the loop through the catch.
     */
    private void retryConnect() {
        try {
            if (bbRetryConnectInterval == -1) {
                log.error("Returining from retryConnect as interval=" + bbRetryConnectInterval);
                return;
            }

            int intervalInSeconds = bbRetryConnectInterval / 1000;

            while (!initialized) {
                TimeUnit.MILLISECONDS.sleep(bbRetryConnectInterval);

                log.info("Trying to reconnect in " + intervalInSeconds + " seconds.");
                connect();

            }

        } catch (Exception e) {
            log.error("Error while trying to reconnect to blackbox" + e.getMessage(), e);
        }
    }

    public void loginSuccessfull() {
    }

    /**
     * Marks the sender disconnected and drops it; afterwards newOrder logs and returns without
     * sending, and amend and cancel throw DownStreamException, until init runs again.
     */
    public void uninit() {
        orderSender.getIsConnected().set(false);
        orderSender = null;
        initialized = false;
    }

    public String getId() {

        return "1";
    }

    public boolean getState() {
        return true;
    }

    public void processResponse(DataManOrderResponse response) {

        DataManOrderResponse.OrderStatus status = response.getStatus();
        // On a reset this call does not return until reconnection succeeds or retryConnect gives
        // up, since retryConnect runs on the calling thread.
        if (status.equals(DataManOrderResponse.OrderStatus.CONNECTION_RESET)) {
            try {
                log.info("Trying to reconnect");
                initialized = false;
                retryConnect();
            } catch (Exception e) {
                log.error("Error while trying to reconnect to blackbox:" + e.getMessage(), e);
            }
            return;
        }
        String orderId = response.getOrderId();
        log.info("OrderId From Response:" + orderId);

        // The id is looked up first among live orders and then among pending cancels; a response
        // matching neither is dropped.
        ChildOrder uOrder = uOrders.get(orderId);

        if (uOrder == null) {
            ChildOrder cancelOrder = cancelOrders.get(orderId);
            if (cancelOrder == null) {
                log.info("Not processing response");
                return;
            }
            uOrder = cancelOrder;
        }

        uOrder.setExchangeId(response.getResponseOrderNumber());
        uOrder.put("Last Modified", response.getLastModified());

        // The response quantity is added for every status before branching, e.g. cumQty 30 plus a
        // response of 20 gives 50, and the remaining quantity is recomputed from that total.
        double earlierFilledQty = uOrder.getCumQty();
        double totalFilledQtySoFar = earlierFilledQty + response.getQuantity();
        uOrder.setCumQty(totalFilledQtySoFar);

        uOrder.setRemainingQty();
        uOrder.touch();

        if (response.getStatus().equals(DataManOrderResponse.OrderStatus.NEW)) {
            uOrder.setOrdStatus(OrdStatus.NEW);
            listener.onOrder(ExecType.NEW, uOrder, null, null);

        } else if (response.getStatus().equals(DataManOrderResponse.OrderStatus.REJECTED)) {

            uOrder.setOrdStatus(OrdStatus.REJECTED);
            // Only the pending-cancel entry is removed, so the order stays in uOrders and later
            // amends or cancels can still find it.
            cancelOrders.remove(orderId);
            listener.onOrder(ExecType.REJECTED, uOrder, null, null);

        } else if (response.getStatus().equals(DataManOrderResponse.OrderStatus.PARTIALLY_FILLED)) {

            uOrder.setOrdStatus(OrdStatus.PARTIALLY_FILLED);

            ExecType execType = ExecType.PARTIALLY_FILLED;

            Execution execution = new Execution(uOrder.getSymbol(), uOrder.getSide(),
                response.getQuantity(), response.getPrice(), uOrder.getId(),
                uOrder.getParentOrderId(), uOrder.getStrategyId(), response.getTradeId());
            listener.onOrder(execType, uOrder, execution, null);

        } else if (response.getStatus().equals(DataManOrderResponse.OrderStatus.REPLACE)) {

            // Applies the values stored under Amend Quantity and Amend Price when the amend was
            // sent, then recomputes what remains.
            uOrder.setQuantity(uOrder.get(double.class, "Amend Quantity"));
            uOrder.setPrice(uOrder.get(double.class, "Amend Price"));
            uOrder.setRemainingQty();
            uOrder.setOrdStatus(OrdStatus.REPLACED);
            listener.onOrder(ExecType.REPLACE, uOrder, null, null);

        } else if (response.getStatus().equals(DataManOrderResponse.OrderStatus.CANCELED)) {
            uOrder.setOrdStatus(OrdStatus.CANCELED);
            uOrders.remove(orderId);
            cancelOrders.remove(orderId);

            listener.onOrder(ExecType.CANCELED, uOrder, null, null);

        }
        else if (response.getStatus().equals(DataManOrderResponse.OrderStatus.FILLED)) {

            ExecType execType = null;
            // A fill completes the order only when nothing remains after the quantity update
            // above, compared exactly as a double; otherwise it is reported as a partial fill and
            // stays tracked.
            if (uOrder.getRemainingQty() == 0) {
                uOrder.setOrdStatus(OrdStatus.FILLED);
                execType = ExecType.FILLED;
                uOrders.remove(orderId);

            }
            else {
                uOrder.setOrdStatus(OrdStatus.PARTIALLY_FILLED);
                execType = ExecType.PARTIALLY_FILLED;
            }
            // Strike price and option type come from reference data for the symbol and are copied
            // onto the execution; the execution's order id here is the response order number
            // rather than the order's own id.
            RefData refData = refDataManager.getRefData(uOrder.getSymbol());
            String strikePrice = refData.get(String.class, RefDataField.STRIKE_PRICE.value());
            String optionType = refData.get(String.class, RefDataField.OPTION_TYPE.value());

            Execution execution = new Execution(uOrder.getSymbol(), uOrder.getSide(),
                response.getQuantity(), response.getPrice(), response.getResponseOrderNumber(),
                uOrder.getParentOrderId(), uOrder.getStrategyId(), response.getTradeId());
            execution.setStrikePrice(strikePrice);
            execution.setOptionType(optionType);
            listener.onOrder(execType, uOrder, execution, null);
        }

    }

    /**
     * Returned from setListener; rejections call listener directly, so setListener must run before
     * these methods are used.
     */
    private IDownStreamSender sender = new IDownStreamSender() {

        public void newOrder(ChildOrder order) throws DownStreamException {
            log.info("In new order");

            // count is static, so it is shared by all instances and taken under the class lock. It
            // wraps so the multiplier stays between 10000001 and 19999999.
            int orderId;
            synchronized (DataManDownStreamConnection.class) {
                if (count >= 10000000) {
                    count = 1;
                }

                // Example: containerId 3 and count 5 give 3 * 10000005 = 30000015. Large container
                // ids overflow int, e.g. 300 * 10000001 wraps to -1294966996, which abs turns into
                // 1294966996.
                orderId = containerId * (10000000 + count++);
            }
            orderId = Math.abs(orderId); // Handling the orderid overflow.
            log.info("OrderId:" + orderId);
            log.info("ClOrderId:" + order.getClOrderId());
            log.info("Symbol:" + order.getSymbol());
            // The order gets the new id as its client order id and is tracked before the
            // connection check, so it stays in uOrders even when nothing is sent.
            order.setOrdStatus(OrdStatus.PENDING_NEW);
            order.setClOrderId(orderId + "");
            uOrders.put(orderId + "", order);
            if (orderSender == null) {
                log.error("Order Request came but not connected to dataman");
                return;
            }
            orderSender.sendNewOrder(order, orderId);
        }

        public void amendOrder(ChildOrder order, Map<String, Object> fields)
                throws DownStreamException {
            log.info("In amend order");
            // Lookup uses the client order id set in newOrder; a missing entry is reported to the
            // listener as a rejection instead of throwing.
            ChildOrder uOrder = uOrders.get(order.getClOrderId());

            if (null == uOrder) {
                log.error("Can't find child order in downstream connection. Looks like it is already filled. Not doing anything");
                order.setOrdStatus(OrdStatus.REJECTED);
                listener.onOrder(ExecType.REJECTED, order, null,
                    "Can't find child order in downstream connection");
                return;
            }

            int qty = 0;
            double price = 0;

            // The casts need Double values; any other type fails the cast and is rethrown as
            // DownStreamException. The quantity sent is the requested total less what has already
            // filled, e.g. 100 requested with 30 filled sends 70. A missing quantity or price is
            // sent as 0.
            try {
                Object oQty = fields.get(OrderField.QUANTITY.value());
                if (oQty != null) {
                    qty = (int) ((double) oQty);
                    qty = (int) (qty - order.getCumQty());
                }
                Object oPrice = fields.get(OrderField.PRICE.value());
                if (oPrice != null) {
                    price = ((double) oPrice);
                }

            } catch (Exception e) {
                throw new DownStreamException(e.getMessage());
            }

            if (orderSender == null) {
                throw new DownStreamException("Not connected to dataman");
            }
            // The tracked order takes the amended values when the exchange confirms them.
            uOrder.put("Amend Quantity", qty + order.getCumQty());
            uOrder.put("Amend Price", price);
            orderSender.amendOrder(uOrder, qty, price);

        }

        public void cancelOrder(ChildOrder order) throws DownStreamException {
            log.info("In cancel order. order.getClOrderId() = " + order.getClOrderId());
            ChildOrder uOrder = uOrders.get(order.getClOrderId());
            if (null == uOrder) {
                log.error("Can't find child order in downstream connection. Looks like it is already filled. Not doing anything");
                order.setOrdStatus(OrdStatus.REJECTED);
                listener.onOrder(ExecType.REJECTED, order, null,
                    "Can't find child order in downstream connection");
                return;
            }
            if (orderSender == null) {
                throw new DownStreamException("Not connected to dataman");
            }
            // The caller's order object, not the tracked one, is stored; processResponse falls
            // back to it only after the tracked entry has left uOrders.
            cancelOrders.put(order.getClOrderId(), order);
            orderSender.cancelOrder(uOrder);

        }

        public boolean getState() {
            return true;
        }

    };

    /**
     * Stores the one listener, replacing any earlier one, reports the connection up at once
     * whatever the socket state, and returns the shared anonymous sender.
     */
    public IDownStreamSender setListener(IDownStreamListener listener) throws DownStreamException {
        this.listener = listener;
        if (null != listener) {
            listener.onState(true);

        }
        return sender;
    }

    /**
     * @return the containerId
     */
    public int getContainerId() {
        return containerId;
    }

    /**
     * @param containerId the containerId to set
     */
    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    /**
     * @return the nnfId
     */
    public long getNnfId() {
        return nnfId;
    }

    /**
     * @param nnfId the nnfId to set
     */
    public void setNnfId(long nnfId) {
        this.nnfId = nnfId;
    }

    /**
     * @return the refDataManager
     */
    public IRefDataManager getRefDataManager() {
        return refDataManager;
    }

    /**
     * @param refDataManager the refDataManager to set
     */
    public void setRefDataManager(IRefDataManager refDataManager) {
        this.refDataManager = refDataManager;
    }

    /**
     * @return the socketIP
     */
    public String getSocketIP() {
        return socketIP;
    }

    /**
     * @param socketIP the socketIP to set
     */
    public void setSocketIP(String socketIP) {
        this.socketIP = socketIP;
    }

    /**
     * @return the port
     */
    public int getPort() {
        return port;
    }

    /**
     * @param port the port to set
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * @return the userId
     */
    public int getUserId() {
        return userId;
    }

    /**
     * @param userId the userId to set
     */
    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * @return the clientCode
     */
    public String getClientCode() {
        return clientCode;
    }

    /**
     * @param clientCode the clientCode to set
     */
    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }

    /**
     * @return the bbRetryConnectInterval
     */
    public int getBbRetryConnectInterval() {
        return bbRetryConnectInterval;
    }

    /**
     * @param bbRetryConnectInterval the bbRetryConnectInterval to set
     */
    public void setBbRetryConnectInterval(int bbRetryConnectInterval) {
        this.bbRetryConnectInterval = bbRetryConnectInterval;
    }
}
