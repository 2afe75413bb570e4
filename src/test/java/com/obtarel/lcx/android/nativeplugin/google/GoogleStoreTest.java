/*
 * Exercises the GOOGLE store module by calling LCXSDK methods by name through a GameSession and
 * parsing each JSON answer with Gson. The session's billing object is scripted by the tests: sell
 * offers products, pay lets later purchases complete, answerWith makes calls fail with a given
 * code, and queryPurchasesAsync shows what it holds. setUp calls getCapabilitiesJson and then init
 * before every test, and the init answer is kept for the advertising-id test. Results are read
 * with data, which needs no ErrorCode and parses the Data string as JSON, or with assertError,
 * which needs no Data and the given ErrorType and ErrorCode.
 */
package com.obtarel.lcx.android.nativeplugin.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obtarel.lcx.android.nativeplugin.GameSession;
import com.obtarel.lcx.android.nativeplugin.core.LCXSDK;
import com.obtarel.lcx.android.nativeplugin.core.error.ErrorType;
import com.obtarel.lcx.android.nativeplugin.core.utility.LCXPurchaseState;
import com.obtarel.lcx.android.nativeplugin.google.error.ErrorCode;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** The GOOGLE store module's jobs, called through LCXSDK as the game calls them, and BillingManager's rules. */
@RunWith(RobolectricTestRunner.class)
public class GoogleStoreTest {
    private GameSession session;
    /**
     * The init answer, parsed once in setUp and read by initFillsTheAdvertisingIdInTheDeviceInfo.
     */
    private JsonObject init;

    @Before
    public void setUp() throws Exception {
        session = new GameSession();
        // getCapabilitiesJson comes first and init second; the capabilities answer itself is not
        // checked.
        session.call("getCapabilitiesJson");
        init = call("init", "false", "1.15.0", "", "", "");
    }

    @Test
    public void signInAnswerBecomesStoreInfoCancelOrSignInError() throws Exception {
        // A one-slot array lets signIn hand back the intent that opened the sign-in screen.
        Intent[] started = new Intent[1];
        JsonObject signedIn = signIn(Activity.RESULT_OK, new Intent().putExtra("idToken", "id-1").putExtra("serverAuthCode", "code-1"), started);
        String asset;
        try (InputStream in = session.activity.getAssets().open("lcx_google_signin.json")) {
            asset = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The server client id sent to the sign-in screen must be web.client_id from the
        // lcx_google_signin.json asset.
        assertEquals(new JSONObject(asset).getJSONObject("web").getString("client_id"), started[0].getStringExtra("serverClientId"));
        // Data is the store info, whose IdToken and AuthCode come from the idToken and
        // serverAuthCode extras of the answer.
        JsonObject storeInfo = data(signedIn).getAsJsonObject();
        assertEquals("id-1", storeInfo.get("IdToken").getAsString());
        assertEquals("code-1", storeInfo.get("AuthCode").getAsString());

        assertError(signIn(Activity.RESULT_CANCELED, null, started), ErrorType.CANCEL, ErrorCode.USER_CANCEL);
        // RESULT_OK with no idToken extra still counts as a failed sign-in, not as a cancel.
        assertError(signIn(Activity.RESULT_OK, new Intent(), started), ErrorType.SYSTEM_ERROR, ErrorCode.GOOGLE_SIGN_IN_ERROR);
    }

    @Test
    public void signOutAfterGoogleSignInCompletes() throws Exception {
        // data fails on any error, so sign-out is only tried after a sign-in that succeeded.
        data(signIn(Activity.RESULT_OK, new Intent().putExtra("idToken", "id-1"), new Intent[1]));

        // Sign-out answers an empty object: no Data and no error.
        assertEquals(new JsonObject(), call("signOut"));
    }

    @Test
    public void callMadeWhileSignInWaitsGetsItsOwnResultAfterIt() throws Exception {
        Future<String> signIn = session.start("getStoreInfo", "GOOGLE", "");
        // The sign-in screen's intent is read now, before the second call, so the answer below
        // goes to that screen.
        Intent screen = session.startedScreen().intent;
        Future<String> incomplete = Executors.newSingleThreadExecutor().submit(
                () -> LCXSDK.getIncompletePurchases(session.activity, "False", "GOOGLE"));
        // The await's result is ignored; this only gives the second call time to start while
        // sign-in is open.
        GameSession.await(incomplete, 1_000);
        // Answer the sign-in screen only after the second call has started, so both calls are
        // waiting at once.
        shadowOf(session.activity).receiveResult(screen, Activity.RESULT_OK, new Intent().putExtra("idToken", "id-1"));

        assertTrue("getStoreInfo is still waiting", GameSession.await(signIn, 10_000));
        assertEquals("id-1", data(JsonParser.parseString(signIn.get()).getAsJsonObject()).getAsJsonObject().get("IdToken").getAsString());
        assertTrue("getIncompletePurchases is still waiting", GameSession.await(incomplete, 10_000));
        // With nothing bought, the incomplete purchases answer is an empty object.
        assertEquals(new JsonObject(), JsonParser.parseString(incomplete.get()).getAsJsonObject());
    }

    @Test
    public void productListGivesRoundedPricesAndDetailsOfProductsOnSale() throws Exception {
        // Prices are in micros: 1,985,000 is 1.985 USD and 1,234,567 is 1.234567 USD.
        session.billing.sell("round.half", BillingClient.SkuType.INAPP, "Half", "d", 1_985_000L, "USD");
        session.billing.sell("round.low", BillingClient.SkuType.INAPP, "Low", "d", 1_234_567L, "USD");

        // Five ids are asked for; unknown is never offered, so it must be dropped.
        JsonArray products = data(call("getProductList", "coin100,noncons.premium,unknown,round.half,round.low", "False")).getAsJsonArray();

        Map<String, JsonObject> byId = new HashMap<>();
        products.forEach(p -> byId.put(p.getAsJsonObject().get("ProductId").getAsString(), p.getAsJsonObject()));
        // Four of the five ids come back; the key set is printed if the count differs.
        assertEquals(byId.keySet().toString(), 4, products.size());
        assertFalse(byId.containsKey("unknown"));
        JsonObject coin = byId.get("coin100");
        // coin100 costs 1,990,000 micros, as its detail shows below, which is 1.99 in Price.
        assertEquals(new BigDecimal("1.99"), coin.get("Price").getAsBigDecimal());
        assertEquals("USD", coin.get("CurrencyCode").getAsString());
        assertEquals("100 coins", coin.get("Title").getAsString());
        // ProductDetail is a JSON string of the product's details, with productId and
        // price_amount_micros.
        JsonObject detail = JsonParser.parseString(coin.get("ProductDetail").getAsString()).getAsJsonObject();
        assertEquals("coin100", detail.get("productId").getAsString());
        assertEquals(1_990_000L, detail.get("price_amount_micros").getAsLong());
        assertEquals(new BigDecimal("4.99"), byId.get("noncons.premium").get("Price").getAsBigDecimal());
        // Half-up to two decimals: 1.985 -> 1.99 (not 1.98), 1.234567 -> 1.23.
        assertEquals(new BigDecimal("1.99"), byId.get("round.half").get("Price").getAsBigDecimal());
        assertEquals(new BigDecimal("1.23"), byId.get("round.low").get("Price").getAsBigDecimal());

        // From here on the billing service answers BILLING_UNAVAILABLE.
        session.billing.answerWith(BillingResponseCode.BILLING_UNAVAILABLE);
        assertError(call("getProductList", "coin100", "False"), ErrorType.SYSTEM_ERROR, ErrorCode.GOOGLE_PURCHASE_BILLING_UNAVAILABLE);
    }

    @Test
    public void purchaseIsPendingUntilPaidThenFinishedAndGone() throws Exception {
        String coin = product("coin100", "False");
        // Before pay, the purchase comes back pending and is reported as an error, not as Data.
        assertError(call("purchase", "coin100", coin, "payload"), ErrorType.SYSTEM_ERROR, ErrorCode.GOOGLE_PURCHASE_STATE_PENDING_ERROR);

        session.billing.pay();
        // After pay, the same product JSON goes through and the result carries OrderId,
        // PurchaseToken and Receipt.
        JsonObject paid = data(call("purchase", "coin100", coin, "payload")).getAsJsonObject();
        String orderId = paid.get("OrderId").getAsString();
        // Receipt is a JSON array string; its first entry carries the product id and the same
        // purchase token.
        JsonObject receipt = JsonParser.parseString(paid.get("Receipt").getAsString()).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("coin100", receipt.get("productId").getAsString());
        assertEquals(paid.get("PurchaseToken").getAsString(), receipt.get("purchaseToken").getAsString());

        // The order ids go in as a comma-separated string, here a single id.
        JsonArray finished = data(call("finishPurchaseTransaction", "False", "GOOGLE", paid.get("Receipt").getAsString(), orderId))
                .getAsJsonObject().getAsJsonArray("Transactions");
        assertEquals(1, finished.size());
        JsonObject transaction = finished.get(0).getAsJsonObject();
        assertEquals(orderId, transaction.get("OrderId").getAsString());
        assertEquals("coin100", transaction.get("ProductId").getAsString());
        // A finished transaction has no ErrorCode field at all.
        assertNull(transaction.get("ErrorCode"));

        JsonObject incomplete = data(call("getIncompletePurchases", "False", "GOOGLE")).getAsJsonObject();
        // The finished order id no longer appears anywhere in the incomplete answer.
        assertFalse(incomplete.toString(), incomplete.toString().contains(orderId));
    }

    @Test
    public void incompletePurchasesFollowTheServiceAndFinishConsumesOrAcknowledgesByPrefix() throws Exception {
        String coin = product("coin100", "False");
        // No pay yet, so this purchase stays pending; its error answer is not checked.
        call("purchase", "coin100", coin, "");
        JsonObject pending = data(call("getIncompletePurchases", "False", "GOOGLE")).getAsJsonObject();
        // A pending purchase yields a transaction but no receipt, so Receipts is an empty JSON
        // array string.
        assertEquals(0, JsonParser.parseString(pending.get("Receipts").getAsString()).getAsJsonArray().size());
        JsonObject pendingTransaction = pending.getAsJsonArray("Transactions").get(0).getAsJsonObject();
        assertEquals(LCXPurchaseState.PENDING.name(), pendingTransaction.get("PurchaseResult").getAsString());
        assertEquals(ErrorCode.GOOGLE_PURCHASE_STATE_PENDING_ERROR.name(), pendingTransaction.get("ErrorCode").getAsString());
        // The pending order has no receipt: finishing it answers at once, with nothing finished.
        assertEquals(0, data(call("finishPurchaseTransaction", "False", "GOOGLE", pending.get("Receipts").getAsString(),
                pendingTransaction.get("OrderId").getAsString())).getAsJsonObject().getAsJsonArray("Transactions").size());

        session.billing.pay();
        // After pay, two receipts follow: the earlier coin100 order, now purchased, and
        // noncons.premium.
        data(call("purchase", "noncons.premium", product("noncons.premium", "False"), ""));
        JsonObject paid = data(call("getIncompletePurchases", "False", "GOOGLE")).getAsJsonObject();
        JsonArray receipts = JsonParser.parseString(paid.get("Receipts").getAsString()).getAsJsonArray();
        JsonArray transactions = paid.getAsJsonArray("Transactions");
        assertEquals(2, receipts.size());
        assertEquals(2, transactions.size());
        StringBuilder orderIds = new StringBuilder();
        for (JsonElement t : transactions) {
            assertEquals(LCXPurchaseState.PURCHASED.name(), t.getAsJsonObject().get("PurchaseResult").getAsString());
            assertNull(t.getAsJsonObject().get("ErrorCode"));
            // Order ids are joined with commas and no spaces, as in first,second.
            orderIds.append(orderIds.length() == 0 ? "" : ",").append(t.getAsJsonObject().get("OrderId").getAsString());
        }

        JsonArray finished = data(call("finishPurchaseTransaction", "False", "GOOGLE", paid.get("Receipts").getAsString(), orderIds.toString()))
                .getAsJsonObject().getAsJsonArray("Transactions");
        assertEquals(2, finished.size());
        // coin100 is consumed and leaves the held purchases; noncons.premium stays held and is
        // acknowledged.
        Map<String, Purchase> held = held(BillingClient.SkuType.INAPP);
        assertFalse("coin100 is consumed", held.containsKey("coin100"));
        assertTrue("noncons.premium stays owned, acknowledged", held.get("noncons.premium").isAcknowledged());
        // The acknowledged non-consumable is no longer incomplete.
        assertEquals(new JsonObject(), call("getIncompletePurchases", "False", "GOOGLE"));
    }

    @Test
    public void subscriptionInfoListsOwnedSubscriptionsWhichFinishAcknowledges() throws Exception {
        session.billing.pay();
        // True marks the subscription case, both for the product list and for the later calls.
        JsonObject paid = data(call("purchase", "subs.monthly", product("subs.monthly", "True"), "")).getAsJsonObject();
        String orderId = paid.get("OrderId").getAsString();
        JsonObject incomplete = data(call("getIncompletePurchases", "True", "GOOGLE")).getAsJsonObject();
        // Before finish, the Receipts string must contain the new order id.
        assertTrue(incomplete.toString(), incomplete.get("Receipts").getAsString().contains(orderId));

        data(call("finishPurchaseTransaction", "True", "GOOGLE", paid.get("Receipt").getAsString(), orderId));

        // Finishing the subscription acknowledges it; it stays held.
        assertTrue(held(BillingClient.SkuType.SUBS).get("subs.monthly").isAcknowledged());
        assertEquals(new JsonObject(), call("getIncompletePurchases", "True", "GOOGLE"));
        // getSubscriptionInfo still lists the finished subscription, as a JSON array of receipts.
        JsonArray subscriptions = data(call("getSubscriptionInfo")).getAsJsonArray();
        assertEquals(1, subscriptions.size());
        JsonObject receipt = subscriptions.get(0).getAsJsonObject();
        assertEquals("subs.monthly", receipt.get("productId").getAsString());
        assertEquals(orderId, receipt.get("orderId").getAsString());
        // purchaseState in the receipt is the billing library's integer state.
        assertEquals(Purchase.PurchaseState.PURCHASED, receipt.get("purchaseState").getAsInt());
    }

    @Test
    public void initFillsTheAdvertisingIdInTheDeviceInfo() throws Exception {
        // init must put the id the advertising client returns into the device info under
        // advertisingId.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(session.activity).getId(),
                data(init).getAsJsonObject().get("advertisingId").getAsString());
    }

    @Test
    public void notificationDeviceTokenIsTheFcmToken() throws Exception {
        // The answer must carry no ErrorCode, and its Data is the plain token string, not JSON.
        JsonObject token = call("getNotificationDeviceToken");
        assertNull(token.toString(), token.get("ErrorCode"));
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), token.get("Data").getAsString());
    }

    @Test
    public void billingCodesAndStatesMapToLcxCodesTypesAndStates() {
        // OK maps to no LCX error code.
        assertNull(BillingManager.getLCXErrorCode(BillingResponseCode.OK));
        // The arrays are read by index: codes[i] maps to lcxCodes[i], and lcxCodes[i] maps to
        // types[i]; timeout and unavailable both give NETWORK_ERROR.
        int[] codes = {BillingResponseCode.USER_CANCELED, BillingResponseCode.SERVICE_TIMEOUT, BillingResponseCode.SERVICE_UNAVAILABLE,
                BillingResponseCode.ITEM_ALREADY_OWNED, 99};
        ErrorCode[] lcxCodes = {ErrorCode.USER_CANCEL, ErrorCode.GOOGLE_PURCHASE_SERVICE_TIMEOUT, ErrorCode.GOOGLE_PURCHASE_SERVICE_UNAVAILABLE,
                ErrorCode.GOOGLE_PURCHASE_ITEM_ALREADY_OWNED, ErrorCode.GOOGLE_PURCHASE_ERROR};
        ErrorType[] types = {ErrorType.CANCEL, ErrorType.NETWORK_ERROR, ErrorType.NETWORK_ERROR,
                ErrorType.SYSTEM_ERROR, ErrorType.SYSTEM_ERROR};
        for (int i = 0; i < codes.length; i++) {
            assertEquals("code " + codes[i], lcxCodes[i], BillingManager.getLCXErrorCode(codes[i]));
            assertEquals("code " + codes[i], types[i], BillingManager.getLCXErrorType(lcxCodes[i]));
        }
        assertEquals(LCXPurchaseState.PURCHASED, BillingManager.getLCXPurchaseResult(Purchase.PurchaseState.PURCHASED));
        assertEquals(LCXPurchaseState.PENDING, BillingManager.getLCXPurchaseResult(Purchase.PurchaseState.PENDING));
        // UNSPECIFIED_STATE maps to UNKNOWN.
        assertEquals(LCXPurchaseState.UNKNOWN, BillingManager.getLCXPurchaseResult(Purchase.PurchaseState.UNSPECIFIED_STATE));
    }

    /** Plays getStoreInfo(GOOGLE): waits for the sign-in screen, answers it, returns the result. */
    private JsonObject signIn(int resultCode, Intent answer, Intent[] started) throws Exception {
        Future<String> signIn = session.start("getStoreInfo", "GOOGLE", "");
        // The intent that opened the sign-in screen is stored for the caller to inspect.
        started[0] = session.answerScreen(resultCode, answer);
        assertTrue("getStoreInfo is still waiting", GameSession.await(signIn, 10_000));
        return JsonParser.parseString(signIn.get()).getAsJsonObject();
    }

    private JsonObject call(String method, String... args) throws Exception {
        // session.call returns the answer as JSON text, which Gson parses into an object.
        return JsonParser.parseString(session.call(method, args)).getAsJsonObject();
    }

    /** The product's JSON in the getProductList result, as the game passes it to purchase. */
    private String product(String productId, String subscription) throws Exception {
        // Asks for the single product and takes the first entry of Data, serialized back to text.
        return data(call("getProductList", productId, subscription)).getAsJsonArray().get(0).toString();
    }

    private static JsonElement data(JsonObject result) {
        // Any ErrorCode fails the test with the full result in the message.
        assertNull(result.toString(), result.get("ErrorCode"));
        // Data is itself a JSON string, so it is parsed a second time.
        return JsonParser.parseString(result.get("Data").getAsString());
    }

    private static void assertError(JsonObject result, ErrorType type, ErrorCode code) {
        // An error answer must carry no Data.
        assertNull(result.toString(), result.get("Data"));
        assertEquals(result.toString(), type.name(), result.get("ErrorType").getAsString());
        assertEquals(result.toString(), code.name(), result.get("ErrorCode").getAsString());
    }

    /** What the billing service holds of that type, by product id. */
    private Map<String, Purchase> held(String type) {
        Map<String, Purchase> held = new HashMap<>();
        // The map is read right after the query call, so it holds only purchases the callback
        // delivered by then.
        session.billing.queryPurchasesAsync(type, (result, purchases) -> purchases.forEach(p -> held.put(p.getSkus().get(0), p)));
        return held;
    }
}
