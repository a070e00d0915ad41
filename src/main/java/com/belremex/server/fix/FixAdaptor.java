/*
 * Acts as the single QuickFIX/J Application for every session in a settings file and fans
 * callbacks out per session. The constructor reads the settings. init builds an acceptor or an
 * initiator on them and starts it. onCreate asks the subclass for a per-session application and
 * stores it. Each later callback looks that application up by SessionID and forwards to it, so the
 * subclass object sees the full callback set for its own session only.
 */
package com.belremex.server.fix;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quickfix.Application;
import quickfix.ConfigError;
import quickfix.Connector;
import quickfix.DefaultMessageFactory;
import quickfix.DoNotSend;
import quickfix.FieldNotFound;
import quickfix.IncorrectDataFormat;
import quickfix.IncorrectTagValue;
import quickfix.MemoryStoreFactory;
import quickfix.Message;
import quickfix.RejectLogon;
import quickfix.SLF4JLogFactory;
import quickfix.SessionID;
import quickfix.SessionSettings;
import quickfix.SocketAcceptor;
import quickfix.SocketInitiator;
import quickfix.UnsupportedMessageType;

/**
 * Runs the QuickFIX/J sessions of a settings file (ConnectionType initiator or acceptor) and
 * hands each session's callbacks to the application that createFixSession gives for it.
 */
public abstract class FixAdaptor<T extends Application> implements Application {

	private static final Logger log = LoggerFactory.getLogger(FixAdaptor.class);

	private final SessionSettings settings;

	private Connector connector;

	/**
	 * Filled in onCreate; every other callback reads from it by SessionID.
	 */
	private final Map<SessionID, T> sessions = new ConcurrentHashMap<SessionID, T>();

	public FixAdaptor(String settingFile) throws FixException {
		// Try-with-resources closes the file; the settings are parsed completely here, so init
		// never reads the file.
		try (InputStream in = new FileInputStream(settingFile)) {
			settings = new SessionSettings(in);
		} catch (IOException | ConfigError e) {
			// Both read and parse failures are turned into FixException carrying only the cause's
			// message.
			throw new FixException("Can't read FIX settings " + settingFile + ": " + e.getMessage());
		}
	}

	protected abstract T createFixSession(SessionID sessionID);

	/** Creates the sessions and starts connecting (initiator) or listening (acceptor). */
	public void init() throws FixException {
		try {
			// Read from the default section; a missing key raises ConfigError. Any value other
			// than "acceptor", ignoring case, builds an initiator.
			String type = settings.getString("ConnectionType");
			if ("acceptor".equalsIgnoreCase(type)) {
				// MemoryStoreFactory keeps sequence numbers and sent messages only in memory, so
				// they start over with each process.
				connector = new SocketAcceptor(this, new MemoryStoreFactory(), settings,
						new SLF4JLogFactory(settings), new DefaultMessageFactory());
			} else {
				connector = new SocketInitiator(this, new MemoryStoreFactory(), settings,
						new SLF4JLogFactory(settings), new DefaultMessageFactory());
			}
			// After start, logons and messages come back on QuickFIX/J threads through the
			// callbacks below.
			connector.start();
			log.info("FIX " + type + " started");
		} catch (ConfigError e) {
			throw new FixException("Can't start FIX sessions: " + e.getMessage());
		}
	}

	public void onCreate(SessionID sessionID) {
		// The application is stored before its own onCreate runs, so lookups made during that call
		// find it.
		T session = createFixSession(sessionID);
		sessions.put(sessionID, session);
		session.onCreate(sessionID);
	}

	public void onLogon(SessionID sessionID) {
		sessions.get(sessionID).onLogon(sessionID);
	}

	public void onLogout(SessionID sessionID) {
		sessions.get(sessionID).onLogout(sessionID);
	}

	public void toAdmin(Message message, SessionID sessionID) {
		sessions.get(sessionID).toAdmin(message, sessionID);
	}

	public void fromAdmin(Message message, SessionID sessionID)
			throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue, RejectLogon {
		sessions.get(sessionID).fromAdmin(message, sessionID);
	}

	public void toApp(Message message, SessionID sessionID) throws DoNotSend {
		sessions.get(sessionID).toApp(message, sessionID);
	}

	public void fromApp(Message message, SessionID sessionID)
			throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue, UnsupportedMessageType {
		// Declared exceptions from the session application pass straight back to QuickFIX/J.
		sessions.get(sessionID).fromApp(message, sessionID);
	}
}
