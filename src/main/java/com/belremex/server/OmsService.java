/*
 * A Spring-managed listener for events from the remote event manager. Order, amend and cancel
 * requests are passed to the DownStreamManager after the sender is registered as the reply target
 * for the order's strategy. Server nodes are tracked in two shared maps: node-info and heartbeat
 * events fill them, and a repeating timer marks servers down or up and broadcasts a
 * ServerStatusEvent for each change. init() must run first. It starts the scheduler and plugins,
 * sets up the ActiveMQ connector, subscribes to events, then starts the timers. shutdown()
 * notifies clients, tears everything down in reverse, and exits the process, either on request or
 * at an optional configured time.
 */
package com.belremex.server;

import com.belremex.common.Clock;
import com.belremex.common.IPlugin;
import com.belremex.common.business.ChildOrder;
import com.belremex.common.downstream.AmendOrderEventRequest;
import com.belremex.common.downstream.CancelOrderEventRequest;
import com.belremex.common.downstream.DownStreamException;
import com.belremex.common.downstream.DownStreamManager;
import com.belremex.common.downstream.NewOrderEventRequest;
import com.belremex.common.event.AsyncEvent;
import com.belremex.common.event.AsyncTimerEvent;
import com.belremex.common.event.IAsyncEventListener;
import com.belremex.common.event.IRemoteEventManager;
import com.belremex.common.event.ScheduleManager;
import com.belremex.common.event.system.NodeInfoEvent;
import com.belremex.common.event.system.ServerHeartBeatEvent;
import com.belremex.common.server.event.DownStreamReadyEvent;
import com.belremex.common.server.event.ServerReadyEvent;
import com.belremex.common.server.event.ServerShutdownEvent;
import com.belremex.common.util.TimeUtil;
import com.belremex.server.persistence.PersistenceManager;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class OmsService implements ApplicationContextAware,IAsyncEventListener{

	private final static Logger log = LoggerFactory.getLogger(OmsService.class);

	private ApplicationContext applicationContext;

	private boolean headless;

	@Autowired
	private PersistenceManager persistenceManager;

	@Autowired
	private IRemoteEventManager remoteEventManager;


	@Autowired
	ScheduleManager scheduleManager;

	@Autowired
	DownStreamManager downStreamManager;

	private List<IPlugin> plugins;

	/**
	 * Used both as the timer period and as the staleness limit, so a server is marked down after
	 * missing roughly one tick of heartbeats.
	 */
	private int heartBeatInterval = 3000;

	private String shutdownTime;

	/**
	 * onEvent matches this instance by identity, so it must stay the same object that
	 * registerShutdownTime schedules.
	 */
	private AsyncTimerEvent shutdownEvent = new AsyncTimerEvent();

	private AsyncTimerEvent timerEvent = new AsyncTimerEvent();

	private ServerHeartBeatEvent heartBeat = new ServerHeartBeatEvent(null, null);

	@Autowired
	private ActiveMqConnector connector;
	/**
	 * Maps a server inbox to whether it is considered up. Only node-info events and the timer
	 * write it.
	 */
	private HashMap<String, Boolean> servers = new HashMap<String,Boolean>();

	/**
	 * Maps an inbox to its last heartbeat time. Heartbeats from any sender land here, including
	 * senders never announced by a NodeInfoEvent.
	 */
	private HashMap<String, Date> lastHeartBeats = new HashMap<String,Date>();
	private OmsService() {}

	public void processNewOrderEventRequest(NewOrderEventRequest event) {

		log.info("Receieved NewOrderEventRequest event="+event);

		try{

			ChildOrder childOrder = event.getChildOrder();
			// The reply target is set before the order is passed on, so responses for this
			// strategy go back to the sender of the request.
			downStreamManager.setResponseReceiver(event.getSender(), childOrder.getStrategyId());
			downStreamManager.processNewOrderEventRequest(childOrder);

		}catch(DownStreamException e){
			// Downstream errors are logged and swallowed, and nothing is returned to the caller.
			// The same holds for amend and cancel.
			log.error("Error:"+e.getMessage(), e);
		}

	}

	public void processAmendOrderEventRequest(AmendOrderEventRequest event) {

		log.info("Receieved AmendOrderEventRequest event="+event);

		try{

			ChildOrder childOrder = event.getChildOrder();
			downStreamManager.setResponseReceiver(event.getSender(),childOrder.getStrategyId());
			downStreamManager.processAmendOrderEventRequest(childOrder,event.getFields());

		}catch(DownStreamException e){
			log.error("Error:"+e.getMessage(), e);
		}

	}

	public void processCancelOrderEventRequest(CancelOrderEventRequest event) {

		log.info("Receieved CancelOrderEventRequest event="+event);

		try{

			ChildOrder childOrder = event.getChildOrder();
			downStreamManager.setResponseReceiver(event.getSender(), childOrder.getStrategyId());
			downStreamManager.processCancelOrderEventRequest(childOrder);

		}catch(DownStreamException e){
			log.error("Error:"+e.getMessage(), e);
		}
	}

	public void processNodeInfoEvent(NodeInfoEvent event) {
		log.info("Recieved node info event");
		try {
			NodeInfoEvent nodeInfo = event;

			// Client nodes are ignored; only server nodes enter the liveness maps.
			if(!nodeInfo.getServer()){ //OMS registers only the Servers
				return;
			}

			Boolean serverIsUp = servers.get(nodeInfo.getInbox());
			if(serverIsUp == null || serverIsUp == false){ //this is a new server joining,or server coming back from down
				servers.put(nodeInfo.getInbox(), true);
				// Resetting the heartbeat time matters for a server coming back. Left stale, the
				// next timer tick would mark it down again straight away.
				lastHeartBeats.put(nodeInfo.getInbox(), Clock.getInstance().now());
				// The transport endpoint is added again on every recovery, not only on first join.
				remoteEventManager.addTransportEndPoint(nodeInfo.getUrl(), nodeInfo.getInbox());
			}else{
				log.info(" Recieived NodeInfoEvent, ignore since server "+nodeInfo.getInbox()+" is still up");
			}


		} catch (Exception e) {
			log.error("Error:"+e.getMessage(), e);
		}
	}

	public void processDownStreamReadyEvent(DownStreamReadyEvent event) {
		log.info("Down stream is ready: "+event.isReady());
	}


	/**
	 * Only the servers map is written while lastHeartBeats is iterated, so the loop does not
	 * modify the map it walks.
	 */
	public void processAsyncTimerEvent(AsyncTimerEvent event) {

		//mark servers whose last heartbeat is older than the interval as down, and recovered ones as up again
		for(Map.Entry<String,Date> entry : lastHeartBeats.entrySet()){
			// With an interval of 3000, a pass value of 3500 marks the server down and 2000 keeps
			// it up or brings it back. A server that stays stale gets a down event again on every
			// tick.
			if(TimeUtil.getTimePass(entry.getValue()) > heartBeatInterval){
				log.debug("Sending server down event: "+entry.getKey());
				servers.put(entry.getKey(), false);
				remoteEventManager.sendEvent(new ServerStatusEvent(entry.getKey(), false));
			}else{
				Boolean up = servers.get(entry.getKey());
				// An up event goes out only for an entry recorded as false. An inbox that is
				// absent from servers sends nothing here.
				if(null != up && !up){

					log.debug("Sending server up event: "+entry.getKey());
					servers.put(entry.getKey(), true);
					remoteEventManager.sendEvent(new ServerStatusEvent(entry.getKey(), true));
				}
			}
		}
	}

	/**
	 * The broadcast payload: the server inbox plus whether it is now up.
	 */
	class ServerStatusEvent extends AsyncEvent{

		String server;

		boolean up;

		public String getServer() {
			return server;
		}

		public ServerStatusEvent(String server, boolean up) {
			super();
			this.server = server;
			this.up = up;
		}

		public boolean isUp() {
			return up;
		}


	}

	/**
	 * With no shutdown time configured the server only stops through an explicit shutdown().
	 */
	private void registerShutdownTime() throws ParseException{

		if(null == shutdownTime){
			return;
		}

		// The time uses the "HH:mm:ss" pattern, for example "17:30:00". A bad value throws a
		// ParseException out of init().
		Date endTime = TimeUtil.parseTime("HH:mm:ss", shutdownTime);
		scheduleManager.scheduleTimerEvent(endTime, this, shutdownEvent);

	}

	/**
	 * Any exception here propagates. OmsProvider.start logs it and leaves the window open.
	 */
	public void init() throws Exception {

		initializeDependencies();

		connector.setupCommunication();

		subscribeToEvents();

		startScheduler();

	}

	private void startScheduler() throws ParseException {

		// The repeating timer delivers timerEvent to onEvent every heartBeatInterval, which drives
		// processAsyncTimerEvent.
		scheduleManager.scheduleRepeatTimerEvent(heartBeatInterval,this,timerEvent);

		registerShutdownTime();
	}


	private void initializeDependencies() throws Exception {

		log.debug("ScheduleManager initialized");

		// The scheduler is initialised before plugins and before startScheduler schedules anything
		// on it.
		scheduleManager.init();

		if(null != plugins)
			for(IPlugin plugin : plugins){
				plugin.init();
			}

	}

	private void subscribeToEvents() {

		 remoteEventManager.subscribe(NodeInfoEvent.class, this);

		 remoteEventManager.subscribe(DownStreamReadyEvent.class, this);

		 remoteEventManager.subscribe(AsyncTimerEvent.class, this);

		 remoteEventManager.subscribe(NewOrderEventRequest.class, this);

		 remoteEventManager.subscribe(AmendOrderEventRequest.class, this);

		 remoteEventManager.subscribe(CancelOrderEventRequest.class, this);

		 remoteEventManager.subscribe(ServerReadyEvent.class, this);

		 remoteEventManager.subscribe(ServerHeartBeatEvent.class, this);

	}

	public void uninit(){

		log.info("uninitialising server");

		if(null != plugins)
			for(int i=plugins.size() ; i>0; i--){
				plugins.get(i-1).uninit();
			}

		unsubscribeEvents();

		persistenceManager.uninit();

		// The remote event manager goes last, after unsubscribing and persistence shutdown.
		remoteEventManager.uninit();

	}

	private void unsubscribeEvents() {

		remoteEventManager.unsubscribe(NodeInfoEvent.class, this);

		 remoteEventManager.unsubscribe(DownStreamReadyEvent.class, this);

		 remoteEventManager.unsubscribe(AsyncTimerEvent.class, this);

		 remoteEventManager.unsubscribe(NewOrderEventRequest.class, this);

		 remoteEventManager.unsubscribe(AmendOrderEventRequest.class, this);

		 remoteEventManager.unsubscribe(CancelOrderEventRequest.class, this);

		 remoteEventManager.unsubscribe(ServerReadyEvent.class, this);

		 remoteEventManager.unsubscribe(ServerHeartBeatEvent.class, this);

	}

	public void shutdown(){

		log.debug("");
		log.debug(">>>> CLOSING DOWN OMS SERVER, PLEASE WAIT FOR ALL COMPONENTS CLEAN SHUTDOWN <<<");
		log.debug("");

		//stop scheduler
		scheduleManager.cancelTimerEvent(timerEvent);

		//notify clients that the server is shutting down
		remoteEventManager.sendEvent(new ServerShutdownEvent());

		// Waits 2000 ms between sending the shutdown notice and tearing down the remote event
		// manager. An interrupt cuts the wait short and the teardown still runs.
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
		}

		//clean up the resource
		uninit();

		// Ends the JVM here, so code after a shutdown() call, as in OmsProvider.stop, does not
		// run.
		System.exit(0);

	}

	public List<IPlugin> getPlugins() {
		return plugins;
	}

	public void setPlugins(List<IPlugin> plugins) {
		this.plugins = plugins;
	}

	public int getHeartBeatInterval() {
		return heartBeatInterval;
	}

	public void setHeartBeatInterval(int heartBeatInterval) {
		this.heartBeatInterval = heartBeatInterval;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = applicationContext;
	}

	public String getShutdownTime() {
		return shutdownTime;
	}

	public void setShutdownTime(String shutdownTime) {
		this.shutdownTime = shutdownTime;
	}

	public boolean isHeadless() {
		return headless;
	}

	public void setHeadless(boolean headless) {
		this.headless = headless;
	}

	public void processServerHeartBeatEvent(ServerHeartBeatEvent event) {
		// The time is stored per sender without checking the servers map. The timer's next tick
		// reads it.
		lastHeartBeats.put(event.getSender(), Clock.getInstance().now());
	}

	/**
	 * Dispatch is by instanceof in a fixed order, the scheduled shutdown timer matched by identity
	 * before the other timers. A subtype is handled by the first matching branch, and unmatched
	 * events are ignored.
	 */
	public void onEvent(AsyncEvent asyncevent) {

		if ( asyncevent instanceof NodeInfoEvent ){

			processNodeInfoEvent((NodeInfoEvent) asyncevent);

		}else if ( asyncevent instanceof DownStreamReadyEvent ){

			processDownStreamReadyEvent((DownStreamReadyEvent) asyncevent);

		}else if ( asyncevent == shutdownEvent ){

			shutdown();

		}else if ( asyncevent instanceof AsyncTimerEvent ){

			// Reached by the repeating heartbeat timer and any AsyncTimerEvent other than
			// shutdownEvent.
			processAsyncTimerEvent((AsyncTimerEvent) asyncevent);

		}else if ( asyncevent instanceof NewOrderEventRequest ){

			processNewOrderEventRequest((NewOrderEventRequest) asyncevent);

		}else if ( asyncevent instanceof AmendOrderEventRequest ){

			processAmendOrderEventRequest((AmendOrderEventRequest) asyncevent);

		}else if ( asyncevent instanceof CancelOrderEventRequest ){

			processCancelOrderEventRequest((CancelOrderEventRequest) asyncevent);

		}else if ( asyncevent instanceof ServerHeartBeatEvent ){

			processServerHeartBeatEvent((ServerHeartBeatEvent) asyncevent);

		}

	}

}
