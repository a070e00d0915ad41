package com.belremex.common.staticdata;

import com.belremex.common.business.RefDataField;
import com.belremex.common.data.DataObject;

/**
 * In-memory reference data of one instrument, keyed by RefDataField values.
 */
public class RefData extends DataObject {
	private static final long serialVersionUID = 1L;

	public int getLotSize() {
		return get(int.class, RefDataField.LOT_SIZE.value());
	}

	public String getSymbol() {
		return get(String.class, RefDataField.SYMBOL.value());
	}
}
