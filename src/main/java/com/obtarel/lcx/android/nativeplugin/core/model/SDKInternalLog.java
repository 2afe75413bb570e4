package com.obtarel.lcx.android.nativeplugin.core.model;

import com.google.gson.Gson;

/**
 * A log entry of the game-side SDK, kept in EventCache until the game deletes it.
 */
public class SDKInternalLog {
    private String requestId;
    private String category;
    private String payload;

    public static SDKInternalLog fromJsonString(String jsonString) {
        return new Gson().fromJson(jsonString, SDKInternalLog.class);
    }

    public String getRequestId() {
        return requestId;
    }

    public String getCategory() {
        return category;
    }

    public String getPayload() {
        return payload;
    }
}
