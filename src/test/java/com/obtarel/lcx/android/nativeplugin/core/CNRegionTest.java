/*
 * Runs LCXSDK in the CN region and checks what reaches the game through CNWrapperProvider. The
 * capabilities are set to CN before each test, so every call routes to the CN path. Some checks
 * compare returned values with the wrapper's own getters. Other checks read System.out, where the
 * wrapper prints its calls and the plug-in prints its messages to the game. captureOutput swaps
 * System.out, and tearDown puts it back. Most tests call initCn first.
 */
package com.obtarel.lcx.android.nativeplugin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obtarel.lcx.android.nativeplugin.GameSession;
import com.obtarel.lcx.android.nativeplugin.wrapper.CNWrapperProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

/**
 * The CN region's jobs, called through LCXSDK as the game calls them, with the CN SDK wrapper
 * stand-in behind CNWrapper.
 */
@RunWith(RobolectricTestRunner.class)
public class CNRegionTest {
    /**
     * The start of each line the plug-in prints for a message to the game object; the method name
     * and a JSON body follow.
     */
    private static final String GAME_OBJECT = "message to LCXNativePluginCallback.";

    /**
     * A single instance from getInstance, so the values the test reads are the same ones the
     * plug-in reads.
     */
    private final CNWrapperProvider wrapper = CNWrapperProvider.getInstance();
    private GameSession session;
    private Activity activity;
    /**
     * Set only by captureOutput; it holds the stream in use before the capture, for tearDown to
     * restore.
     */
    private PrintStream systemOut;
    private ByteArrayOutputStream output;

    @Before
    public void setUp() throws Exception {
        session = new GameSession();
        activity = session.activity;
        // Sets the region to CN and the server domain to localhost before any call of the test.
        LCXSDK.updateCapabilities(activity, "{\"PublishRegion\":\"CN\",\"LCXServerDomain\":\"http://localhost\"}");
    }

    @After
    public void tearDown() {
        // Null when the test never captured output, and then nothing is restored.
        if (systemOut != null) {
            System.setOut(systemOut);
        }
    }

    @Test
    public void deviceInfoCarriesTheWrapperValues() {
        // getDeviceInfo is called directly, without init, and its Data is JSON text that data()
        // parses.
        JsonObject deviceInfo = data(JsonParser.parseString(LCXSDK.getDeviceInfo(activity)).getAsJsonObject());

        assertEquals(wrapper.getPaymentStoreType(activity), deviceInfo.get("paymentStoreType").getAsString());
        assertEquals(wrapper.getPushProviderType(activity), deviceInfo.get("pushProviderType").getAsString());
        assertEquals(wrapper.getImei(activity), deviceInfo.get("imei").getAsString());
        assertEquals(wrapper.getImsi(activity), deviceInfo.get("imsi").getAsString());
        assertEquals(wrapper.getAffCode(activity), deviceInfo.get("affCode").getAsString());
    }

    @Test
    public void initReachesTheWrapperAndReturnsDeviceInfoAfterItsInitResult() throws Exception {
        // Capture starts before init, because init's printed wrapper call is what gets checked.
        captureOutput();

        // The last three arguments reach the wrapper; the check below expects them printed as
        // "cn-app, 2.0.0, CN)".
        JsonObject result = call("init", "false", "1.15.0", "cn-app", "2.0.0", "CN");

        assertNoError(result);
        // Device info from init names the activity's own package.
        assertEquals(activity.getPackageName(), data(result).get("packageName").getAsString());
        String printed = output.toString();
        assertTrue(printed, printed.contains("CN wrapper stand-in: init("));
        assertTrue(printed, printed.contains("cn-app, 2.0.0, CN)"));
        // The wrapper may log, hash or compare the callback that it keeps.
        Field kept = CNWrapperProvider.class.getDeclaredField("callback");
        kept.setAccessible(true);
        Object callback = kept.get(wrapper);
        // The kept callback must equal itself and differ from a plain Object; toString is also
        // called, in the failure message.
        assertTrue(callback.toString(), callback.equals(callback) && !callback.equals(new Object()));
        assertEquals(callback.hashCode(), callback.hashCode());
    }

    @Test
    public void signInGivesTheWrapperAccountAndSignOutReturns() throws Exception {
        initCn();

        // The second argument is empty here, unlike the APPLE sign-in, which passes "app1".
        JsonObject signIn = call("getStoreInfo", "CN", "");
        assertNoError(signIn);
        JsonObject storeInfo = data(signIn);
        // Only the prefixes of the three tokens are checked.
        assertTrue(storeInfo.get("IdToken").getAsString().startsWith("cn-id-"));
        assertTrue(storeInfo.get("AuthCode").getAsString().startsWith("cn-auth-"));
        assertTrue(storeInfo.get("RefreshToken").getAsString().startsWith("cn-refresh-"));

        JsonObject signOut = call("signOut");
        // signOut answers an empty JSON object.
        assertEquals(0, signOut.size());
    }

    @Test
    public void productListHoldsOnlyTheProductsOnSale() throws Exception {
        initCn();

        // Product ids are passed as one comma-separated string; "no.such.product" is not on sale,
        // so one product comes back.
        JsonObject result = call("getProductList", "cn.gem.60,no.such.product", "False");

        assertNoError(result);
        // Data is a JSON array held as text.
        JsonArray products = JsonParser.parseString(result.get("Data").getAsString()).getAsJsonArray();
        assertEquals(1, products.size());
        JsonObject product = products.get(0).getAsJsonObject();
        assertEquals("cn.gem.60", product.get("ProductId").getAsString());
        assertEquals("CNY", product.get("CurrencyCode").getAsString());
    }

    @Test
    public void unpaidPurchaseFailsStaysIncompleteAndCannotBeFinished() throws Exception {
        initCn();
        // Product JSON in the shape getProductList returns, which the game passes back to
        // purchase.
        String productJson = "{\"ProductId\":\"cn.gem.300\",\"Title\":\"300 Gems\",\"Price\":30.00,\"CurrencyCode\":\"CNY\"}";

        // The third argument is the payload; an unpaid purchase returns no Data and
        // PAYMENT_PENDING.
        JsonObject purchase = call("purchase", "cn.gem.300", productJson, "payload-1");
        assertNull(purchase.get("Data"));
        assertEquals("SYSTEM_ERROR", purchase.get("ErrorType").getAsString());
        assertEquals("PAYMENT_PENDING", purchase.get("ErrorCode").getAsString());

        JsonObject incomplete = call("getIncompletePurchases", "False", "CN");
        assertNoError(incomplete);
        JsonObject purchases = data(incomplete);
        // Receipts stays an empty array while the purchase is only pending.
        assertEquals("[]", purchases.get("Receipts").getAsString());
        JsonObject pending = null;
        for (JsonElement transaction : purchases.getAsJsonArray("Transactions")) {
            if (transaction.getAsJsonObject().get("ProductId").getAsString().equals("cn.gem.300")) {
                pending = transaction.getAsJsonObject();
            }
        }
        // If no transaction has product cn.gem.300, pending is still null and this line throws a
        // NullPointerException rather than failing an assertion.
        assertEquals("PENDING", pending.get("PurchaseResult").getAsString());

        JsonArray receipts = new JsonArray();
        receipts.add(pending);
        // The pending transaction is passed back as-is in a one-element receipts array, with its
        // product id.
        JsonObject finish = call("finishPurchaseTransaction", "False", "CN", receipts.toString(), "cn.gem.300");
        assertNoError(finish);
        JsonArray transactions = data(finish).getAsJsonArray("Transactions");
        assertEquals(1, transactions.size());
        JsonObject finished = transactions.get(0).getAsJsonObject();
        // Finishing changes nothing: the same OrderId comes back, still PENDING, with
        // PAYMENT_PENDING.
        assertEquals(pending.get("OrderId"), finished.get("OrderId"));
        assertEquals("PENDING", finished.get("PurchaseResult").getAsString());
        assertEquals("PAYMENT_PENDING", finished.get("ErrorCode").getAsString());
    }

    @Test
    public void notificationDeviceTokenIsTheWrapperToken() {
        // Read without init; the Result's Data is the wrapper's token as a plain string.
        JsonObject result = JsonParser.parseString(LCXSDK.getNotificationDeviceToken(activity)).getAsJsonObject();

        assertEquals(wrapper.getNotificationDeviceToken(activity), result.get("Data").getAsString());
    }

    @Test
    public void adEventReachesTheWrapperAndReturnsOk() throws Exception {
        initCn();
        captureOutput();

        // The event's eventId and payload are expected in that order in the wrapper's printed
        // call.
        JsonObject result = call("reportAdEvent", "{\"eventId\":\"tutorial_complete\",\"payload\":\"stage 1\"}");

        assertEquals("OK", result.get("Data").getAsString());
        String printed = output.toString();
        assertTrue(printed, printed.contains("CN wrapper stand-in: reportAdEvent(tutorial_complete, stage 1)"));
    }

    @Test
    public void governmentSignInNotifyReturnsTheRealNameResult() throws Exception {
        initCn();

        JsonObject result = call("governmentSignInNotify", "signed in");

        // Data is compared as exact text, including key order.
        assertEquals("{\"RealNameStatus\":\"UNVERIFIED\"}", result.get("Data").getAsString());
    }

    @Test
    public void wrapperEventsReachTheGameAsMessages() throws Exception {
        initCn();
        captureOutput();

        // The output is read right after these raises, with no looper idle in between, so each
        // message must already be printed when its raise returns.
        wrapper.raiseAccessTokenExpired("token expired");
        wrapper.raiseMessageReceived("new gift");
        wrapper.raiseNativePluginSignOut("signed out");

        String printed = output.toString();
        // The method names differ in case (onAccessTokenExpired, OnReceiveMessage,
        // OnSignOutEvent), and each value is wrapped as Data.
        assertTrue(printed, printed.contains(GAME_OBJECT + "onAccessTokenExpired: {\"Data\":\"token expired\"}"));
        assertTrue(printed, printed.contains(GAME_OBJECT + "OnReceiveMessage: {\"Data\":\"new gift\"}"));
        assertTrue(printed, printed.contains(GAME_OBJECT + "OnSignOutEvent: {\"Data\":\"signed out\"}"));
    }

    private void initCn() throws Exception {
        assertNoError(call("init", "false", "1.15.0", "cn-app", "2.0.0", "CN"));
    }

    private JsonObject call(String method, String... args) throws Exception {
        // session.call waits up to 10 seconds for the worker thread, then its Result text is
        // parsed.
        return JsonParser.parseString(session.call(method, args)).getAsJsonObject();
    }

    private static JsonObject data(JsonObject result) {
        // Throws if Data is missing or is not JSON object text.
        return JsonParser.parseString(result.get("Data").getAsString()).getAsJsonObject();
    }

    private static void assertNoError(JsonObject result) {
        // A Result counts as failed if it has either ErrorMessage or ErrorCode.
        assertFalse(result.toString(), result.has("ErrorMessage"));
        assertFalse(result.toString(), result.has("ErrorCode"));
    }

    private void captureOutput() {
        // The saved stream is GameSession's recording stream, so while output is captured,
        // session.messages no longer grows.
        systemOut = System.out;
        output = new ByteArrayOutputStream();
        System.setOut(new PrintStream(output, true));
    }
}
