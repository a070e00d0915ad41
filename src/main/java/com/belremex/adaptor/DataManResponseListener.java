package com.belremex.adaptor;

/**
 * Gets each response that a DataMan reader decodes.
 */
public interface DataManResponseListener<T> {

	void processResponse(T response);
}
