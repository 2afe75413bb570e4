/*
 * Writes the user id to the private lcx_user preferences under LCXUserId; apply saves it to disk
 * in the background.
 */
package com.obtarel.lcx.android.nativeplugin.core.utility;

import android.content.Context;

/**
 * Keeps the signed-in user's id in the app's preferences.
 */
public class LCXUserId {
    private static final String PREFERENCES_NAME = "lcx_user";
    private static final String USER_ID_KEY = "LCXUserId";

    public static void setLCXUserId(Context context, String userId) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(USER_ID_KEY, userId).apply();
    }
}
