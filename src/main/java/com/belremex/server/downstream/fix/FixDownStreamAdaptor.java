/*
 * Gives the FixAdaptor base, which is built from a settings file, one injected downstream
 * connection for its FIX sessions. The connection must be set before createFixSession runs.
 */
package com.belremex.server.downstream.fix;

import com.belremex.server.fix.FixAdaptor;
import com.belremex.server.fix.FixException;
import com.belremex.server.fix.IFixDownStreamConnection;

import quickfix.SessionID;

public class FixDownStreamAdaptor extends FixAdaptor<IFixDownStreamConnection>
{
	private FixDownStreamConnection fixDownStreamConnection;
	
	public FixDownStreamAdaptor(String settingFile) throws FixException
	{
		super(settingFile);
	}

	@Override
	protected IFixDownStreamConnection createFixSession(SessionID sessionID)
	{
		// Every session gets this same object, so with several sessions the last session ID set
		// wins.
		fixDownStreamConnection.setSessionID(sessionID);
		return fixDownStreamConnection;
	}

	public void uninit()
	{
	}

	public FixDownStreamConnection getFixDownStreamConnection()
	{
		return fixDownStreamConnection;
	}

	public void setFixDownStreamConnection(FixDownStreamConnection fixDownStreamConnection)
	{
		this.fixDownStreamConnection = fixDownStreamConnection;
	}
}
