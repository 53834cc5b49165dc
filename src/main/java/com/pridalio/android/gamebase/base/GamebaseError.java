package com.pridalio.android.gamebase.base;

/**
 * Creates the errors that adapters hand to the SDK core.
 */
public class GamebaseError {
    public static GamebaseException newErrorWithAppendMessage(String domain, int code, String message) {
        return new GamebaseException(domain, code, message);
    }

    public static GamebaseException newErrorWithAppendMessage(String domain, int code, String message, Throwable cause) {
        return new GamebaseException(domain, code, message, cause);
    }
}
