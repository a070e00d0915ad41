/*
 * Shared constants for order messages: two int lengths and a set of short transaction codes, one
 * per request, confirmation or rejection. The codes are two-byte shorts, matching the two
 * positions between the transaction-code and ARB ID entries in OrderByteStreamFieldsPosition.
 */
package com.belremex.server.sim;

public class DataManTransactionCodes {

    /**
     * Four matches the two header fields at positions 0 and 2, so the body's transaction code
     * begins at position 4.
     */
    public static final int MESSAGE_HEADER_LENGTH = 4;
    public static final int TRADE_CONFIRMATION_LENGTH = 149;

    public static final short NEW_ORDER_REQUEST = 2000;
    public static final short NEW_ORDER_CONFIRMATION = 2073;
    public static final short NEW_ORDER_REJECTION = 2231;
    public static final short ORDER_MODIFICATION_REQUEST = 2040;
    public static final short ORDER_MODIFICATION_CONFIRMATION = 2074;
    public static final short ORDER_MODIFICATION_REJECTION = 2042;
    public static final short ORDER_CANCELLATION_REQUEST = 2070;
    public static final short ORDER_CANCELLATION_CONFIRMATION = 2075;
    public static final short ORDER_CANCELLATION_REJECTION = 2072;

    public static final short NEW_ORDER_2L_REQUEST = 2102;
    public static final short NEW_ORDER_2L_CONFIRMATION = 2125;
    public static final short NEW_ORDER_2L_REJECTION = 2155;

    public static final short TRADE_CONFIRMATION_RESPONSE = 2222;
}
