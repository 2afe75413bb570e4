package com.obtarel.lcx.android.nativeplugin.core.utility;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Looks resources up by name in the app's package, so the plug-in's code does not depend on the
 * app's R class.
 */
public class ResourceUtility {
    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getStyle(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static int getStringId(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    public static View getLayoutForView(Context context, String name) {
        return LayoutInflater.from(context).inflate(getIdentifier(context, name, "layout"), null);
    }

    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
