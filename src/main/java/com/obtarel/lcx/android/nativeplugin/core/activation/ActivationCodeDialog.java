/*
 * Modal dialog that collects a code typed or pasted by the user and hands it to one callback. The
 * constructor builds the view from resources looked up by name, then wires the three buttons.
 * Later, onCreate clears the window background and sizes the dialog to 80% of the screen width.
 * Back and submit both report the field through onResult and then cancel. Submit does this only
 * when the field has text and shows a toast otherwise. update resets the title and field so one
 * instance can be shown again.
 */
package com.obtarel.lcx.android.nativeplugin.core.activation;

import static com.obtarel.lcx.android.nativeplugin.core.utility.ResourceUtility.getId;
import static com.obtarel.lcx.android.nativeplugin.core.utility.ResourceUtility.getLayoutForView;
import static com.obtarel.lcx.android.nativeplugin.core.utility.ResourceUtility.getStyle;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtarel.lcx.android.nativeplugin.core.utility.ResourceUtility;
import com.obtarel.lcx.android.nativeplugin.core.widget.MultiColorProgressBar;

public class ActivationCodeDialog extends Dialog {
    private OnActivationCodeCallback callback;
    private TextView titleTextView;
    private View contentView;
    private EditText codeEditText;
    private Button backBtn;
    private Button submitBtn;
    private Button pasteBtn;

    public ActivationCodeDialog(Context context) {
        // The theme is resolved at run time from its resource name through ResourceUtility.
        super(context, getStyle(context, "LCXCommonDialogStyle"));
        // initView must run before setClickListener, which dereferences the buttons that initView
        // assigns.
        initView();
        setClickListener();
    }

    private void initView() {
        contentView = getLayoutForView(getContext(), "lcx_activation_code_dialog");
        MultiColorProgressBar pbTop = contentView.findViewById(getId(getContext(), "lcx_activation_code_bar_top"));
        MultiColorProgressBar pbBottom = contentView.findViewById(getId(getContext(), "lcx_activation_code_bar_bottom"));
        titleTextView = contentView.findViewById(getId(getContext(), "activation_title_tv"));
        codeEditText = contentView.findViewById(getId(getContext(), "activation_code_et"));
        pasteBtn = contentView.findViewById(getId(getContext(), "activation_paste_btn"));
        backBtn = contentView.findViewById(getId(getContext(), "activation_back_btn"));
        submitBtn = contentView.findViewById(getId(getContext(), "activation_submit_btn"));
        setContentView(contentView);
        // Both bars are set once to full and never updated afterwards.
        pbTop.setProgress(MultiColorProgressBar.MAX);
        pbBottom.setProgress(MultiColorProgressBar.MAX);
        // With cancel and outside-touch disabled, the user closes the dialog through its back and
        // submit buttons.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    private void setClickListener() {
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports before cancelling, so back still passes on any text already entered, or
                // null when the field is empty.
                onResult();
                cancel();
            }
        });
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(codeEditText.getText())) {
                    onResult();
                    cancel();
                } else {
                    Toast.makeText(getContext(), getContext().getResources().getString(ResourceUtility.getStringId(getContext(), "lcx_activation_code_tip")), Toast.LENGTH_SHORT).show();
                }
            }
        });

        pasteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = clipboardManager.getPrimaryClip();
                if (clipData != null && clipData.getItemCount() > 0) {
                    ClipData.Item item = clipData.getItemAt(0);
                    CharSequence sequence = item.getText();
                    // clip items holding only a URI or intent have no text
                    if (sequence != null) {
                        // Trimming drops spaces and line breaks copied around the code. The pasted
                        // text replaces whatever was typed.
                        codeEditText.setText(sequence.toString().trim());
                    }
                }
            }
        });
    }

    /**
     * Sends the field's text, or null for an empty field, so the callback never receives an empty
     * string. Nothing happens when no callback is set.
     */
    public void onResult() {
        if (callback != null) {
            callback.onComplete(!TextUtils.isEmpty(codeEditText.getText()) ? codeEditText.getText().toString() : null);
        }
    }

    /**
     * Sets the title to msg and clears the field, so a reused dialog does not show the previous
     * code.
     */
    public void update(String appName, String msg) {
        titleTextView.setText(msg);
        codeEditText.setText("");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Walks up from the content view. Its parent is centered at wrap-content size, and the
        // view two levels above that parent gets a transparent background. Each step is skipped
        // when the parent it needs is missing.
        ViewParent contentParent = contentView.getParent();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        ViewParent scrollParent = null;
        if (contentParent != null) {
            ((View) contentParent).setLayoutParams(layoutParams);
            scrollParent = contentParent.getParent();
        }
        if (scrollParent != null) {
            ViewParent dialogParent = scrollParent.getParent();
            if (dialogParent != null) {
                ((View) dialogParent).setBackgroundColor(Color.TRANSPARENT);
            }
        }
        // Sizing is applied here, once the window's view tree exists, by setting the content view
        // again with new layout params.
        resizeDialog();
    }

    public void resizeDialog() {
        // The width is 80% of the current display width, truncated, and the height wraps the
        // content. For example, a 1080 px wide screen gives 864 px.
        int width = (int) (getScreenWidth(getContext()) * 0.8);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(contentView, layoutParams);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public void setOnActivationCodeCallback(OnActivationCodeCallback listener) {
        callback = listener;
    }

    public interface OnActivationCodeCallback {
        void onComplete(String value);
    }
}
