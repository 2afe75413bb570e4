/*
 * Immutable holder for an ID token, an auth code and a refresh token that serializes itself to
 * JSON with Gson.
 */
package com.obtarel.lcx.android.nativeplugin.core.model;

import com.google.gson.Gson;

import java.io.Serializable;

public class StoreInfo implements Serializable {
    private final String IdToken;
    private final String AuthCode;
    private final String RefreshToken;

    public StoreInfo(String idToken, String authCode, String refreshToken) {
        IdToken = idToken;
        AuthCode = authCode;
        RefreshToken = refreshToken;
    }

    /**
     * Keys follow the capitalized field names: IdToken, AuthCode and RefreshToken.
     */
    public String toJsonString() {
        return new Gson().toJson(this);
    }

    public String getIdToken() {
        return IdToken;
    }

    public String getAuthCode() {
        return AuthCode;
    }

    public String getRefreshToken() {
        return RefreshToken;
    }

}
