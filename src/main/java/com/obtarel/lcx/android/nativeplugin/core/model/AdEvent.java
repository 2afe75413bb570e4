/*
 * Parses the game's ad event JSON with Gson; payload stays a raw string, and keys absent from the
 * JSON leave their getters returning null.
 */
package com.obtarel.lcx.android.nativeplugin.core.model;

import com.google.gson.Gson;

/**
 * An ad event that the game reports, e.g. {"eventId":"tutorial_complete","payload":"{...}"}.
 */
public class AdEvent {
    private String eventId;
    private String payload;

    public static AdEvent fromJsonString(String jsonString) {
        return new Gson().fromJson(jsonString, AdEvent.class);
    }

    public String getEventId() {
        return eventId;
    }

    public String getPayload() {
        return payload;
    }
}
