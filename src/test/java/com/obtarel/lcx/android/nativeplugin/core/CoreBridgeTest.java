/*
 * Checks the core bridge's own work in the WW region, each call made through GameSession as the
 * game makes it. The areas covered are: init needing capabilities first, pause and resume
 * messages, the encrypted session token, the cache of user events and internal logs, the client
 * secret, the calls that only do something in CN, routing to a store module, and the system
 * locale. Most tests call getCapabilitiesJson before init. A test can also switch the region
 * afterwards with updateCapabilities.
 */
package com.obtarel.lcx.android.nativeplugin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.obtarel.lcx.android.nativeplugin.GameSession;
import com.obtarel.lcx.android.nativeplugin.core.utility.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;
import java.util.concurrent.Future;

import zalratia.ZalraTia;

/**
 * The core bridge's own jobs, called through LCXSDK as the game calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreBridgeTest {
    private GameSession session;

    @Before
    public void setUp() throws Exception {
        session = new GameSession();
    }

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    /**
     * The sandbox flag varies; the app version is always "1.15.0", and the other three arguments
     * are empty.
     */
    private String init(String sandbox) throws Exception {
        return session.call("init", sandbox, "1.15.0", "", "", "");
    }

    @Test
    public void initNeedsCapabilitiesThenReturnsTheDeviceInfo() throws Exception {
        // An empty capabilities string leaves them unloaded, so init answers with an ErrorMessage
        // naming lcx.json.
        LCXSDK.updateCapabilities(session.activity, "");
        assertEquals("init: lcx.json isn't loaded yet.", json(init("false")).getString("ErrorMessage"));

        // Calling getCapabilitiesJson loads the capabilities; the default region is WW.
        JSONObject capabilities = json(json(session.call("getCapabilitiesJson")).getString("Data"));
        assertEquals("WW", capabilities.getString("PublishRegion"));
        JSONObject deviceInfo = json(json(init("false")).getString("Data"));
        assertEquals("GOOGLE", deviceInfo.getString("paymentStoreType"));
        assertEquals("FCM", deviceInfo.getString("pushProviderType"));
        // init echoes the app version it was given into the device info.
        assertEquals("1.15.0", deviceInfo.getString("appVersion"));
        assertTrue(json(json(session.call("getFrequentlyDeviceInfo")).getString("Data")).has("networkType"));
        assertEquals("YES", json(session.call("isNotificationEnabled")).getString("Data"));
        assertEquals("[GOOGLE, APPLE, CN]", json(session.call("getStoreType")).getString("Data"));

        // Switching to CN after init changes paymentStoreType in getDeviceInfo without another
        // init.
        LCXSDK.updateCapabilities(session.activity, "{\"PublishRegion\":\"CN\",\"LCXServerDomain\":\"http://localhost\"}");
        assertEquals("CN", json(json(session.call("getDeviceInfo")).getString("Data")).getString("paymentStoreType"));
    }

    @Test
    public void lifecycleMessagesGoToTheGameForTheMainActivityOnly() throws Exception {
        session.call("getCapabilitiesJson");
        init("false");
        // With the flag false, the main activity's pause then resume sends OnPaused then
        // OnResumed: 2 messages.
        ActivityLifecycleCallbacksImpl.setIsLibActivityAppeared(false);
        session.controller.pause().resume();
        assertEquals(2, session.messages.size());
        assertTrue(session.messages.get(0).endsWith(".OnPaused: pause"));
        assertTrue(session.messages.get(1).endsWith(".OnResumed: resume"));

        // Around a library screen neither is sent, and the flag is cleared on return.
        ActivityLifecycleCallbacksImpl.setIsLibActivityAppeared(true);
        // With the flag true, these calls send nothing, nor does pausing another Activity, so the
        // count stays at 2. The next pause of the main activity sends OnPaused again, which makes
        // 3.
        session.controller.pause().resume();
        Robolectric.buildActivity(Activity.class).setup().pause();
        assertEquals(2, session.messages.size());
        session.controller.pause();
        assertEquals(3, session.messages.size());
    }

    @Test
    public void theSessionTokenIsKeptEncrypted() throws Exception {
        session.call("getCapabilitiesJson");
        init("false");
        // Before any save, loading returns a Result without Data.
        assertFalse(json(session.call("loadSignInSessionToken")).has("Data"));

        StringBuilder longToken = new StringBuilder();
        // "token-part-" is 11 characters, so the loop stops after 55 appends, at 605 characters.
        while (longToken.length() < 600) {
            longToken.append("token-part-");
        }
        for (String token : new String[]{"session-1", longToken.toString()}) {
            assertEquals("{}", session.call("saveSignInSessionToken", token, "user-1", "GOOGLE"));
            assertEquals(token, json(session.call("loadSignInSessionToken")).getString("Data"));
            // The raw value in the "lcx_keystore" preferences may hold neither token in plain
            // text; a missing key reads as "" and passes too.
            String stored = session.activity.getSharedPreferences("lcx_keystore", Context.MODE_PRIVATE).getString("SignInSessionToken", "");
            assertFalse(stored.contains("session-1") || stored.contains("token-part"));
        }
    }

    @Test
    public void eventsAreCachedOldestFirstAndDeletedByRequestId() throws Exception {
        // Twelve user events, r0 to r11.
        for (int i = 0; i < 12; i++) {
            session.call("storeUserEvent", "{\"requestId\":\"r" + i + "\",\"eventCategory\":\"c\",\"eventId\":\"e\",\"payload\":\"{}\"}");
        }
        session.call("storeSDKInternalLog", "{\"requestId\":\"l1\",\"category\":\"net\",\"payload\":\"timeout\"}");

        JSONArray events = new JSONArray(json(session.call("getUserEvents")).getString("Data"));
        // getUserEvents returns at most 10, oldest first: r0 to r9.
        assertEquals(10, events.length());
        assertEquals("r0", events.getJSONObject(0).getString("requestId"));
        assertEquals("r9", events.getJSONObject(9).getString("requestId"));
        // Deleting r0 to r9 leaves r10 and r11; the log id l1 in the same request does not remove
        // the log, as the next lines show.
        session.call("deleteUserEvents", "{\"requestIds\":[\"r0\",\"r1\",\"r2\",\"r3\",\"r4\",\"r5\",\"r6\",\"r7\",\"r8\",\"r9\",\"l1\"]}");
        events = new JSONArray(json(session.call("getUserEvents")).getString("Data"));
        assertEquals(2, events.length());
        assertEquals("r10", events.getJSONObject(0).getString("requestId"));

        JSONArray logs = new JSONArray(json(session.call("getSDKInternalLogs")).getString("Data"));
        assertEquals("timeout", logs.getJSONObject(0).getString("payload"));
        session.call("deleteSDKInternalLogs", "{\"requestIds\":[\"l1\"]}");
        // After its own delete call, the log list is empty.
        assertEquals("[]", json(session.call("getSDKInternalLogs")).getString("Data"));

        // A malformed event throws to the caller.
        assertThrows(Exception.class, () -> LCXSDK.storeUserEvent(session.activity, "not json"));
    }

    @Test
    public void theClientSecretIsEmptyInSandboxElseTheCertificateHash() throws Exception {
        session.call("getCapabilitiesJson");
        // The same session is initialised twice: sandbox gives an empty secret, and non-sandbox
        // gives the SHA-1 hex of the certificate GameSession put in the package info.
        init("true");
        assertEquals("", json(session.call("getClientSecret")).getString("Data"));
        init("false");
        assertEquals(Util.sha1Hex(session.signingCertificate), json(session.call("getClientSecret")).getString("Data"));
    }

    @Test
    public void cnOnlyCallsAnswerOkInWw() throws Exception {
        session.call("getCapabilitiesJson");
        // Twelve calls, each made without init; the first element is the method name and the rest
        // are its string arguments.
        String[][] calls = {{"putInGameUserInfo", "{}"}, {"reportLogEvent", "{}"}, {"reportUserEvent", "c", "e", "{}"},
                {"reportAdEvent", "{\"eventId\":\"e\",\"payload\":\"{}\"}"}, {"governmentPurchaseNotify", "p", "c"},
                {"governmentRefreshAccessToken", "t"}, {"showPrivacyAgreement"}, {"showUserAgreement"}, {"showCustomerService"},
                {"applyToCancellationAccount"}, {"showMenuBar", "left"}, {"hideMenuBar"}};
        for (String[] call : calls) {
            String[] args = java.util.Arrays.copyOfRange(call, 1, call.length);
            assertEquals(call[0], "OK", json(session.call(call[0], args)).getString("Data"));
        }
        // Subscriptions are a WW store's; CN answers that it has none.
        LCXSDK.updateCapabilities(session.activity, "{\"PublishRegion\":\"CN\"}");
        assertEquals("CORE_SUBSCRIPTION_NOT_SUPPORT_ERROR", json(session.call("getSubscriptionInfo")).getString("ErrorCode"));
    }

    @Test
    public void storeCallsReachTheSavedStoreModuleOrFail() throws Exception {
        session.call("getCapabilitiesJson");
        init("false");
        // "NONE" and an unknown store name give different error codes.
        assertEquals("CORE_NO_AVAILABLE_STORE_TYPE_ERROR", json(session.call("getStoreInfo", "NONE", "")).getString("ErrorCode"));
        assertEquals("CORE_STORE_PLUGIN_ERROR", json(session.call("getStoreInfo", "BANDAI_NAMCO", "")).getString("ErrorCode"));
        // Before any store module is saved, onActivityResult fails with CORE_STORE_PLUGIN_ERROR.
        assertEquals("CORE_STORE_PLUGIN_ERROR", json(LCXSDK.onActivityResult(session.activity, 1, Activity.RESULT_OK, null)).getString("ErrorCode"));
        // A product JSON that will not parse gives CORE_UNDEFINED_ERROR, not a store error.
        assertEquals("CORE_UNDEFINED_ERROR", json(session.call("purchase", "coin100", "not json", "")).getString("ErrorCode"));

        // LCXSDK.onActivityResult hands the sign-in screen's answer to the saved store's module.
        Future<String> signIn = session.start("getStoreInfo", "GOOGLE", "");
        // Waits until the GOOGLE sign-in screen has been started, so a store module is saved.
        session.startedScreen();
        // Request code 1111 with RESULT_CANCELED returns null to the caller, and the blocked
        // getStoreInfo ends with USER_CANCEL.
        assertNull(LCXSDK.onActivityResult(session.activity, 1111, Activity.RESULT_CANCELED, null));
        GameSession.await(signIn, 5_000);
        assertEquals("USER_CANCEL", json(signIn.get()).getString("ErrorCode"));
    }

    @Test
    public void systemLocaleIsTheDefaultCountry() {
        // The default locale is JVM-wide, so it is set back to US afterwards; that only happens if
        // the assertion passes.
        Locale.setDefault(Locale.JAPAN);
        assertEquals("JP", ZalraTia.getSystemLocale());
        Locale.setDefault(Locale.US);
    }
}
