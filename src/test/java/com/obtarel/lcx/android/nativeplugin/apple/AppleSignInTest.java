/*
 * Drives the APPLE sign-in the way the game does. LCXSDK.getStoreInfo runs on GameSession's worker
 * thread and blocks there. The test waits until the plug-in has started its sign-in screen for a
 * result. GameSession.redirect then builds that screen and feeds a chosen callback URL to its web
 * view client. Each test picks one callback and checks the Result JSON that getStoreInfo finally
 * returns: tokens, a user cancel, or a sign-in failure.
 */
package com.obtarel.lcx.android.nativeplugin.apple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.obtarel.lcx.android.nativeplugin.GameSession;
import com.obtarel.lcx.android.nativeplugin.core.LCXSDK;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Future;

/**
 * The APPLE sign-in and sign-out, called through LCXSDK as the game calls them, with the sign-in
 * page played by GameSession.redirect.
 */
@RunWith(RobolectricTestRunner.class)
public class AppleSignInTest {
    /**
     * A new session per test, so each test gets its own UnityActivity and started-screen queue.
     */
    private GameSession session;

    @Before
    public void setUp() throws Exception {
        session = new GameSession();
        // Capabilities are loaded before init, as init answers with an error while they are not
        // loaded.
        LCXSDK.getCapabilitiesJson(session.activity);
        // The arguments are the sandbox flag "false", app version "1.15.0" and three empty
        // strings; setUp fails if the Result carries an ErrorCode.
        assertFalse(new JSONObject(session.call("init", "false", "1.15.0", "", "", "")).has("ErrorCode"));
    }

    @Test
    public void signInLoadsTheAuthorizePageAndReturnsTheTokensOfTheRedirect() throws Exception {
        // A one-element array serves as an out parameter, so signIn can hand back the loaded URL
        // beside its result.
        String[] loaded = new String[1];
        // redirect swaps {state} for the state taken from the loaded authorize URL, so this
        // callback carries the matching state.
        JSONObject result = signIn("lcx-app1://storeAccountIdToken=ID&state={state}&storeAccountRefreshToken=RT", loaded);

        String page = LCXSDK.getCapabilities().getLCXServerDomain() + "/identity/oauth/authorize/APPLE?state=";
        // Passes only when the page URL has something after "state=", that is, a non-empty state.
        assertTrue(loaded[0], loaded[0].startsWith(page) && loaded[0].length() > page.length());
        assertFalse(result.toString(), result.has("ErrorCode"));
        // Data is itself JSON text, so it is parsed a second time.
        JSONObject storeInfo = new JSONObject(result.getString("Data"));
        assertEquals("ID", storeInfo.getString("IdToken"));
        assertEquals("RT", storeInfo.getString("RefreshToken"));
    }

    @Test
    public void cancelledAuthorizeIsAUserCancel() throws Exception {
        JSONObject result = signIn("lcx-app1://error=user_cancelled_authorize&state={state}", null);

        assertFalse(result.has("Data"));
        assertEquals("CANCEL", result.getString("ErrorType"));
        assertEquals("USER_CANCEL", result.getString("ErrorCode"));
    }

    @Test
    public void otherErrorsAndBadOrMissingStateFailTheSignIn() throws Exception {
        // The four cases are an error with the right state, a wrong state, no state, and an empty
        // callback; the last three have no {state} for redirect to replace.
        String[] callbacks = {
                "lcx-app1://error=server_error&state={state}",
                "lcx-app1://storeAccountIdToken=ID&state=not-the-state",
                "lcx-app1://storeAccountIdToken=ID",
                "lcx-app1://",
        };
        for (String callback : callbacks) {
            JSONObject result = signIn(callback, null);

            assertFalse(callback, result.has("Data"));
            assertEquals(callback, "SYSTEM_ERROR", result.getString("ErrorType"));
            assertEquals(callback, "APPLE_SIGN_IN_FAILED_ERROR", result.getString("ErrorCode"));
        }
    }

    @Test
    public void signOutAfterAnAppleSignInCompletes() throws Exception {
        assertTrue(signIn("lcx-app1://storeAccountIdToken=ID&state={state}", null).has("Data"));

        assertEquals("{}", session.call("signOut"));
    }

    /**
     * Calls getStoreInfo(APPLE, app1), lets the page redirect to callback and returns the Result;
     * loaded, when given, receives the URL that the page loaded.
     */
    private JSONObject signIn(String callback, String[] loaded) throws Exception {
        Future<String> call = session.start("getStoreInfo", "APPLE", "app1");
        long end = System.currentTimeMillis() + 5_000;
        // Stops on the first of: the screen is started, the call has already returned, or 5
        // seconds pass.
        while (shadowOf(session.activity).peekNextStartedActivityForResult() == null && !call.isDone()
                && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // If the call finished first, the sign-in screen was never waited on, and its result goes
        // into the failure message.
        assertFalse("getStoreInfo returned before the page: " + (call.isDone() ? call.get() : ""), call.isDone());
        String url = session.redirect(callback);
        if (loaded != null) {
            loaded[0] = url;
        }
        // await idles the main looper so the screen's result reaches the plug-in and the worker's
        // call can return.
        assertTrue("getStoreInfo is still waiting", GameSession.await(call, 5_000));
        return new JSONObject(call.get());
    }
}
