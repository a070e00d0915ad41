package com.belremex.server.persistence;

import com.belremex.common.type.PersistType;

import java.io.Serializable;
import java.util.Date;

/**
 * An object kept as text: its id, what kind of record it is, when it was written, the text and
 * its line number.
 */
public class TextObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private PersistType persistType;

	private Date timeStamp;

	private String xml;

	private int line;

	public TextObject(String id, PersistType persistType, Date timeStamp, String xml, int line) {
		this.id = id;
		this.persistType = persistType;
		this.timeStamp = timeStamp;
		this.xml = xml;
		this.line = line;
	}
}
