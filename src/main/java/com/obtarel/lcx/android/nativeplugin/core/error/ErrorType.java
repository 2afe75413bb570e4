package com.obtarel.lcx.android.nativeplugin.core.error;

/**
 * The kind of failure a Result carries; the game reads its name.
 */
public enum ErrorType {
    SYSTEM_ERROR,
    CANCEL,
    NETWORK_ERROR
}
