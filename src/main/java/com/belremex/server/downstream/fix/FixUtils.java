/*
 * Static conversions between the application's order side and order type enums and QuickFIX/J
 * field character codes. Side conversions cover buy, sell and sell short in both directions and
 * throw FixConvertException for anything else. Order type conversions map only market explicitly
 * and treat every other value as limit, so they never throw even though they declare it.
 */
package com.belremex.server.downstream.fix;

import com.belremex.common.type.ExchangeOrderType;
import com.belremex.common.type.OrderSide;
import com.belremex.common.type.OrderType;

import quickfix.field.OrdType;
import quickfix.field.Side;

public class FixUtils
{
	public static char toFixOrderSide(OrderSide side) throws FixConvertException
	{
		if (side == OrderSide.Buy)
		{
			return Side.BUY;
		}
		else if (side == OrderSide.Sell)
		{
			return Side.SELL;
		}
		else if (side == OrderSide.SS)
		{
			return Side.SELL_SHORT;
		}
		else
		{
			// Reached for any other enum constant and for null, since null matches no branch.
			throw new FixConvertException("toFixOrderSide: cant map side " + side);
		}
	}
	
	public static OrderSide fromFixOrderSide(char fixOrdSide)  throws FixConvertException
	{	
		if (fixOrdSide == Side.BUY)
		{
			return OrderSide.Buy;
		}
		else if (fixOrdSide == Side.SELL)
		{
			return OrderSide.Sell;
		}
		else if (fixOrdSide == Side.SELL_SHORT)
        {
            return OrderSide.SS;
        }
		else
		{
			throw new FixConvertException("fromFixOrderSide: cant map side " + fixOrdSide);
		}
	}
	
	public static char toFixExchangeOrderType(ExchangeOrderType exchangeOrderType) throws FixConvertException
	{
		char fixOrderType = 0;
		
		if (exchangeOrderType == ExchangeOrderType.MARKET)
		{
			fixOrderType = OrdType.MARKET;
		}
		else
		{
			// Every non-market exchange type, null included, becomes LIMIT.
			fixOrderType = OrdType.LIMIT;
		}
		return fixOrderType;
	}
	public static ExchangeOrderType fromFixExchangeOrderType(char fixOrderType) throws FixConvertException
	{
		ExchangeOrderType exchangeOrderType;
		
		if (fixOrderType == OrdType.MARKET)
		{
			exchangeOrderType = ExchangeOrderType.MARKET;
		}
		else
		{
			// Any character other than the market code decodes as LIMIT.
			exchangeOrderType = ExchangeOrderType.LIMIT;
		}
		return exchangeOrderType;
	}
	
	public static char toFixOrderType(OrderType orderType) throws FixConvertException
	{
		char fixOrderType = 0;
		
		if (orderType == OrderType.Market)
		{
			fixOrderType = OrdType.MARKET;
		}
		else
		{
			// Every non-market order type, null included, becomes LIMIT.
			fixOrderType = OrdType.LIMIT;
		}
		return fixOrderType;
	}
	public static OrderType fromFixOrderType(char fixOrderType) throws FixConvertException
	{
		OrderType orderType = null;
		
		if (fixOrderType == OrdType.MARKET)
		{
			orderType = OrderType.Market;
		}
		else
		{
			// Any character other than the market code decodes as Limit.
			orderType = OrderType.Limit;
		}
		return orderType;
	}
}
