/*
 * Records one user event, with its request, category, ID, payload, player state and analytics
 * session, and stamps it with its creation time. It converts to and from JSON with Gson.
 */
package com.obtarel.lcx.android.nativeplugin.core.model;

import com.google.gson.Gson;

import java.io.Serializable;

public class UserEvent implements Serializable {
    private String requestId;
    private String eventCategory;
    private String eventId;
    private long eventTimestamp;
    private String payload;
    private String playerState;
    private String analyticsSessionId;

    public UserEvent(String requestId, String eventCategory, String eventId, String payload, String playerState, String analyticsSessionId) {
        this.requestId = requestId;
        this.eventCategory = eventCategory;
        this.eventId = eventId;
        // Whole seconds since the epoch, truncated. For example, 1,700,000,000,999 ms becomes
        // 1,700,000,000.
        eventTimestamp = System.currentTimeMillis() / 1000L;
        this.payload = payload;
        this.playerState = playerState;
        this.analyticsSessionId = analyticsSessionId;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getEventCategory() {
        return eventCategory;
    }

    public String getEventId() {
        return eventId;
    }

    public long getEventTimestamp() {
        return eventTimestamp;
    }

    public String getPayload() {
        return payload;
    }

    public String getPlayerState() {
        return playerState;
    }

    public String getAnalyticsSessionId() {
        return analyticsSessionId;
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }

    /**
     * Gson fills the fields directly from the JSON, so eventTimestamp keeps its serialized value
     * and is not taken again from the clock. Missing keys leave strings null and the timestamp 0.
     */
    public static UserEvent fromJsonString(String jsonString) {
        return new Gson().fromJson(jsonString, UserEvent.class);
    }
}
