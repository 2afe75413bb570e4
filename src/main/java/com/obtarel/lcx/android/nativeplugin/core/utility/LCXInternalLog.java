package com.obtarel.lcx.android.nativeplugin.core.utility;

/**
 * Reports an internal event, such as a purchase error, to the plug-in's log.
 */
public class LCXInternalLog {
    private static final String TAG = LCXInternalLog.class.getSimpleName();

    public static void reportEvent(String category, String message) {
        LCXLog.w(TAG, category + ": " + message);
    }
}
