/*
 * Checked exception that FixUtils throws when an order side cannot be mapped.
 */
package com.belremex.server.downstream.fix;

public class FixConvertException extends Exception
{
	private static final long serialVersionUID = 1124127814050065194L;
	
	public FixConvertException(String msg)
	{
		super(msg);
	}
}
