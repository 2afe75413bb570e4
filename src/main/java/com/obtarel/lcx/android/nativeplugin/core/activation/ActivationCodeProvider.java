/*
 * Holds one eagerly created instance that shows the activation dialog on the activity's UI thread
 * and relays its result. The dialog and its listener are built only on the first call. The
 * activity and callback from that call therefore stay in use for later calls, and each later call
 * only updates the text and shows the dialog again.
 */
package com.obtarel.lcx.android.nativeplugin.core.activation;

import android.app.Activity;

public class ActivationCodeProvider {
    private static final ActivationCodeProvider instance = new ActivationCodeProvider();
    private ActivationCodeDialog activationCodeDialog;

    public static ActivationCodeProvider getInstance() {
        return instance;
    }

    private ActivationCodeProvider() {
    }

    public void showActivationCodeDialog(Activity activity, String appName, String msg, final ActivationCodeProviderCallback callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activationCodeDialog == null) {
                    activationCodeDialog = new ActivationCodeDialog(activity);
                    activationCodeDialog.setOnActivationCodeCallback(new ActivationCodeDialog.OnActivationCodeCallback() {
                        @Override
                        public void onComplete(String values) {
                            if (callback != null) {
                                // Passes the code, or null, as the result. The three error fields
                                // are always null here.
                                callback.onComplete(values, null, null, null);
                            }
                        }
                    });
                }
                activationCodeDialog.update(appName, msg);
                activationCodeDialog.show();
            }
        });
    }

    public interface ActivationCodeProviderCallback {
        void onComplete(String result, String errorMessage, String errorType, String errorCode);
    }
}
