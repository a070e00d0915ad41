/*
 * Contract for an OMS session: login, logout, servers, password, CTCL.
 */
package com.belremex.server;

import java.util.List;

public interface IOmsProvider {
	
	void login();
	void logout();
	List<String> getConnectedServers();	
	void setNewPassword(String newPassword);
	String getCTCL();
}
