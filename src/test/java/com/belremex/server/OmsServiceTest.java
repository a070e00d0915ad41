/*
 * Tests the OMS service in three ways: the running test server's node info and login window, the
 * server status tracked from another server's heartbeats, and the program started as its own JVM
 * until it shuts down at a set time. The window test builds the login page on the JavaFX thread
 * and collects the text of every labelled control. The heartbeat test registers a fake server,
 * feeds it heartbeats, stops, and waits for the status events. The process test gives the child
 * JVM its own broker port and database so it doesn't share them with the test server.
 */
package com.belremex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belremex.common.event.AsyncEvent;
import com.belremex.common.event.IRemoteEventManager;
import com.belremex.common.event.system.NodeInfoEvent;
import com.belremex.common.event.system.ServerHeartBeatEvent;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class OmsServiceTest {

	@Test
	void startPublishesNodeInfoAndShowsTheWindow() throws Exception {
		TestServer server = TestServer.get();
		assertEquals(server.inbox(), server.nodeInfo.getInbox());

		LinkedBlockingQueue<Stage> shown = new LinkedBlockingQueue<Stage>();
		// JavaFX stages must be made on the FX application thread; the queue hands the stage back
		// to the test thread.
		Platform.runLater(() -> {
			Stage stage = new Stage();
			server.bean(OmsProvider.class).loginPage(stage);
			shown.add(stage);
		});
		// poll gives null after 10 s, which fails on getTitle.
		Stage stage = shown.poll(10, TimeUnit.SECONDS);
		assertEquals("FIRST 3.0", stage.getTitle());
		List<String> texts = new ArrayList<String>();
		collect(stage.getScene().getRoot(), texts);
		assertTrue(texts.containsAll(List.of("CTCL:", "Logged On:", "False", "Orders/Trades:", "0/0", "Login")), texts.toString());
	}

	private static void collect(Node node, List<String> texts) {
		if (node instanceof Labeled) {
			texts.add(((Labeled) node).getText());
		}
		// Labeled controls are Parents too; not descending into them keeps only their own text and
		// none from their inner nodes.
		if (node instanceof Parent && !(node instanceof Labeled)) {
			for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
				collect(child, texts);
			}
		}
	}

	@Test
	void serverIsMarkedDownWhenHeartbeatsStopAndUpWhenTheyResume() throws Exception {
		TestServer server = TestServer.get();
		LinkedBlockingQueue<OmsService.ServerStatusEvent> status = new LinkedBlockingQueue<OmsService.ServerStatusEvent>();
		server.bean(IRemoteEventManager.class).subscribe(OmsService.ServerStatusEvent.class,
				e -> status.add((OmsService.ServerStatusEvent) e));
		String other = "test.server.S1";
		// Announces a second server on the node channel so its heartbeats get tracked.
		server.client().publishRemoteEvent("prod.server.node", new NodeInfoEvent(other, null, true, true, other, other));
		for (int i = 0; i < 5; i++) {
			heartBeat(server, other);
			TimeUnit.MILLISECONDS.sleep(300);
		}
		// Heartbeats 300 ms apart for about 1.5 s must raise no status event.
		assertTrue(status.isEmpty(), "up while heartbeats arrive");
		// With heartbeats stopped, a down event must come within 5 s.
		OmsService.ServerStatusEvent down = status.poll(5, TimeUnit.SECONDS);
		assertEquals(other, down.getServer());
		assertFalse(down.isUp());
		// heartbeats resume, each within the interval, as a live server sends them
		OmsService.ServerStatusEvent up = down;
		// Up to 30 heartbeats, each followed by a 300 ms wait, until an up event arrives.
		for (int i = 0; i < 30 && (up == null || !up.isUp()); i++) {
			heartBeat(server, other);
			up = status.poll(300, TimeUnit.MILLISECONDS);
		}
		assertNotNull(up);
		assertTrue(up.isUp());
		assertEquals(other, up.getServer());
	}

	private static void heartBeat(TestServer server, String sender) {
		AsyncEvent heartBeat = new ServerHeartBeatEvent(sender, null);
		server.client().publish(heartBeat);
	}

	@Test
	void startCommandInitialisesTheServiceAndShutsDownAtShutdownTime() throws Exception {
		// Shutdown is set 15 s ahead as a time of day in HH:mm:ss.
		String shutdownTime = new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis() + 15000));
		File output = Files.createTempFile("oms", ".log").toFile();
		Process process = startProgram(output, "-Doms.shutdownTime=" + shutdownTime);
		try {
			// waitFor returns false after 60 s if the process still runs; exit code 0 means a
			// normal shutdown.
			assertTrue(process.waitFor(60, TimeUnit.SECONDS), "exits at the shutdown time");
			assertEquals(0, process.exitValue());
			String log = Files.readString(output.toPath());
			assertTrue(log.contains("OMSService initialized"), log);
			assertTrue(log.contains("Published OMS node info"), log);
		} finally {
			// Kills the child JVM if it is still running when the test ends.
			process.destroyForcibly();
		}
	}

	/** Runs OmsProvider in its own JVM, with JavaFX on the module path as javafx:run does. */
	private static Process startProgram(File output, String... properties) throws Exception {
		// Uses the surefire test class path when it is set, else the JVM's own.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		List<String> modules = new ArrayList<String>();
		List<String> rest = new ArrayList<String>();
		for (String entry : classPath.split(File.pathSeparator)) {
			(entry.contains("openjfx") ? modules : rest).add(entry);
		}
		List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
				"--module-path", String.join(File.pathSeparator, modules), "--add-modules", "javafx.controls",
				"-cp", String.join(File.pathSeparator, rest),
				"-Doms.broker.url=tcp://localhost:" + TestServer.freePort(),
				"-Doms.db.url=jdbc:h2:" + Files.createTempDirectory("oms-db") + "/oms"));
		command.addAll(List.of(properties));
		command.add("com.belremex.server.OmsProvider");
		// Standard error is merged into standard output, which goes to the file the test reads.
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
	}
}
