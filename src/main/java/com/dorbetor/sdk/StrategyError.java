/*
 * Describes a strategy failure as an error code, a short message and a details string, with shared
 * ready-made instances for the network, server, internal, frequency and not-initialised cases.
 * Instances are immutable, and cloneError is how call-specific details get attached to one of the
 * shared constants.
 */
package com.dorbetor.sdk;

import android.text.TextUtils;

public class StrategyError {
    public static final int NETWORK_ERROR_CODE = 1000;
    public static final int SERVER_ERROR_CODE = 2000;
    public static final int INTERNAL_ERROR_CODE = 2001;
    public static final int FREQUENCY_ERROR_CODE = 2002;
    public static final int NOINIT_ERROR_CODE = -1;

    public static final StrategyError NETWORK_ERROR = new StrategyError(NETWORK_ERROR_CODE,
            "Network Error");
    public static final StrategyError SERVER_ERROR = new StrategyError(SERVER_ERROR_CODE,
            "Server Error");
    public static final StrategyError INTERNAL_ERROR = new StrategyError(INTERNAL_ERROR_CODE,
            "Internal Error");
    public static final StrategyError FREQUENCY_ERROR = new StrategyError(FREQUENCY_ERROR_CODE,
            "request to frequency");
    public static final StrategyError NOINIT_ERROR = new StrategyError(NOINIT_ERROR_CODE,
            "No init strategy or no specified url or rawid");


    private final int mErrorCode;
    private final String mErrorMsg;
    private final String mErrorDetails;

    public StrategyError(int errorCode, String msg) {
        this(errorCode, msg, "unknown");
    }

    /**
     * A null or empty msg or details is replaced with "unknown err", so the getters never return
     * an empty string; the two-argument constructor passes "unknown" as details.
     */
    public StrategyError(int errorCode, String msg, String details) {
        if(TextUtils.isEmpty(msg)) {
            msg = "unknown err";
        }

        if(TextUtils.isEmpty(details)) {
            details = "unknown err";
        }

        mErrorCode = errorCode;
        mErrorMsg = msg;
        mErrorDetails = details;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMsg;
    }

    public String getErrorDetails() {
        return mErrorDetails;
    }

    /**
     * Keeps the code and message of the given error and swaps in new details, which are again
     * defaulted if empty; a null error throws NullPointerException.
     */
    public static final StrategyError cloneError(StrategyError error, String details) {
        return new StrategyError(error.mErrorCode, error.mErrorMsg, details);
    }
}
