/*
 * Reads an asset file whole and returns it as a string, which Util parses as JSON.
 */
package com.obtarel.lcx.android.nativeplugin.core.utility;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class JsonUtility {
    /**
     * The whole text of an asset, read as UTF-8; a missing asset throws IOException.
     */
    public static String loadJsonFromAsset(Context context, String fileName) throws IOException {
        // try-with-resources closes the asset stream even when a read throws.
        try (InputStream inputStream = context.getAssets().open(fileName)) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            // Decoding happens once, after all bytes are read, so a multi-byte character split
            // across two 4096-byte reads still decodes correctly.
            return outputStream.toString(StandardCharsets.UTF_8.name());
        }
    }
}
