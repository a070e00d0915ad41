/*
 * Joins the QuickFIX/J session callback interface with the downstream connection contract.
 */
package com.belremex.server.fix;

import com.belremex.common.downstream.IDownStreamConnection;

import quickfix.Application;

public interface IFixDownStreamConnection extends Application, IDownStreamConnection {

}
