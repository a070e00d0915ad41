package com.belremex.common.upstream;

/**
 * A connection on which clients send orders to this server.
 */
public interface IUpStreamConnection {

}
