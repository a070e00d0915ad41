/*
 * Checked exception carrying only a message, declared by the FixAdaptor constructor.
 */
package com.belremex.server.fix;

public class FixException extends Exception
{
	private static final long serialVersionUID = -1336121645022059243L;
	
	public FixException(String msg)
	{
		super(msg);
	}
	
}
