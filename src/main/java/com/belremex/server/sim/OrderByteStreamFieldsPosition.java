package com.belremex.server.sim;

/**
 * Fixed positions of fields within an order message: a short header followed by the body fields in
 * ascending order. The gap to the next position gives each field its space; for example, order
 * number has 36 − 28 = 8, token has 4 and the exchange field has 1. Position 14 is listed for no
 * field, so that space between sub-exchange number and order remark is unnamed.
 */
public final class OrderByteStreamFieldsPosition {

    /**
     * The header's length and transaction code each take two positions, matching the header length
     * of 4 in DataManTransactionCodes.
     */
    public static final int MESSAGE_HEADER_LENGTH_INDEX = 0;
    public static final int MESSAGE_HEADER_TRANSACTION_CODE_INDEX = 2;

    /**
     * The body repeats the transaction code right after the header.
     */
    public static final int TRANSACTION_CODE_INDEX = 4;
    public static final int ARB_ID_INDEX = 6;
    public static final int USER_ID_INDEX = 8;
    public static final int EXCHANGE_NO_INDEX = 10;
    public static final int SUB_EXCHANGE_NO_INDEX = 12;

    public static final int ORDER_REMARK_INDEX = 16;
    public static final int NNF_FIELD_INDEX = 20;
    public static final int ORDER_NO_INDEX = 28;
    public static final int AUCTION_NO_INDEX = 36;
    public static final int TOKEN_INDEX = 38;
    public static final int SYMBOL_INDEX = 42;
    public static final int EXPIRY_INDEX = 52;
    public static final int STRIKE_INDEX = 56;
    public static final int PUT_CALL_INDEX = 60;

    public static final int ACCOUNT_INDEX = 62;
    public static final int SERIES_INDEX = 72;
    public static final int EXCHANGE_INDEX = 74;

    public static final int BS_FLAG_INDEX = 75;
    public static final int PRICE_INDEX = 76;
    public static final int TRIG_PRICE_INDEX = 80;
    public static final int QTY_INDEX = 84;

    public static final int REMAIN_QTY_INDEX = 88;
    public static final int QTY_FILL_TODAY_INDEX = 92;

    public static final int MIN_FILL_QTY_INDEX = 96;
    public static final int DISC_QTY_INDEX = 100;
    public static final int REMAIN_DISC_QTY_INDEX = 104;
    public static final int TIME_INDEX = 108;
    public static final int M_TIME_INDEX = 112;
    public static final int DB_ID_INDEX = 116;
    public static final int PARTICIPANT_CODE_INDEX = 120;

}
