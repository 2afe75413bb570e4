/*
 * Drives the activation-code and announcement dialogs through calls started on a GameSession, taps
 * their buttons and checks the JSON each call returns. Each test opens a dialog with show, which
 * idles the main looper until a new dialog is showing. It then works the dialog through session
 * taps and dialogView lookups, and reads the outcome with result, which waits on the future and
 * parses it. The announcement text is checked against the Announcements array in the lcx.json
 * asset. The dialog width is checked as 80 percent of the display width under two screen
 * qualifiers.
 */
package com.obtarel.lcx.android.nativeplugin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtarel.lcx.android.nativeplugin.GameSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Future;

/**
 * The dialogs that LCXSDK calls show and wait on: activation code entry and the announcement.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * A fresh session per test, made in setUp; every helper reads its activity, so setUp must run
     * before any of them.
     */
    private GameSession session;

    @Before
    public void setUp() throws Exception {
        session = new GameSession();
        // The dialog calls are only exercised once getCapabilitiesJson answers with JSON that
        // holds a Data key.
        assertTrue(new JSONObject(LCXSDK.getCapabilitiesJson(session.activity)).has("Data"));
    }

    @Test
    public void activationCodeDialogReturnsTheSubmittedPastedOrNoCode() throws Exception {
        // The third argument becomes the dialog title, as the next assertion shows.
        Future<String> call = show("activationCodeNotify", "device-1", "Enter your activation code");
        assertEquals("Enter your activation code", text("activation_title_tv"));

        // Submit with an empty field: the tip, the dialog stays open and the call waits.
        session.tap("activation_submit_btn");
        assertEquals(string("lcx_activation_code_tip"), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The empty submit closes nothing, so the future stays pending; it completes only on a
        // submitted code or on back.
        assertFalse(call.isDone());

        session.<TextView>dialogView("activation_code_et").setText("ABC-123");
        session.tap("activation_submit_btn");
        // result waits at most five seconds, so a call that never finishes fails here instead of
        // hanging the test.
        assertEquals("ABC-123", result(call).getString("Data"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Paste takes the clip's text, trimmed; a clip without text leaves the field as it is;
        // back returns what the field holds.
        call = show("activationCodeNotify", "device-1", "Try again");
        assertEquals("Try again", text("activation_title_tv"));
        // The new dialog starts with an empty field, so ABC-123 from the first dialog does not
        // carry over.
        assertEquals("", text("activation_code_et"));
        // The clipboard comes from the dialog's own context, so the paste button reads the service
        // the test writes to.
        ClipboardManager clipboard = ShadowDialog.getLatestDialog().getContext().getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("code", "  CODE-1234  "));
        session.tap("activation_paste_btn");
        assertEquals("CODE-1234", text("activation_code_et"));
        // A raw URI clip carries no plain text, which is the case the paste must leave alone.
        clipboard.setPrimaryClip(ClipData.newRawUri("link", Uri.parse("content://codes/1")));
        session.tap("activation_paste_btn");
        assertEquals("CODE-1234", text("activation_code_et"));
        session.tap("activation_back_btn");
        assertEquals("CODE-1234", result(call).getString("Data"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Back with an empty field returns no code.
        call = show("activationCodeNotify", "device-1", "Last chance");
        session.tap("activation_back_btn");
        // No Data key at all: the result is an empty object, not Data holding an empty string.
        assertEquals("{}", result(call).toString());
    }

    @Test
    public void announcementShowsTheLanguagesNoticeAndReturnsThePressedButton() throws Exception {
        JSONObject english = announcement("en");
        // Each row pairs a button id with the Data value its tap must return; both rows reopen the
        // same English announcement.
        String[][] presses = {{"announcement_button_positive", "POSITIVE"}, {"announcement_button_negative", "NEGATIVE"}};
        for (String[] press : presses) {
            Future<String> call = show("checkAnnouncement", "en");
            assertEquals(english.getString("Title"), text("announcement_dialog_title"));
            assertEquals(english.getString("Message"), text("announcement_dialog_msg"));

            session.tap(press[0]);

            assertEquals(press[1], result(call).getString("Data"));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }

        // Count the dialogs shown so far, so the xx call can be checked to add none.
        int shown = ShadowDialog.getShownDialogs().size();
        // start is used instead of show, because show throws when no dialog appears.
        Future<String> none = session.start("checkAnnouncement", "xx");
        assertTrue("checkAnnouncement(xx) waits", GameSession.await(none, 2_000));
        assertEquals("{}", none.get());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void configurationChangeResizesTheOpenAnnouncementTo80PercentOfTheWidth() throws Exception {
        // Portrait first; the expected width is read from display metrics after each qualifier
        // change, so the check holds whatever the pixel density.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp");
        Future<String> call = show("checkAnnouncement", "en");
        int before = contentWidth();
        // The cast truncates: a width of 1081 pixels gives 864.8, which becomes 864, and the
        // dialog must set exactly that.
        assertEquals((int) (widthPixels() * 0.8), before);

        RuntimeEnvironment.setQualifiers("w640dp-h360dp");
        // The configuration change is handed to the activity by hand, then the looper is idled so
        // work it posted runs before the width is read.
        session.activity.onConfigurationChanged(session.activity.getResources().getConfiguration());
        GameSession.idle();

        // Landscape must give a different width, showing the open dialog was resized and not left
        // at its first value.
        assertNotEquals(before, contentWidth());
        assertEquals((int) (widthPixels() * 0.8), contentWidth());
        // Closing the dialog lets the call finish, so its future does not stay pending past the
        // test.
        session.tap("announcement_button_positive");
        assertEquals("POSITIVE", result(call).getString("Data"));
    }

    /**
     * Starts the call and runs the main looper until its dialog is on the screen.
     */
    private Future<String> show(String method, String... args) throws Exception {
        // The last dialog and whether it was showing are remembered, so a dialog already open is
        // not mistaken for the new one.
        Dialog before = ShadowDialog.getLatestDialog();
        boolean wasShowing = before != null && before.isShowing();
        Future<String> call = session.start(method, args);
        long end = System.currentTimeMillis() + 5_000;
        // The loop also ends if the call finishes without a dialog, which leads to the error below
        // with the call's result in its message.
        while (System.currentTimeMillis() < end && !call.isDone()) {
            GameSession.idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Accept the latest dialog only if it is a different object, or the same object that
            // was hidden before the call and is showing now.
            if (dialog != null && dialog.isShowing() && (dialog != before || !wasShowing)) {
                return call;
            }
            // A short sleep gives the call's thread time to post the dialog before the next idle.
            Thread.sleep(5);
        }
        throw new AssertionError(method + " showed no dialog" + (call.isDone() ? ": " + call.get() : ""));
    }

    private static JSONObject result(Future<String> call) throws Exception {
        assertTrue("the call is still waiting", GameSession.await(call, 5_000));
        return new JSONObject(call.get());
    }

    private String text(String idName) {
        return session.<TextView>dialogView(idName).getText().toString();
    }

    private String string(String name) {
        // The string is looked up by name at run time; an unknown name gives id 0, and getString
        // then throws.
        return session.activity.getString(session.activity.getResources().getIdentifier(name, "string", session.activity.getPackageName()));
    }

    private int widthPixels() {
        return session.activity.getResources().getDisplayMetrics().widthPixels;
    }

    private int contentWidth() {
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // The width read is the layout parameter of the content's first child, the value the
        // dialog sets, not a measured width.
        return content.getChildAt(0).getLayoutParams().width;
    }

    private JSONObject announcement(String language) throws Exception {
        // try-with-resources closes the asset stream also when no language matches.
        try (InputStream in = session.activity.getAssets().open("lcx.json")) {
            JSONArray all = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("Announcements");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("Language").equals(language)) {
                    return all.getJSONObject(i);
                }
            }
        }
        // Reached only when no entry's Language matches, so the test fails naming the language
        // instead of working on a null.
        throw new AssertionError("lcx.json has no announcement for " + language);
    }
}
