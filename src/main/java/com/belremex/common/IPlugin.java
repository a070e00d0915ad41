package com.belremex.common;

/**
 * A part that OmsService starts in list order and stops in reverse order.
 */
public interface IPlugin {

	void init() throws Exception;

	void uninit();
}
