/*
 * Shows an app-update dialog described by a JSON string and passes configuration changes on to it.
 * The eager singleton keeps only the most recent LCXUpdater, and each checkUpdate call replaces
 * it. As a result, onConfigurationChanged reaches only the latest dialog and does nothing before
 * the first check.
 */
package com.obtarel.lcx.android.nativeplugin.core.update;

import android.app.Activity;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.obtarel.lcx.android.nativeplugin.core.error.ErrorCode;
import com.obtarel.lcx.android.nativeplugin.core.error.ErrorType;
import com.obtarel.lcx.android.nativeplugin.core.model.AppUpdate;
import com.google.gson.Gson;

public class AppUpdateProvider {
    private LCXUpdater appUpdater;
    private static AppUpdateProvider instance = new AppUpdateProvider();

    private AppUpdateProvider(){}

    public static AppUpdateProvider getInstance() {
        return instance;
    }

    public void checkUpdate(Activity activity, String appUpdateJsonString, AppUpdateProviderCallback callback) {
        // Null or empty input skips parsing. The callback then receives a null result with
        // CORE_LOAD_JSON_ERROR as a SYSTEM_ERROR.
        if (!TextUtils.isEmpty(appUpdateJsonString)) {
            AppUpdate appUpdate = new Gson().fromJson(appUpdateJsonString, AppUpdate.class);
            showDefaultUI(activity, appUpdate, callback);
        } else {
            String errorMessage = "appUpdateJsonString is null";
            callback.onCheckAppUpdate(null, errorMessage, ErrorType.SYSTEM_ERROR.name(), ErrorCode.CORE_LOAD_JSON_ERROR.name());
        }
    }

    private void showDefaultUI(Activity activity, AppUpdate appUpdate, AppUpdateProviderCallback callback) {
        // Any earlier updater is dropped here, and the callback is handed on to the new updater's
        // dialog.
        this.appUpdater = new LCXUpdater(activity, appUpdate);
        this.appUpdater.showAppUpdateDialog(callback);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (this.appUpdater != null) {
            this.appUpdater.onConfigurationChanged(newConfig);
        }
    }

    public interface AppUpdateProviderCallback {
        void onCheckAppUpdate(String result, String errorMessage, String errorType, String errorCode);
    }
}
