/*
 * Wraps one private SharedPreferences file holding three keys that are read and written
 * independently. The setters write through apply, so reads in the same process see a new value at
 * once. LCXUpdater reads the flag and the url together to decide whether the kept APK may be
 * resumed.
 */
package com.obtarel.lcx.android.nativeplugin.core.update;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers a download that failed (its flag, url and file path) in SharedPreferences, so a later
 * run can resume or drop the partial file.
 */
public class DownloaderCache {
    private static final String PREFERENCES_NAME = "lcx_downloader_cache";
    private static final String KEY_UNFINISHED_TASK_FLAG = "UnfinishedTaskFlag";
    private static final String KEY_U_TASK_URL = "UTaskUrl";
    private static final String KEY_U_TASK_S_PATH = "UTaskSPath";

    private final SharedPreferences preferences;

    public DownloaderCache(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean getUnfinishedTaskFlag() {
        // False when never set, so LCXUpdater treats any file already at the path as stale and
        // deletes it.
        return preferences.getBoolean(KEY_UNFINISHED_TASK_FLAG, false);
    }

    public void setUnfinishedTaskFlag(boolean unfinished) {
        preferences.edit().putBoolean(KEY_UNFINISHED_TASK_FLAG, unfinished).apply();
    }

    public String getUTaskUrl() {
        // Null when no url is stored.
        return preferences.getString(KEY_U_TASK_URL, null);
    }

    /**
     * Null removes the url.
     */
    public void setUTaskUrl(String url) {
        putString(KEY_U_TASK_URL, url);
    }

    public String getUTaskSPath() {
        return preferences.getString(KEY_U_TASK_S_PATH, null);
    }

    /**
     * Null removes the path.
     */
    public void setUTaskSPath(String path) {
        putString(KEY_U_TASK_S_PATH, path);
    }

    private void putString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            // Dropping the key makes the getter fall back to its null default.
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        // apply writes to disk in the background, so callers on the UI thread are not blocked.
        editor.apply();
    }
}
