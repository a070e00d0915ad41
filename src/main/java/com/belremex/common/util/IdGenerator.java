package com.belremex.common.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Makes ids unique to this server: the prefix, then a counter seeded by the start time so that
 * ids do not repeat across restarts. The system id names this server (its inbox).
 */
public class IdGenerator {

	private static final IdGenerator instance = new IdGenerator();

	private final AtomicLong counter = new AtomicLong(System.currentTimeMillis());

	private String prefix = "";

	private String systemId;

	public static IdGenerator getInstance() {
		return instance;
	}

	public String getNextID() {
		return prefix + counter.incrementAndGet();
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}
}
