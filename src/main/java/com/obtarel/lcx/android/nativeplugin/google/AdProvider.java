package com.obtarel.lcx.android.nativeplugin.google;

import android.app.Activity;

import com.obtarel.lcx.android.nativeplugin.core.AdProvider.AdProviderCallback;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the advertising id of Google Play services; core AdProvider reaches it by reflection.
 */
public class AdProvider {

    /**
     * The lookup may block, so it runs off the main thread. A failure reports a null id.
     */
    public void getAdvertisingId(final Activity activity, final AdProviderCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String advertisingId = null;
                try {
                    advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                callback.onGetAdvertisingId(advertisingId);
            }
        }).start();
    }
}
