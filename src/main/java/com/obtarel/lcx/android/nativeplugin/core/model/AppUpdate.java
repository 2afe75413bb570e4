package com.obtarel.lcx.android.nativeplugin.core.model;

/**
 * The update offered to the player, read by Gson from the JSON given to checkAppUpdate. The keys
 * are PascalCase, as the field names are: Message, DownloadUrl and FileSize (in bytes).
 */
public class AppUpdate {
    private String Message;
    private String DownloadUrl;
    private long FileSize;

    public String getMessage() {
        return Message;
    }

    public String getDownloadUrl() {
        return DownloadUrl;
    }

    public long getFileSize() {
        return FileSize;
    }
}
