/*
 * Converts between OrderSide and FIX Side tag strings: "1" is buy, "2" is sell and "5" is sell
 * short. Any other string or side throws DataConvertException. It keeps the same codes as the
 * character mapping in FixUtils.
 */
package com.belremex.server.downstream.fix.converter;

import com.belremex.common.business.util.DataConvertException;
import com.belremex.common.business.util.IDataConverter;
import com.belremex.common.type.OrderSide;

public class FixSideConverter implements IDataConverter
{
	
	public Object fromString(String value) throws DataConvertException
	{
		
		if (value.equals("1"))
		{
			return OrderSide.Buy;
		}
		else if (value.equals("2"))
		{
			return OrderSide.Sell;
		}
		else if (value.equals("5"))
		{
			return OrderSide.SS;
		}
		else
		{
			throw new DataConvertException("Fix side not handdled: " + value);
		}
	}
	
	public String toString(Object object) throws DataConvertException
	{
		// A non-OrderSide argument throws ClassCastException, and null throws NullPointerException
		// at the first equals call.
		OrderSide side = (OrderSide) object;
		if (side.equals(OrderSide.Buy))
		{
			return "1";
		}
		else if (side.equals(OrderSide.Sell))
		{
			return "2";
		}
		else if (side.equals(OrderSide.SS))
		{
			return "5";
		}
		else
		{
			throw new DataConvertException("Can't convert value to FIX side: " + object);
		}
	}
	
}
