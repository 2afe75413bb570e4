/*
 * Runs a browser sign-in inside a WebView: onCreate loads the server's authorize page with a
 * random state, and the start of each page load is checked for a redirect to the
 * lcx-<serverAppId>:// scheme. When that redirect arrives, its query decides the activity result
 * and the activity finishes: RESULT_OK with token extras, RESULT_CANCELED on user cancellation, or
 * RESULT_NG otherwise. serverAppId and originalState are static fields written in onCreate and
 * read in checkCallbackUri, so a later instance's onCreate replaces the values an earlier one
 * checks against.
 */
package com.obtarel.lcx.android.nativeplugin.apple;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtarel.lcx.android.nativeplugin.core.utility.LCXLog;

import java.util.UUID;

public class SignInWebViewActivity extends Activity {

    private static final String TAG = SignInWebViewActivity.class.getSimpleName();

    /**
     * Sits apart from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell an error from
     * both.
     */
    private static final int RESULT_NG = -2;

    private static String serverAppId;
    private static String originalState;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in_web_view);

        // 전달된 intent 데이터를 시그인용 변수에 입력
        final Intent intent = getIntent();
        final String serverDomain = intent.getStringExtra("serverDomain");
        serverAppId = intent.getStringExtra("serverAppId");
        final String lcxSdkVersion = intent.getStringExtra("lcxSdkVersion");

        final WebView webView = findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (url != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        checkCallbackUri(url, view);
                    }
                    // An empty url never starts with the lcx- header, so this call returns false
                    // at once.
                    checkCallbackUri("", view);
                }
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        // 디폴트의 UserAgent를 추출하고, 끝 부분에 "LCXSDK/" + LCXSDK_VERSION를 붙여서 UserAgent에 설정한다
        final String defaultUserAgent = webView.getSettings().getUserAgentString();
        // The server sees the agent as the default string followed by " LCXSDK/<lcxSdkVersion>".
        webView.getSettings().setUserAgentString(defaultUserAgent + " LCXSDK/" + lcxSdkVersion);

        // 시그인요청 URL을 로딩하고, 응답은 callback URI 로 처리토록 한다.
        originalState = UUID.randomUUID().toString();
        webView.loadUrl(serverDomain + "/identity/oauth/authorize/APPLE?state=" + originalState);

    }

    /**
     * Returns false for any url outside the callback scheme. For a callback it sets a result,
     * finishes the activity and returns true, whichever outcome was set.
     */
    private boolean checkCallbackUri(String url, WebView webView) {

        LCXLog.d(TAG, "checkCallbackUri");
        String strIdToken;
        String storeRefreshToken;
        String state;

        final String header = "lcx-" + serverAppId + "://";

        if (!url.startsWith(header)) {
            return false;
        }

        webView.setVisibility(WebView.INVISIBLE);

        Intent intent = new Intent();

        String msg = url.substring(header.length());
        if (msg.isEmpty()) {

            setResult(RESULT_NG, intent);
            LCXLog.d(TAG, "checkCallbackUri: message empty");
            finish();
            return true;

        } else {

            String dummyUrl = header + "?" + msg;

            Uri uri = Uri.parse(dummyUrl);
            LCXLog.d(TAG, "checkCallbackUri: callback uri parsed");

            // error 가 있는 경우 값을 세팅한다
            final String error = uri.getQueryParameter("error");
            // An error is handled before the state check, so an error callback ends the flow
            // whatever state it carries.
            if (error != null) {

                if (error.equals("user_cancelled_authorize")) {
                    // 유저취소 발생
                    setResult(RESULT_CANCELED, intent);
                } else {
                    // 에러발생
                    setResult(RESULT_NG, intent);
                }

                LCXLog.d(TAG, "checkCallbackUri: error : " + error);
                finish();
                return true;
            }


            // store id token 값을 가지고 온다
            strIdToken = uri.getQueryParameter("storeAccountIdToken");
            LCXLog.d(TAG, "checkCallbackUri: id_token received : " + (strIdToken != null));


            // state 값을 검증한다
            state = uri.getQueryParameter("state");
            LCXLog.d(TAG, "checkCallbackUri: state : " + state);
            // Only a state equal to this run's UUID passes; a missing or different state sends
            // RESULT_NG without tokens.
            if (state == null || ! state.equals(originalState)) {
                LCXLog.d(TAG, "checkCallbackUri: state check ng");
                setResult(RESULT_NG, intent);
                finish();

                // 에러처리
                return true;
            }
            LCXLog.d(TAG, "checkCallbackUri: state check ok");

            // The id token is put even when null, because the check above only logs it.
            intent.putExtra("storeAccountIdToken", strIdToken);

            // refresh token 값이 있는 경우에는 응답값에 포함하여 추가한다.
            storeRefreshToken = uri.getQueryParameter("storeAccountRefreshToken");
            if (storeRefreshToken != null) {
                intent.putExtra("storeAccountRefreshToken", storeRefreshToken);
            }

            setResult(RESULT_OK, intent);
        }

        finish();
        return true;
    }
}
