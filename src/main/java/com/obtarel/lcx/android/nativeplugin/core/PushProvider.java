package com.obtarel.lcx.android.nativeplugin.core;

import android.app.Activity;

import com.obtarel.lcx.android.nativeplugin.core.error.ErrorCode;
import com.obtarel.lcx.android.nativeplugin.core.error.LCXNativeException;
import com.obtarel.lcx.android.nativeplugin.core.utility.StoreType;

/**
 * Reaches the push provider of the module that serves the push type by reflection, as AdProvider
 * reaches the GOOGLE module's AdProvider.
 */
public class PushProvider {

    public interface PushProviderCallback {
        void onGetNotificationDeviceToken(String token, String errorMessage, String errorType, String errorCode);
    }

    private static final String CLASS_NAME_PUSH_PROVIDER = ".PushProvider";

    /**
     * FCM is served by the GOOGLE module. A missing module throws CORE_STORE_PLUGIN_ERROR.
     */
    static void getNotificationDeviceToken(Activity activity, String pushProviderTypeName, PushProviderCallback callback) throws LCXNativeException {
        try {
            Class<?> clazz = Class.forName(StoreType.GOOGLE.getPackageName() + CLASS_NAME_PUSH_PROVIDER);
            clazz.getMethod("getNotificationDeviceToken", Activity.class, PushProviderCallback.class).invoke(null, activity, callback);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new LCXNativeException(String.valueOf(e.getCause()), ErrorCode.CORE_STORE_PLUGIN_ERROR.name());
        } catch (ReflectiveOperationException e) {
            throw new LCXNativeException(e.toString(), ErrorCode.CORE_STORE_PLUGIN_ERROR.name());
        }
    }
}
