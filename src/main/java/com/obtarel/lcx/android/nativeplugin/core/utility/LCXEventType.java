package com.obtarel.lcx.android.nativeplugin.core.utility;

/**
 * The two kinds of entries that EventCache keeps.
 */
public enum LCXEventType {
    USER_EVENT,
    SDK_INTERNAL_LOG
}
