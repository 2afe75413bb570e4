/*
 * Holds this store module's activity lifecycle hooks as static methods, which callers find by
 * class name through reflection. Every hook is empty except onCreate, which only logs, and
 * onActivityResult. onActivityResult turns the sign-in screen's result into exactly one Result for
 * LCXSDK.setResult: the tokens on success, or an error type and code on cancel or failure.
 */
package com.obtarel.lcx.android.nativeplugin.apple;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.obtarel.lcx.android.nativeplugin.apple.error.ErrorCode;
import com.obtarel.lcx.android.nativeplugin.core.LCXSDK;
import com.obtarel.lcx.android.nativeplugin.core.error.ErrorType;
import com.obtarel.lcx.android.nativeplugin.core.model.Result;
import com.obtarel.lcx.android.nativeplugin.core.model.StoreInfo;
import com.obtarel.lcx.android.nativeplugin.core.utility.LCXLog;

/**
 * Apple Store 모듈의 Activity 라이프사이클 구현클래스입니다.
 * core 모듈에서 리플렉션으로 호출됩니다.
 */
public class NativePluginBaseActivityImpl {

    private static final String TAG = NativePluginBaseActivityImpl.class.getSimpleName();

    /**
     * Takes (Activity, Bundle), the signature ActivityLifecycleCallbacksImpl looks up when it
     * forwards onCreate with a saved-state argument.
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
     * Reads the result SignInWebViewActivity sets: RESULT_OK with token extras, RESULT_CANCELED
     * when the user cancelled, or RESULT_NG otherwise.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        LCXLog.d(TAG, "onActivityResult: ");

        // Only request code RC_SIGN_IN counts as this sign-in flow's success or cancel. Any other
        // code or result, including SignInWebViewActivity's RESULT_NG of -2, falls through to the
        // failure result.
        if (requestCode == StoreProvider.RC_SIGN_IN && resultCode == Activity.RESULT_OK) {

            // SignInWebViewActivity의 값을 받아서 Result를 업데이트
            String storeAccountIdToken = data.getStringExtra("storeAccountIdToken");
            // getStringExtra gives null when the extra is absent, which happens when the callback
            // carried no refresh token, so StoreInfo may hold a null refresh token.
            String storeAccountRefreshToken = data.getStringExtra("storeAccountRefreshToken");
            // The id token can be null as well, since SignInWebViewActivity puts it into the
            // intent even when the callback lacked it.
            StoreInfo storeInfo = new StoreInfo(storeAccountIdToken, null, storeAccountRefreshToken);

            // Result를 설정
            LCXSDK.setResult(new Result(storeInfo.toJsonString(), null, null, null));

        } else if (requestCode == StoreProvider.RC_SIGN_IN && resultCode == Activity.RESULT_CANCELED) {

            // Result를 설정
            LCXSDK.setResult(new Result(null, "apple sign in canceled", ErrorType.CANCEL.name(), ErrorCode.USER_CANCEL.name()));

        } else {

            // Result를 설정
            LCXSDK.setResult(new Result(null, "apple sign in failed", ErrorType.SYSTEM_ERROR.name(), ErrorCode.APPLE_SIGN_IN_FAILED_ERROR.name()));

        }

    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

    }

    public static void onNewIntent(Activity activity, Intent intent) {

    }

    public static void onConfigurationChanged(Activity activity, Configuration newConfig) {

    }

}
