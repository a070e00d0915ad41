/*
 * Joins the QuickFIX/J session callback interface with the upstream connection contract.
 */
package com.belremex.server.fix;

import com.belremex.common.upstream.IUpStreamConnection;

import quickfix.Application;

public interface IFixUpStreamConnection extends Application, IUpStreamConnection {

}
