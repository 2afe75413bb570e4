package com.obtarel.lcx.android.nativeplugin.core.announcement;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtarel.lcx.android.nativeplugin.core.LCXSDK;
import com.obtarel.lcx.android.nativeplugin.core.R;
import com.obtarel.lcx.android.nativeplugin.core.model.Capabilities;

/**
 * Shows the capabilities' announcement for a language in a dialog and reports which button closed
 * it. A process-wide singleton, so configuration changes reach the dialog currently shown.
 */
public class AnnouncementProvider {
    public static final String BUTTON_POSITIVE = "POSITIVE";
    public static final String BUTTON_NEGATIVE = "NEGATIVE";

    private static final AnnouncementProvider instance = new AnnouncementProvider();

    private Dialog dialog;
    private View contentView;

    private AnnouncementProvider() {
    }

    public static AnnouncementProvider getInstance() {
        return instance;
    }

    /**
     * With no capabilities loaded, or no announcement in that language, the callback answers at
     * once with no data and nothing is shown.
     */
    public void showAnnouncement(final Activity activity, String language, final AnnouncementProviderCallback callback) {
        Capabilities capabilities = LCXSDK.getCapabilities();
        final Capabilities.Announcement announcement = capabilities == null ? null : capabilities.getAnnouncement(language);
        if (announcement == null) {
            callback.onCheckAnnouncement(null, null, null, null);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new Dialog(activity, R.style.LCXCommonDialogStyle);
                contentView = activity.getLayoutInflater().inflate(R.layout.lcx_announcement_dialog, null);
                ((TextView) contentView.findViewById(R.id.announcement_dialog_title)).setText(announcement.getTitle());
                ((TextView) contentView.findViewById(R.id.announcement_dialog_msg)).setText(announcement.getMessage());
                contentView.findViewById(R.id.announcement_button_positive).setOnClickListener(closeWith(BUTTON_POSITIVE, callback));
                contentView.findViewById(R.id.announcement_button_negative).setOnClickListener(closeWith(BUTTON_NEGATIVE, callback));
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                resizeDialog(activity);
                dialog.show();
            }
        });
    }

    private View.OnClickListener closeWith(final String button, final AnnouncementProviderCallback callback) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onCheckAnnouncement(button, null, null, null);
            }
        };
    }

    /**
     * Resizes the dialog to the new screen width while it is shown.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (dialog != null && dialog.isShowing()) {
            resizeDialog(dialog.getContext());
        }
    }

    /**
     * 80% of the current screen width, as the other dialogs of the plug-in.
     */
    private void resizeDialog(android.content.Context context) {
        int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8);
        dialog.setContentView(contentView, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public interface AnnouncementProviderCallback {
        void onCheckAnnouncement(String result, String errorMessage, String errorType, String errorCode);
    }
}
