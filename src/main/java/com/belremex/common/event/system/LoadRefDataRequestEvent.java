package com.belremex.common.event.system;

import com.belremex.common.event.AsyncEvent;

/**
 * Loads a reference data file: "Contract File", "Security File", "Market Wide Position Limit",
 * "Trading Member Position Limit" or "Bhav Copy File".
 */
public class LoadRefDataRequestEvent extends AsyncEvent {

	private static final long serialVersionUID = 1L;

	private String filePath;
	private String refDataType;

	public LoadRefDataRequestEvent(String sender, String receiver) {
		super(sender, receiver);
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getRefDataType() {
		return refDataType;
	}

	public void setRefDataType(String refDataType) {
		this.refDataType = refDataType;
	}

	@Override
	public String toString() {
		return super.toString() + "[filePath=" + filePath + ", refDataType=" + refDataType + "]";
	}
}
