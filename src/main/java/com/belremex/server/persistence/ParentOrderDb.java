/*
 * Typed subclass of TextObject that adds nothing, passing its constructor arguments straight to
 * TextObject.
 */
package com.belremex.server.persistence;

import com.belremex.common.type.PersistType;

import java.util.Date;

public class ParentOrderDb extends TextObject {

    private static final long serialVersionUID = 7861415236682494413L;

    public ParentOrderDb(String id, PersistType persistType, Date timeStamp, String xml, int line) {
        super(id, persistType, timeStamp, xml, line);
    }

}
