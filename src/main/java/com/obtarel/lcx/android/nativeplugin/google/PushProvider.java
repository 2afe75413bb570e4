/*
 * Fetches the Firebase Cloud Messaging device token and passes it, or an error, to the core
 * callback.
 */
package com.obtarel.lcx.android.nativeplugin.google;

import android.app.Activity;

import com.obtarel.lcx.android.nativeplugin.core.PushProvider.PushProviderCallback;
import com.obtarel.lcx.android.nativeplugin.core.error.ErrorCode;
import com.obtarel.lcx.android.nativeplugin.core.error.ErrorType;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * The FCM push provider; core PushProvider reaches it by reflection.
 */
public class PushProvider {

    public static void getNotificationDeviceToken(Activity activity, PushProviderCallback callback) {
        // The listener is tied to the activity, so it is removed when the activity stops, and a
        // token arriving after that never reaches the callback.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(activity, new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful()) {
                    // Success passes the token with all three error fields null.
                    callback.onGetNotificationDeviceToken(task.getResult(), null, null, null);
                } else {
                    // Failure passes the exception's text, or "null" when there is none, as
                    // SYSTEM_ERROR / CORE_UNDEFINED_ERROR.
                    callback.onGetNotificationDeviceToken(null, String.valueOf(task.getException()), ErrorType.SYSTEM_ERROR.name(), ErrorCode.CORE_UNDEFINED_ERROR.name());
                }
            }
        });
    }
}
