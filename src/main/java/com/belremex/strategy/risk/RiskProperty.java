/*
 * Holds one named risk value, stamped with its write time and the server it belongs to.
 * PersistenceManager reads and writes rows per server by name, and AlgoRiskManager collects them
 * into name-to-value maps.
 */
package com.belremex.strategy.risk;

import java.io.Serializable;
import java.util.Date;

/**
 * A named risk limit or running value of one server (serverId is IdGenerator's system id).
 */
public class RiskProperty implements Serializable {
	private static final long serialVersionUID = 1L;
	private Long id;
	private String name;
	/**
	 * Kept as a string and handed unparsed to RiskCheck.init through AlgoRiskManager's maps.
	 */
	private String value;
	private Date timeStamp;
	private String serverId;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Date getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}
}
