package com.obtarel.lcx.android.nativeplugin.core.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.obtarel.lcx.android.nativeplugin.core.R;
import com.obtarel.lcx.android.nativeplugin.core.error.ErrorCode;
import com.obtarel.lcx.android.nativeplugin.core.error.ErrorType;
import com.obtarel.lcx.android.nativeplugin.core.model.AppUpdate;
import com.obtarel.lcx.android.nativeplugin.core.utility.LCXLog;
import com.obtarel.lcx.android.nativeplugin.core.widget.MultiColorProgressBar;

import java.io.File;

/**
 * The update dialog: it offers the update, downloads it through DownloadService, shows the
 * progress and opens the downloaded APK in the installer. The call waiting on the callback is
 * answered once, by the negative or install button or by a download error.
 */
public class LCXUpdater {
    private static final String TAG = LCXUpdater.class.getSimpleName();
    /**
     * Kept in getExternalFilesDir(null), the external-files-path of xml/file_paths.
     */
    private static final String APK_FILE_NAME = "lcx_update.apk";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * The listener of the updater that showed its dialog last; DownloadService reports to it.
     */
    private static volatile ProcessChangeListener processChangeListener;

    private final Activity activity;
    private final AppUpdate appUpdate;
    private AppUpdateProvider.AppUpdateProviderCallback callback;
    private Dialog dialog;
    private View contentView;
    private File apkFile;

    private final ProcessChangeListener listener = new ProcessChangeListener() {
        @Override
        public void onProcessChange(int total, int done) {
            if (total <= 0) {
                return;
            }
            int percent = (int) (done * 100L / total);
            ((MultiColorProgressBar) contentView.findViewById(R.id.update_dialog_pb)).setProgress(percent);
            ((TextView) contentView.findViewById(R.id.update_dialog_percent)).setText(percent + "%");
            if (done == total) {
                contentView.findViewById(R.id.update_install_parent).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onError(String msg) {
            LCXLog.w(TAG, "onError: " + msg);
            dialog.dismiss();
            finish(null, msg, ErrorType.NETWORK_ERROR.name(), ErrorCode.CORE_UNDEFINED_ERROR.name());
        }
    };

    public LCXUpdater(Activity activity, AppUpdate appUpdate) {
        this.activity = activity;
        this.appUpdate = appUpdate;
    }

    public static ProcessChangeListener getProcessChangeListener() {
        return processChangeListener;
    }

    /**
     * Makes this updater the one DownloadService reports to and shows its dialog on the UI thread.
     */
    public void showAppUpdateDialog(AppUpdateProvider.AppUpdateProviderCallback callback) {
        this.callback = callback;
        processChangeListener = listener;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog();
            }
        });
    }

    private void showDialog() {
        contentView = LayoutInflater.from(activity).inflate(R.layout.lcx_update_dialog, null);
        ((TextView) contentView.findViewById(R.id.update_dialog_msg)).setText(appUpdate.getMessage());
        ((TextView) contentView.findViewById(R.id.update_dialog_size)).setText(Formatter.formatFileSize(activity, appUpdate.getFileSize()));
        contentView.findViewById(R.id.update_button_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish("NEGATIVE", null, null, null);
            }
        });
        contentView.findViewById(R.id.update_button_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload();
            }
        });
        contentView.findViewById(R.id.update_button_install).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                install();
            }
        });
        dialog = new Dialog(activity, R.style.LCXCommonDialogStyle);
        // Only the buttons and download errors close the dialog, so the waiting call is always
        // answered.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        resizeDialog();
        dialog.show();
    }

    /**
     * Swaps the buttons for the progress bar and asks DownloadService for the file. A file already
     * at the path is resumed only when it is the unfinished download of the same url.
     */
    private void startDownload() {
        contentView.findViewById(R.id.update_button_parent).setVisibility(View.GONE);
        contentView.findViewById(R.id.update_pb_parent).setVisibility(View.VISIBLE);
        String url = appUpdate.getDownloadUrl();
        apkFile = new File(activity.getExternalFilesDir(null), APK_FILE_NAME);
        DownloaderCache cache = new DownloaderCache(activity);
        if (!(cache.getUnfinishedTaskFlag() && TextUtils.equals(url, cache.getUTaskUrl()))) {
            apkFile.delete();
        }
        Intent intent = new Intent(activity, DownloadService.class);
        intent.putExtra(DownloadService.KEY_DOWNLOAD_URL, url);
        intent.putExtra(DownloadService.KEY_DOWNLOAD_PATH, apkFile.getAbsolutePath());
        activity.startService(intent);
    }

    private void install() {
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, APK_MIME_TYPE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        dialog.dismiss();
        finish("INSTALL", null, null, null);
    }

    /**
     * Resizes the open dialog to the new screen width.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (dialog != null && dialog.isShowing()) {
            resizeDialog();
        }
    }

    private void resizeDialog() {
        // 80% of the current screen width, as ActivationCodeDialog does.
        int width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.8);
        dialog.setContentView(contentView, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Answers the waiting call; reports after the first are dropped.
     */
    private void finish(String result, String errorMessage, String errorType, String errorCode) {
        AppUpdateProvider.AppUpdateProviderCallback answered = callback;
        callback = null;
        if (answered != null) {
            answered.onCheckAppUpdate(result, errorMessage, errorType, errorCode);
        }
    }

    /**
     * DownloadService's reports of the download: bytes done out of total, or an error message.
     */
    public interface ProcessChangeListener {
        void onProcessChange(int total, int done);

        void onError(String msg);
    }
}
