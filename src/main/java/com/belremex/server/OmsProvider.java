/*
 * A JavaFX status window for the order server. Start-up configures logging, builds a Spring
 * context from conf/oms.xml and takes the "omsProvider" bean, which holds the OmsService,
 * ExchangeConnector and NseOMSServer wired into it. The window is built on that bean. It shows the
 * CTCL, the logged-on state, order and trade counts, and a table of client connections. Its Login
 * and Logout buttons run login() and logout(), which drive the downstream manager and the exchange
 * connector. The bean is passed to NseOMSServer as its ClientConnectionListener, so connect and
 * disconnect callbacks add rows to the table the window shows.
 */
package com.belremex.server;

import com.belremex.adaptor.nse.oms.ClientConnectionListener;
import com.belremex.adaptor.nse.oms.ExchangeConnector;
import com.belremex.adaptor.nse.oms.NseOMSServer;

import java.io.File;
import java.util.List;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.log4j.xml.DOMConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class OmsProvider extends Application implements IOmsProvider, ClientConnectionListener {
	private final static Logger log = LoggerFactory.getLogger(OmsProvider.class);
	/**
	 * Spring injects these collaborators into the bean, and start() copies them into the instance
	 * JavaFX launched. Any of them may be null, so each method here checks before using one.
	 */
	OmsService omsService = null;
	ExchangeConnector exchangeConnector = null;
	NseOMSServer nseOMSServer = null;

	/**
	 * Logs in through OmsService and also initialises the exchange connector when one is set, so
	 * both can run. A connector failure is logged and not thrown, so the Login handler still goes
	 * on to read the resulting state.
	 */
	@Override
	public void login() {
		log.info("omsService:"+omsService);
		if(omsService != null){
			omsService.downStreamManager.login();
		}
		if(exchangeConnector != null){
			try {
				exchangeConnector.init();
			} catch (Exception e) {
				log.error("Error while logging to exchange:",e);
			}
		}
	}

	/**
	 * Mirrors login(). It is called from the Logout button and again from stop() at application
	 * exit.
	 */
	@Override
	public void logout() {
		if(omsService != null){
			omsService.downStreamManager.logout();
		}
		if(exchangeConnector != null){
			try {
				exchangeConnector.uninit();
			} catch (Exception e) {
				log.error("Error while logging to exchange:",e);
			}
		}
	}

	@Override
	public List<String> getConnectedServers() {
		return null;
	}

	@Override
	public void setNewPassword(String password) {

	}

	public OmsService getOmsService() {
		return omsService;
	}

	public void setOmsService(OmsService omsService) {
		this.omsService = omsService;
	}

	/**
	 * OmsService wins when both are set, the connector id is used only without one, and with
	 * neither set the label gets an empty string.
	 */
	@Override
	public String getCTCL() {
		if(omsService != null){
			return omsService.downStreamManager.getCTCL();
		}
		if(exchangeConnector != null){
			return exchangeConnector.getId();
		}
		return "";
	}

	public void start(Stage primaryStage) throws Exception {
		// Logging is configured before the Spring context is built, so bean construction already
		// logs through conf/log4j.xml.
		DOMConfigurator.configure("conf/log4j.xml");
		String configFile = "conf/oms.xml";
		ApplicationContext context = new FileSystemXmlApplicationContext(configFile);

		// The launched instance and this bean are separate objects. The setters run only on the
		// bean.
		OmsProvider omsProvider = (OmsProvider) context.getBean("omsProvider");
		// JavaFX calls stop() on this instance, so it takes the bean's parts to shut them down.
		omsService = omsProvider.getOmsService();
		exchangeConnector = omsProvider.getExchangeConnector();
		nseOMSServer = omsProvider.getNseOMSServer();

		// The window is built on the bean, so its table and data list are the ones that receive
		// rows from onConnect and onDisConnect below.
		omsProvider.loginPage(primaryStage);

		// A failing init is only logged, and the window stays open with downstream not ready.
		if(omsProvider.getOmsService()!= null){
			try {
				omsProvider.getOmsService().init();
				log.info("OMSService initialized");
			} catch (Exception e) {
				log.error("Error:"+e.getMessage(), e);
			}
		}
		if(omsProvider.getNseOMSServer() != null){
			omsProvider.getNseOMSServer().init(omsProvider);
		}
	}
	/**
	 * The table shares the data list below. Rows are prepended by the connection callbacks and
	 * never removed.
	 */
	private TableView<Client> table = new TableView<Client>();

	private final ObservableList<Client> data = FXCollections.observableArrayList();

	/**
	 * One table row. The PropertyValueFactory names "clientId" and "status" must match the
	 * getters' property names, because the class has no xxxProperty() methods and JavaFX falls
	 * back to the getters.
	 */
	public static class Client {

		private final SimpleIntegerProperty clientId;
		private final SimpleStringProperty status;

		private Client(int clientId, String status) {
			this.clientId = new SimpleIntegerProperty(clientId);
			this.status = new SimpleStringProperty(status);
		}

		public int getClientId() {
			return clientId.get();
		}

		public void setClientId(int clientId) {
			this.clientId.set(clientId);
		}

		public String getStatus() {
			return status.get();
		}

		public void setStatus(String status) {
			this.status.set(status);
		}
	}

	private void addTable(TableView<Client> table, ObservableList<Client> data, GridPane grid) {
		TableColumn<Client, Integer> clientIdCol = new TableColumn<Client, Integer>("Client Id");
		clientIdCol.setMinWidth(100);
		clientIdCol.setCellValueFactory(new PropertyValueFactory<Client, Integer>("clientId"));

		TableColumn<Client, String> statusCol = new TableColumn<Client, String>("Status");
		statusCol.setMinWidth(100);
		statusCol.setCellValueFactory(new PropertyValueFactory<Client, String>("status"));

		table.setItems(data);
		table.getColumns().addAll(clientIdCol, statusCol);
	}

	public void loginPage(Stage primaryStage){
		primaryStage.setTitle("FIRST 3.0");
		GridPane grid = new GridPane();
		grid.setAlignment(Pos.CENTER);
		grid.setHgap(10);
		grid.setVgap(10);
		grid.setPadding(new Insets(25, 25, 25, 25));
		final Scene scene = new Scene(new Group(), 525, 475);
		primaryStage.setScene(scene);

		Text scenetitle = new Text("Welcome");
		grid.add(scenetitle, 0, 0, 2, 1);
		scenetitle.setId("welcome-text");

		Label ctclLabel = new Label("CTCL:");
		grid.add(ctclLabel, 0, 1);

		// The CTCL is read once when the window is built and is not refreshed later.
		Label ctcl = new Label(getCTCL());
		grid.add(ctcl, 1, 1);

		Label isLoggedOn = new Label("Logged On:");
		grid.add(isLoggedOn, 0, 2);

		Label loggedOnValue = new Label("False");
		grid.add(loggedOnValue, 1, 2);

		Label orderCount = new Label("Orders/Trades:");
		grid.add(orderCount, 0, 3);

		Label orderCountValue = new Label("0/0");
		grid.add(orderCountValue, 1, 3);
		// The counts are polled every second for as long as the window lives. Without an
		// OmsService no timeline is created and the label stays "0/0".
		if(omsService != null){
			Timeline orderCountRefresh = new Timeline(new KeyFrame(Duration.seconds(1), new EventHandler<ActionEvent>() {
				public void handle (ActionEvent e) {
					orderCountValue.setText(omsService.downStreamManager.getOrderCount() + "/"
							+ omsService.downStreamManager.getTradeCount());
				}
			}));
			orderCountRefresh.setCycleCount(Animation.INDEFINITE);
			orderCountRefresh.play();
		}

		Button logoutBtn = new Button("Logout");
		HBox hbLogoutBtn = new HBox(10);
		hbLogoutBtn.setAlignment(Pos.BOTTOM_RIGHT);
		hbLogoutBtn.getChildren().add(logoutBtn);
		// The Logout button starts hidden and swaps visibility with Login according to the ready
		// state read after each action.
		logoutBtn.setVisible(false);
		grid.add(hbLogoutBtn, 0, 5);

		Button btn = new Button("Login");
		HBox hbBtn = new HBox(10);
		hbBtn.setAlignment(Pos.BOTTOM_RIGHT);
		hbBtn.getChildren().add(btn);
		grid.add(hbBtn, 1, 5);

		final Text actiontarget = new Text();
		grid.add(actiontarget, 1, 6);
		actiontarget.setId("actiontarget");
		btn.setOnAction(new EventHandler<ActionEvent>() {
			public void handle (ActionEvent e) {
				log.info("Going to login to exchange");
				// login() is the bean's method, because loginPage was called on the bean.
				login();
				btn.setVisible(false);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					log.error("Error while sleeping",e1);
				}
				// The state is read after a 1000 ms pause. OmsService's allReady() takes
				// precedence, and the NSE connector's state is used only when there is no
				// OmsService.
				boolean downstreamReady=false;
				if(omsService != null) {
					downstreamReady = omsService.downStreamManager.allReady();
				}else if(getNseOMSServer() !=null) {
					downstreamReady =getNseOMSServer().getExchangeConnector().getState();
				}
				log.info("downstreamReady: "+(downstreamReady));
				// A failed login leaves Login visible so it can be retried. On success Login is
				// hidden and Logout is shown.
				btn.setVisible(!downstreamReady);
				logoutBtn.setVisible(downstreamReady);
				loggedOnValue.setText(downstreamReady+"");
			}
		});
		logoutBtn.setOnAction(new EventHandler<ActionEvent>() {
			public void handle (ActionEvent e) {
				log.info("Going to logout from exchange");
				logout();
				logoutBtn.setVisible(false);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					log.error("Error while sleeping",e1);
				}
				boolean downstreamReady=false;
				if(omsService != null) {
					downstreamReady = omsService.downStreamManager.allReady();
				}else if(getNseOMSServer() !=null) {
					downstreamReady =getNseOMSServer().getExchangeConnector().getState();
				}
				log.info("downstreamReady: "+(downstreamReady));
				// If the downstream still reports ready after logout, Logout stays visible and the
				// label keeps "true".
				logoutBtn.setVisible(downstreamReady);
				btn.setVisible(!downstreamReady);
				loggedOnValue.setText(downstreamReady+"");
			}
		});

		addTable(table, data,grid);

		final HBox hbox = new HBox();
		hbox.setSpacing(5);
		hbox.setPadding(new Insets(10, 0, 0, 10));
		hbox.getChildren().addAll(grid, table);
		((Group) scene.getRoot()).getChildren().addAll(hbox);
		File f = new File("application.css");
		// The absolute path is turned into a file URL, with backslashes changed to forward
		// slashes. application.css is resolved against the working directory.
		scene.getStylesheets().add("file:///" + f.getAbsolutePath().replace("\\", "/"));

		primaryStage.show();
	}
	/**
	 * JavaFX calls this on the launched instance, which holds the bean's parts copied in start().
	 * omsService.shutdown() ends the process itself, so the exit below is reached only without an
	 * OmsService.
	 */
	public void stop(){
		log.info("Going to shutdown the service");
		logout();
		if(omsService != null){
			omsService.shutdown();
		}
		System.exit(0);
	}
	public static void main(String[] args){
		launch();
	}
	public ExchangeConnector getExchangeConnector() {
		return exchangeConnector;
	}
	public void setExchangeConnector(ExchangeConnector exchangeConnector) {
		this.exchangeConnector = exchangeConnector;
	}
	public NseOMSServer getNseOMSServer() {
		return nseOMSServer;
	}
	public void setNseOMSServer(NseOMSServer nseOMSServer) {
		this.nseOMSServer = nseOMSServer;
	}

	@Override
	public void onConnect(int clientId) {
		// Each connect or disconnect adds a new row at index 0, newest first. A client that
		// reconnects appears once per event, not as an updated row.
		data.add(0, new Client(clientId, "Logged In"));
		log.info("onConnect. clientId:"+clientId);
	}

	@Override
	public void onDisConnect(int clientId) {
		log.info("onDisConnect. clientId:"+clientId);
		data.add(0, new Client(clientId, "Logged Out"));
	}
}
