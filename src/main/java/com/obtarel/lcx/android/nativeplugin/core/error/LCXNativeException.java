package com.obtarel.lcx.android.nativeplugin.core.error;

/**
 * An exception that carries the name of the error code reported to the game.
 */
public class LCXNativeException extends Exception {
    private final String errorCodeName;

    public LCXNativeException(String message, String errorCodeName) {
        super(message);
        this.errorCodeName = errorCodeName;
    }

    public String getErrorCodeName() {
        return errorCodeName;
    }
}
