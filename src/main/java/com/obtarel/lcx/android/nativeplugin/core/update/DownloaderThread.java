package com.obtarel.lcx.android.nativeplugin.core.update;

import android.os.Handler;

import com.obtarel.lcx.android.nativeplugin.core.utility.LCXLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one url into one file and reports to the handler with DownloadService's MESSAGE_*
 * codes, arg1 being the bytes done and arg2 the total. A partial file already at the path is
 * resumed with a Range request.
 */
public class DownloaderThread extends Thread {
    private static final String TAG = DownloaderThread.class.getSimpleName();
    private static final int TIMEOUT_MILLIS = 30000;
    private static final int BUFFER_SIZE = 8192;

    public final int threadID;
    private final Handler handler;
    private final String downloadUrl;
    private final String sPath;
    private volatile boolean stopRequested;

    public DownloaderThread(int threadID, Handler handler, String url, String path) {
        this.threadID = threadID;
        this.handler = handler;
        this.downloadUrl = url;
        this.sPath = path;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getSPath() {
        return sPath;
    }

    /**
     * Ends the read loop after the chunk being read.
     */
    public void stopRequest() {
        stopRequested = true;
    }

    /**
     * Posts MESSAGE_CONNECTING_STARTED, then MESSAGE_DOWNLOAD_STARTED (obj = the url) and one
     * MESSAGE_UPDATE_PROGRESS per chunk written. An HTTP status other than 200 or 206, or an
     * IOException, posts MESSAGE_ENCOUNTERED_ERROR instead. A 206 answer is appended to the kept
     * file; a 200 answer rewrites it from the start.
     */
    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            handler.obtainMessage(DownloadService.MESSAGE_CONNECTING_STARTED).sendToTarget();
            File file = new File(sPath);
            long keptLength = file.length();
            connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Byte counts and ranges refer to the file itself, not to a compressed transfer.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (keptLength > 0) {
                connection.setRequestProperty("Range", "bytes=" + keptLength + "-");
            }
            int status = connection.getResponseCode();
            boolean append = status == HttpURLConnection.HTTP_PARTIAL;
            if (status != HttpURLConnection.HTTP_OK && !append) {
                sendError("HTTP " + status + " for " + downloadUrl);
                return;
            }
            long done = append ? keptLength : 0;
            long total = done + connection.getContentLengthLong();
            handler.obtainMessage(DownloadService.MESSAGE_DOWNLOAD_STARTED, (int) done, (int) total, downloadUrl).sendToTarget();
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(file, append)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while (!stopRequested && (read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    done += read;
                    handler.obtainMessage(DownloadService.MESSAGE_UPDATE_PROGRESS, (int) done, (int) total).sendToTarget();
                }
            }
        } catch (IOException e) {
            sendError(e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendError(String errorMessage) {
        LCXLog.w(TAG, "download failed: " + errorMessage);
        handler.obtainMessage(DownloadService.MESSAGE_ENCOUNTERED_ERROR, errorMessage).sendToTarget();
    }
}
