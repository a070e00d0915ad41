package com.belremex.common.business.util;

/**
 * Maps a value to and from its text form in a wire protocol.
 */
public interface IDataConverter {

	Object fromString(String value) throws DataConvertException;

	String toString(Object object) throws DataConvertException;
}
