package com.obtarel.lcx.android.nativeplugin.apple;

import android.app.Activity;
import android.content.Intent;

import com.obtarel.lcx.android.nativeplugin.core.StoreProvider.StoreProviderCallback;

/**
 * The APPLE store module; core StoreProvider reaches it by reflection. Sign-in runs in
 * SignInWebViewActivity, whose answer comes back through NativePluginBaseActivityImpl.
 */
public class StoreProvider {

    static final int RC_SIGN_IN = 1111;

    /**
     * params holds the server domain, the server app id and the LCX SDK version, in that order.
     */
    public static void getStoreInfo(Activity activity, String[] params) {
        Intent intent = new Intent(activity, SignInWebViewActivity.class);
        intent.putExtra("serverDomain", params[0]);
        intent.putExtra("serverAppId", params[1]);
        intent.putExtra("lcxSdkVersion", params[2]);
        activity.startActivityForResult(intent, RC_SIGN_IN);
    }

    /**
     * The sign-in keeps no session on the device, so there is nothing to end here.
     */
    public static void signOut(Activity activity, StoreProviderCallback storeProviderCallback) {
        storeProviderCallback.onCompleteSignOut(null, null, null, null);
    }
}
