/*
 * Typed subclass of TextObject that adds nothing. Its constructor passes the id, persist type,
 * timestamp, xml text and line straight to TextObject.
 */
package com.belremex.server.persistence;

import com.belremex.common.type.PersistType;

import java.util.Date;

public class MultiInstrumentStrategyDataDb extends TextObject {

    private static final long serialVersionUID = 3465310772084393362L;

    public MultiInstrumentStrategyDataDb(String id, PersistType persistType, Date timeStamp, String xml, int line) {
        super(id, persistType, timeStamp, xml, line);
    }
}
