package com.obtarel.lcx.android.nativeplugin.core.utility;

/**
 * The region the game is published in, as lcx.json's PublishRegion names it.
 */
public enum PublishRegion {
    WW,
    CN;

    /**
     * The region of that exact name, or null for null or an unknown name.
     */
    public static PublishRegion getPublishRegionType(String name) {
        for (PublishRegion region : values()) {
            if (region.name().equals(name)) {
                return region;
            }
        }
        return null;
    }
}
