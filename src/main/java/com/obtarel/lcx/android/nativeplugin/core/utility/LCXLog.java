package com.obtarel.lcx.android.nativeplugin.core.utility;

import android.util.Log;

/**
 * The plug-in's log, written to the Android log under the caller's tag.
 */
public class LCXLog {
    private static final String PREFIX = "LCX.";

    public static void d(String tag, String message) {
        Log.d(PREFIX + tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(PREFIX + tag, message);
    }
}
