/*
 * Holds the GOOGLE store module's activity lifecycle hooks, which core calls by reflection. Most
 * hooks do nothing, and onCreate and onActivityResult only log. onActivityResult answers the
 * Google sign-in screen. It turns the returned account, or the cancel or the failure, into a
 * Result handed to LCXSDK.setResult, which completes the call waiting on sign-in.
 */
package com.obtarel.lcx.android.nativeplugin.google;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.obtarel.lcx.android.nativeplugin.core.LCXSDK;
import com.obtarel.lcx.android.nativeplugin.core.error.ErrorType;
import com.obtarel.lcx.android.nativeplugin.core.model.Result;
import com.obtarel.lcx.android.nativeplugin.core.model.StoreInfo;
import com.obtarel.lcx.android.nativeplugin.core.utility.LCXLog;
import com.obtarel.lcx.android.nativeplugin.google.error.ErrorCode;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

/**
 * The GOOGLE store module's activity lifecycle; core reaches it by reflection, so the methods stay
 * public static and take an Activity.
 */
public class NativePluginBaseActivityImpl {

    private static final String TAG = NativePluginBaseActivityImpl.class.getSimpleName();

    /**
     * This hook only logs; the activity and the saved state are not used.
     */
    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        LCXLog.d(TAG, "onCreate: ");
    }

    public static void onStart(Activity activity) {
    }

    public static void onRestart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    /**
     * Turns the sign-in screen's answer into the result of the waiting getStoreInfo call. Other
     * request codes are not this module's.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        LCXLog.d(TAG, "onActivityResult: ");
        // Only the request code StoreProvider uses for sign-in is handled, so results for other
        // screens are left for other handlers.
        if (requestCode != StoreProvider.RC_SIGN_IN) {
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            // A cancel is reported as CANCEL / USER_CANCEL without reading the intent.
            LCXSDK.setResult(new Result(null, "google sign in canceled", ErrorType.CANCEL.name(), ErrorCode.USER_CANCEL.name()));
            return;
        }
        // The sign-in result is read from the returned intent; the Task is checked for success
        // before its result is used.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        if (task.isSuccessful()) {
            GoogleSignInAccount account = task.getResult();
            // The store info carries the account's id token and server auth code; the third field
            // is left null.
            StoreInfo storeInfo = new StoreInfo(account.getIdToken(), account.getServerAuthCode(), null);
            // A success Result carries the JSON and no error fields.
            LCXSDK.setResult(new Result(storeInfo.toJsonString(), null, null, null));
        } else {
            // A failure puts the task's exception text into the message and is reported as
            // SYSTEM_ERROR / GOOGLE_SIGN_IN_ERROR.
            LCXSDK.setResult(new Result(null, "google sign in failed: " + task.getException(), ErrorType.SYSTEM_ERROR.name(), ErrorCode.GOOGLE_SIGN_IN_ERROR.name()));
        }
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }

    public static void onConfigurationChanged(Activity activity, Configuration newConfig) {
    }
}
