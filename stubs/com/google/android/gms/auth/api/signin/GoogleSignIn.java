package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google sign-in (Google Play services are on no machine here). The sign-in screen's
 * answer carries the account as the extras "idToken" and "serverAuthCode"; an answer without an
 * id token is a failed sign-in.
 */
public class GoogleSignIn {
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("idToken") == null) {
            return Task.forException(new IllegalStateException("the sign-in answer holds no account"));
        }
        return Task.forResult(new GoogleSignInAccount(data.getStringExtra("idToken"), data.getStringExtra("serverAuthCode")));
    }
}
