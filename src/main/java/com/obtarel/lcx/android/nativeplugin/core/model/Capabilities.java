package com.obtarel.lcx.android.nativeplugin.core.model;

import com.google.gson.Gson;

import java.util.List;

/**
 * The settings of lcx.json, or of the JSON given to updateCapabilities. The keys are PascalCase,
 * as the field names are.
 */
public class Capabilities {
    private String PublishRegion;
    private String LCXServerDomain;
    private List<Announcement> Announcements;
    /**
     * Not read from the JSON; only init sets it.
     */
    private transient boolean sandbox;

    public static Capabilities fromJsonString(String jsonString) {
        return new Gson().fromJson(jsonString, Capabilities.class);
    }

    public String getPublishRegion() {
        return PublishRegion;
    }

    public String getLCXServerDomain() {
        return LCXServerDomain;
    }

    public boolean isSandbox() {
        return sandbox;
    }

    public void setSandbox(boolean sandbox) {
        this.sandbox = sandbox;
    }

    /**
     * The first announcement whose Language equals the given one, or null when there is none.
     */
    public Announcement getAnnouncement(String language) {
        if (Announcements != null) {
            for (Announcement announcement : Announcements) {
                if (announcement.Language != null && announcement.Language.equals(language)) {
                    return announcement;
                }
            }
        }
        return null;
    }

    public static class Announcement {
        private String Language;
        private String Title;
        private String Message;

        public String getTitle() {
            return Title;
        }

        public String getMessage() {
            return Message;
        }
    }
}
