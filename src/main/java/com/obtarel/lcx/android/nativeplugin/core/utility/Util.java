/*
 * Gathers small helpers: the calling method's name, a SHA-1 digest as hex text, and parsing a JSON
 * asset through JsonUtility.
 */
package com.obtarel.lcx.android.nativeplugin.core.utility;

import android.content.Context;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {
    /**
     * The name of the method that calls this one.
     */
    public static String getMethodName() {
        // Stack element 0 is getMethodName itself, so element 1 is the method that called it.
        return new Throwable().getStackTrace()[1].getMethodName();
    }

    /**
     * The SHA-1 digest of the bytes as 40 lower-case hex digits.
     */
    public static String sha1Hex(byte[] bytes) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // For a byte, %02x prints the unsigned value as two digits, so -1 becomes ff and 10
            // becomes 0a.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static JSONObject getJSONObject(Context context, String fileName) throws IOException, JSONException {
        return new JSONObject(JsonUtility.loadJsonFromAsset(context, fileName));
    }
}
