/*
 * Converts between OrderType and FIX OrdType tag strings for the generic converter interface: "1"
 * is market and "2" is limit. Any other value throws DataConvertException in either direction.
 */
package com.belremex.server.downstream.fix.converter;

import com.belremex.common.business.util.DataConvertException;
import com.belremex.common.business.util.IDataConverter;
import com.belremex.common.type.OrderType;

public class FixOrdTypeConverter implements IDataConverter
{
	
	public Object fromString(String value) throws DataConvertException
	{
		
		// A null value throws NullPointerException here rather than DataConvertException.
		if (value.equals("1"))
		{
			return OrderType.Market;
		}
		else if (value.equals("2"))
		{
			return OrderType.Limit;
		}
		else
		{
			throw new DataConvertException("Fix OrdType not supported: " + value);
		}
	}
	
	public String toString(Object object) throws DataConvertException
	{
		// An argument that is not an OrderType fails with ClassCastException before any check.
		OrderType orderType = (OrderType) object;
		if (orderType.equals(OrderType.Market))
		{
			return "1";
		}
		else if (orderType.equals(OrderType.Limit))
		{
			return "2";
		}
		else
		{
			throw new DataConvertException("Can't convert to FIX OrdType: " + object);
		}
	}
}
