/*
 * Runs the app update flow against an HTTP server on a free loopback port that serves a fixed
 * random 100,000-byte body. The checkAppUpdate helper starts the call on a GameSession, waits for
 * its dialog, runs the given steps on it and parses the result. The download helper runs a
 * DownloaderThread directly and gathers the messages it posts to a main-looper handler. The ranges
 * list records every Range header the server saw and is shared between the server's thread and the
 * test. Each test gets a new server and session, and tearDown stops the server.
 */
package com.obtarel.lcx.android.nativeplugin.core.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.obtarel.lcx.android.nativeplugin.GameSession;
import com.obtarel.lcx.android.nativeplugin.core.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * The update flow as the game drives it through LCXSDK.checkAppUpdate, and DownloaderThread's
 * resume and error reports, against an HTTP server on the loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * 100,000 bytes, so a 30,000-byte prefix leaves 70,000 bytes to resume.
     */
    private static final byte[] BODY = new byte[100_000];

    static {
        // A fixed seed makes the body the same on every run, so downloaded files can be compared
        // byte for byte.
        new Random(7).nextBytes(BODY);
    }

    /**
     * Copy-on-write because the server's handler thread adds while the test thread reads; a
     * request without a Range header adds null.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private GameSession session;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Serves BODY at /app.apk, honouring "bytes=<from>-" ranges; other paths answer 404.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Port 0 lets the system pick a free port; url() reads the chosen one back from
        // getAddress.
        server.createContext("/app.apk", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // Only the form bytes=N- is parsed: for bytes=30000- the text from index 6 up to the
            // final dash is 30000.
            int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
            // 206 with the remaining length for a range, 200 with the full length otherwise; from
            // 30000 the length is 70000.
            exchange.sendResponseHeaders(range == null ? 200 : 206, BODY.length - from);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(BODY, from, BODY.length - from);
            }
        });
        server.start();
        session = new GameSession();
        activity = session.activity;
    }

    @After
    public void tearDown() {
        // Stop at once, with no wait for open exchanges; goneServerPostsError stops it earlier,
        // before tearDown runs.
        server.stop(0);
    }

    @Test
    public void emptyJsonReturnsLoadJsonErrorWithoutDialog() throws Exception {
        // The empty JSON ends the call with an error before any dialog, so getLatestDialog is
        // still null.
        JSONObject result = checkAppUpdate("", null);
        assertEquals("CORE_LOAD_JSON_ERROR", result.getString("ErrorCode"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void negativeButtonEndsTheCall() throws Exception {
        JSONObject result = checkAppUpdate(json("/app.apk"), dialog -> {
            assertEquals("New stages", ((TextView) dialog.findViewById(R.id.update_dialog_msg)).getText().toString());
            click(dialog, R.id.update_button_negative);
        });
        assertEquals("NEGATIVE", result.getString("Data"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void downloadedUpdateIsOpenedByInstallButton() throws Exception {
        // A finished file of an earlier download lies at the path; it must not be resumed.
        File apk = new File(activity.getExternalFilesDir(null), "lcx_update.apk");
        // Three bytes stand for a finished earlier download; had the downloader appended to them,
        // the file would not equal BODY below.
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        JSONObject result = checkAppUpdate(json("/app.apk"), dialog -> {
            click(dialog, R.id.update_button_positive);
            // Run the service the positive tap started; the install row is only awaited after
            // this.
            session.runStartedService();
            View install = dialog.findViewById(R.id.update_install_parent);
            // Idle the main looper until the install row shows, failing after ten seconds.
            idleUntil(() -> install.getVisibility() == View.VISIBLE);
            click(dialog, R.id.update_button_install);
        });
        assertEquals("INSTALL", result.getString("Data"));
        assertArrayEquals(BODY, Files.readAllBytes(apk.toPath()));
        // The install tap must have started a view intent for the APK through the app's file
        // provider, granting read access to the receiver.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("application/vnd.android.package-archive", opened.getType());
        // The authority is the package name plus .fileprovider, so the URI matches only if the app
        // uses that authority.
        assertEquals(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk), opened.getData());
        assertTrue((opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void missingFileReturnsNetworkErrorAndKeepsTaskUnfinished() throws Exception {
        JSONObject result = checkAppUpdate(json("/missing.apk"), dialog -> {
            click(dialog, R.id.update_button_positive);
            session.runStartedService();
        });
        assertEquals("NETWORK_ERROR", result.getString("ErrorType"));
        assertEquals("CORE_UNDEFINED_ERROR", result.getString("ErrorCode"));
        // A new DownloaderCache on the same activity must see the unfinished flag and the URL that
        // failed.
        DownloaderCache cache = new DownloaderCache(activity);
        assertTrue(cache.getUnfinishedTaskFlag());
        assertEquals(url("/missing.apk"), cache.getUTaskUrl());
    }

    @Test
    public void keptPartialFileIsResumedWithRange() throws Exception {
        File file = new File(activity.getFilesDir(), "part.apk");
        // Write the first 30,000 bytes of BODY as a partial file for the downloader to continue.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(BODY, 0, 30_000);
        }
        List<int[]> messages = download(url("/app.apk"), file);
        // The first request must ask for the rest, starting at the kept length.
        assertEquals("bytes=30000-", ranges.get(0));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        int[] last = messages.get(messages.size() - 1);
        // The last message reports progress with both arguments at the full length: 100,000 of
        // 100,000.
        assertArrayEquals(new int[]{DownloadService.MESSAGE_UPDATE_PROGRESS, BODY.length, BODY.length}, last);
    }

    @Test
    public void goneServerPostsError() throws Exception {
        String url = url("/app.apk");
        // The URL is built first because url() needs the running server's address.
        server.stop(0);
        List<int[]> messages = download(url, new File(activity.getFilesDir(), "gone.apk"));
        // Only the last message is checked; progress messages may come before it.
        assertEquals(DownloadService.MESSAGE_ENCOUNTERED_ERROR, messages.get(messages.size() - 1)[0]);
    }

    /**
     * Like Runnable, but the steps may throw checked exceptions.
     */
    private interface DialogSteps {
        void run(Dialog dialog) throws Exception;
    }

    /**
     * Calls checkAppUpdate from another thread, as the game does, runs the steps on the shown
     * dialog and returns the call's result.
     */
    private JSONObject checkAppUpdate(String json, DialogSteps steps) throws Exception {
        Future<String> call = session.start("checkAppUpdate", json);
        // Null steps mean no dialog is expected, so the call is only awaited.
        if (steps != null) {
            idleUntil(() -> ShadowDialog.getLatestDialog() != null);
            steps.run(ShadowDialog.getLatestDialog());
        }
        // Ten seconds leaves room for the full download in the install test.
        assertTrue("checkAppUpdate is still waiting", GameSession.await(call, 10_000));
        return new JSONObject(call.get());
    }

    /**
     * Runs a DownloaderThread to its end and returns its messages as {what, arg1, arg2}.
     */
    private List<int[]> download(String url, File file) throws Exception {
        List<int[]> messages = new ArrayList<>();
        // The handler is on the main looper, so messages land only when the looper is idled after
        // the join.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(new int[]{msg.what, msg.arg1, msg.arg2});
            }
        };
        // The thread writes to the given path; in the resume test it continues the existing 30,000
        // bytes.
        DownloaderThread thread = new DownloaderThread(1, handler, url, file.getPath());
        thread.start();
        // Waits at most ten seconds; a thread still running then is not stopped, and the messages
        // gathered so far are returned.
        thread.join(10_000);
        // Deliver every message the thread posted before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return messages;
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each idle, so a condition never met fails after ten
            // seconds instead of looping.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private String url(String path) throws Exception {
        // The host is the bound loopback address as text, with the port the system picked.
        return new URL("http", server.getAddress().getAddress().getHostAddress(), server.getAddress().getPort(), path).toString();
    }

    private String json(String path) throws Exception {
        // The update JSON the flow reads: the dialog message, the download URL and the exact body
        // size.
        return new JSONObject().put("Message", "New stages").put("DownloadUrl", url(path)).put("FileSize", BODY.length).toString();
    }
}
