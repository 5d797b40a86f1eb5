/*
 * Holds named integer status codes. The first group aliases standard HTTP status constants and
 * adds 451, and the rest are server-specific values from 501 to 583. EncryptedSessionManager
 * compares responses against 451 and 535 to decide whether to invalidate or disable the secure
 * channel.
 */
package com.garvelin.net;

import org.apache.http.HttpStatus;

/**
 * Error Codes Helper
 */
public class ErrorCodes {

    public static final int HTTP_200 = HttpStatus.SC_OK;
    /**
     * 451 has no HttpStatus constant here, so it is written as a literal.
     */
    public static final int HTTP_451_DHKEY_EXPIRED = 451;
    public static final int HTTP_400 = HttpStatus.SC_BAD_REQUEST;
    public static final int HTTP_500 = HttpStatus.SC_INTERNAL_SERVER_ERROR;

    public static final int SERVER_501_VALIDATION_ERROR = 501;
    public static final int SERVER_503_SESSION_EXPIRED = 503;
    public static final int SERVER_512_INVALID_LOGIN = 512;
    public static final int SERVER_513_INVALID_USER_ID = 513;
    public static final int SERVER_518_INVALID_ID = 518;
    public static final int SERVER_524_BLOCK_USER_LEVEL_ONE = 524;
    public static final int SERVER_525_BLOCK_USER_LEVEL_TWO = 525;
    public static final int SERVER_534_REQUIRES_SUBSCRIPTION = 534;
    public static final int SERVER_535_USE_HTTPS_INSTEAD = 535;
    public static final int SERVER_536_NO_MORE_ITEM = 536;
    public static final int SERVER_556_INVALID_SUBSCRIPTION = 556;
    public static final int SERVER_577_BLOCKED_BY_USER = 577;
    public static final int SERVER_578_INVALID_VERIFICATION_CODE = 578;
    public static final int SERVER_579_INVALID_FORMAT = 579;

    public static final int SERVER_581_INVALID_TOKEN = 581;
    public static final int SERVER_583_PHONE_NUMBER_MISSING = 583;
    public static final int SERVER_582_NOT_CONNECTED = 582;
}
