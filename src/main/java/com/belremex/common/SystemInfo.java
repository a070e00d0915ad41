package com.belremex.common;

/**
 * Where this server stands on the bus: its environment, category and id, set in conf/oms.xml.
 */
public class SystemInfo {

	private String env;

	private String category;

	private String id;

	public String getEnv() {
		return env;
	}

	public void setEnv(String env) {
		this.env = env;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
