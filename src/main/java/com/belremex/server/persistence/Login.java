/*
 * Serializable record of one user's login, filled through its constructors and setters: user id,
 * password, admin flag, last login time and server id.
 */
package com.belremex.server.persistence;

import java.io.Serializable;
import java.sql.Timestamp;

public class Login implements Serializable
{
	private static final long	serialVersionUID	= -1484287634457529248L;
	private String		userid;
	private String		password;
	/**
	 * Defaults to false, but setAdmin accepts null, after which isAdmin throws
	 * NullPointerException when unboxing.
	 */
	private Boolean           			admin 				= false;
	private Timestamp 					lastLoginTime;
	private String serverId;
	
	public Login()
	{
		
	}
	
	/**
	 * Leaves admin false and the login time and server id null.
	 */
	public Login(String userId,String password)
	{
		 userid= userId;
		 this.password = password;
	}
	public String getUserid()
	{
		return userid;
	}
	
	public void setUserid(String userId)
	{
		 userid= userId;
	}
	
	public String getPassword()
	{
		return password;
	}
	
	public void setPassword(String password)
	{
		 this.password = password;
	}
	
	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(Boolean admin) {
		this.admin = admin;
	}
	
	public void setLastLoginTime(Timestamp time)
	{
		this.lastLoginTime = time;
	}
	
	public Timestamp getLastLoginTime()
	{
		return lastLoginTime;
	}
	
	public String getServerId()
	{
		return serverId;
	}
	
	public void setServerId(String serverId)
	{
		this.serverId = serverId;
	}
}
