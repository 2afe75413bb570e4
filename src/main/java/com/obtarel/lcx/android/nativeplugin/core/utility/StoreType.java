package com.obtarel.lcx.android.nativeplugin.core.utility;

/**
 * The stores the game can use, each with the package of the module that serves it.
 */
public enum StoreType {
    GOOGLE("com.obtarel.lcx.android.nativeplugin.google"),
    APPLE("com.obtarel.lcx.android.nativeplugin.apple"),
    BANDAI_NAMCO("com.obtarel.lcx.android.nativeplugin.bandainamco"),
    // The CN store is served by the CN SDK wrapper module.
    CN("com.obtarel.lcx.android.nativeplugin.wrapper"),
    NONE(null);

    private final String packageName;

    StoreType(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * The store type of that exact name; null or an unknown name gives NONE.
     */
    public static StoreType getStoreType(String name) {
        for (StoreType storeType : values()) {
            if (storeType.name().equals(name)) {
                return storeType;
            }
        }
        return NONE;
    }
}
