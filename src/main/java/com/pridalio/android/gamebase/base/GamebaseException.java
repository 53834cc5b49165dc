package com.pridalio.android.gamebase.base;

/**
 * An error reported to the SDK core: the domain that raised it, its code and its message, with the
 * cause where one is given.
 */
public class GamebaseException extends Exception {
    private final String mDomain;
    private final int mCode;

    public GamebaseException(String domain, int code, String message) {
        this(domain, code, message, null);
    }

    public GamebaseException(String domain, int code, String message, Throwable cause) {
        super(message, cause);
        mDomain = domain;
        mCode = code;
    }

    public String getDomain() {
        return mDomain;
    }

    public int getCode() {
        return mCode;
    }
}
