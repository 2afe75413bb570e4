package com.obtarel.lcx.android.nativeplugin.apple.error;

/**
 * Error codes of the APPLE store module; a Result carries the name.
 */
public enum ErrorCode {
    USER_CANCEL,
    APPLE_SIGN_IN_FAILED_ERROR
}
