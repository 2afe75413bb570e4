package com.obtarel.lcx.android.nativeplugin.wrapper;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obtarel.lcx.android.nativeplugin.wrapper.base.interfaces.ProviderCallback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the CN SDK wrapper module's provider, which wraps a China publisher's SDK that no
 * machine here has. It keeps the callback given to init and answers each call through it on the
 * main thread, as the SDK would. It sells two made-up products; a purchase stays unpaid, as
 * nothing here can pay it, and is kept as an incomplete purchase. Calls that only hand data to the
 * SDK print what they got. The raise methods let the host make it send its own events.
 */
public class CNWrapperProvider {
    private static final String TAG = "CN wrapper stand-in";
    private static final String SYSTEM_ERROR = "SYSTEM_ERROR";
    private static final String PAYMENT_PENDING = "PAYMENT_PENDING";
    private static final String PENDING = "PENDING";
    private static final String UNKNOWN = "UNKNOWN";

    private static final CNWrapperProvider instance = new CNWrapperProvider();

    /**
     * The products on sale: id, title, price in CNY.
     */
    private static final String[][] PRODUCTS = {
            {"cn.gem.60", "60 Gems", "6.00"},
            {"cn.gem.300", "300 Gems", "30.00"},
    };

    /**
     * Made-up identity of the device and the channel the game was published through.
     */
    private static final String PAYMENT_STORE_TYPE = "CN";
    private static final String PUSH_PROVIDER_TYPE = "CN_PUSH";
    private static final String AFF_CODE = "standin-channel-001";
    private static final String IMEI = "860000000000017";
    private static final String IMSI = "460000000000025";

    private final String notificationDeviceToken = "cn-push-" + UUID.randomUUID();
    /**
     * Purchases the user started and never paid: each {productId, orderId, purchaseToken}.
     */
    private final List<String[]> unpaidPurchases = new ArrayList<>();
    private volatile ProviderCallback callback;

    public static CNWrapperProvider getInstance() {
        return instance;
    }

    /**
     * Keeps the callback and reports the SDK ready.
     */
    public void init(Activity activity, String serverDomain, String signInSessionToken, String serverAppId, String serverVersion, String storeType, ProviderCallback callback) {
        print("init", serverDomain, serverAppId, serverVersion, storeType);
        this.callback = callback;
        activity.runOnUiThread(() -> callback.onInitResult("OK"));
    }

    public String getAffCode(Activity activity) {
        return AFF_CODE;
    }

    public String getPaymentStoreType(Activity activity) {
        return PAYMENT_STORE_TYPE;
    }

    public String getPushProviderType(Activity activity) {
        return PUSH_PROVIDER_TYPE;
    }

    public String getImei(Activity activity) {
        return IMEI;
    }

    public String getImsi(Activity activity) {
        return IMSI;
    }

    public String getNotificationDeviceToken(Activity activity) {
        return notificationDeviceToken;
    }

    /**
     * Signs in a made-up account and answers its StoreInfo JSON.
     */
    public void getStoreInfo(Activity activity) {
        ProviderCallback callback = requireCallback();
        String account = UUID.randomUUID().toString();
        JsonObject storeInfo = new JsonObject();
        storeInfo.addProperty("IdToken", "cn-id-" + account);
        storeInfo.addProperty("AuthCode", "cn-auth-" + account);
        storeInfo.addProperty("RefreshToken", "cn-refresh-" + account);
        activity.runOnUiThread(() -> callback.getStoreInfo(storeInfo.toString()));
    }

    public void signOut(Activity activity) {
        ProviderCallback callback = requireCallback();
        activity.runOnUiThread(() -> callback.onSignOut("OK"));
    }

    /**
     * Answers one product JSON string per requested id on sale; other ids are left out.
     */
    public void getProductList(Activity activity, List productIds) {
        ProviderCallback callback = requireCallback();
        List<String> productList = new ArrayList<>();
        for (Object productId : productIds) {
            String[] product = findProduct(String.valueOf(productId));
            if (product != null) {
                BigDecimal price = new BigDecimal(product[2]);
                JsonObject json = new JsonObject();
                json.addProperty("ProductId", product[0]);
                json.addProperty("Title", product[1]);
                json.addProperty("Price", price);
                json.addProperty("CurrencyCode", "CNY");
                json.addProperty("LocalizedPrice", "\u00a5" + price.toPlainString());
                json.addProperty("Description", product[1]);
                productList.add(json.toString());
            }
        }
        activity.runOnUiThread(() -> callback.onGetProductList(productList, null, null, null));
    }

    /**
     * Opens an order that stays unpaid and answers that the payment is pending.
     */
    public void purchase(Activity activity, String productId, String productJsonString, String developerPayload) {
        ProviderCallback callback = requireCallback();
        if (findProduct(productId) == null) {
            activity.runOnUiThread(() -> callback.onPurchaseResult(null, "product not on sale: " + productId, SYSTEM_ERROR, "PRODUCT_NOT_FOUND"));
            return;
        }
        String orderId = "cn-order-" + UUID.randomUUID();
        synchronized (unpaidPurchases) {
            unpaidPurchases.add(new String[]{productId, orderId, "cn-token-" + UUID.randomUUID()});
        }
        activity.runOnUiThread(() -> callback.onPurchaseResult(null, "order " + orderId + " is not paid", SYSTEM_ERROR, PAYMENT_PENDING));
    }

    /**
     * Answers a transaction for each receipt of the given JSON array. Unpaid orders cannot be
     * finished, so each one carries an error.
     */
    public void finishPurchaseTransaction(Activity activity, String storeTypeName, String receiptJsonString) {
        ProviderCallback callback = requireCallback();
        JsonArray transactions = new JsonArray();
        try {
            for (JsonElement element : JsonParser.parseString(receiptJsonString).getAsJsonArray()) {
                JsonObject receipt = element.getAsJsonObject();
                String[] purchase = findUnpaidPurchase(getString(receipt, "OrderId"));
                if (purchase != null) {
                    transactions.add(transaction(purchase, PENDING, "order is not paid", PAYMENT_PENDING));
                } else {
                    String[] unknown = {getString(receipt, "ProductId"), getString(receipt, "OrderId"), getString(receipt, "PurchaseToken")};
                    transactions.add(transaction(unknown, UNKNOWN, "unknown order", "ORDER_NOT_FOUND"));
                }
            }
        } catch (RuntimeException e) {
            activity.runOnUiThread(() -> callback.onFinishPurchaseTransactionResult(null, "receipts are not a JSON array of objects", SYSTEM_ERROR, "INVALID_RECEIPT"));
            return;
        }
        JsonObject result = new JsonObject();
        result.add("Transactions", transactions);
        activity.runOnUiThread(() -> callback.onFinishPurchaseTransactionResult(result.toString(), null, null, null));
    }

    /**
     * Answers the kept unpaid purchases; no purchase is paid, so there are no receipts.
     */
    public void getIncompletePurchases(Activity activity, String getProductDetail) {
        ProviderCallback callback = requireCallback();
        JsonArray transactions = new JsonArray();
        synchronized (unpaidPurchases) {
            for (String[] purchase : unpaidPurchases) {
                transactions.add(transaction(purchase, PENDING, null, null));
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("Receipts", new JsonArray().toString());
        result.add("Transactions", transactions);
        activity.runOnUiThread(() -> callback.onGetIncompletePurchases(result.toString(), null, null, null));
    }

    /**
     * No one can prove a real name here, so the account stays unverified.
     */
    public void governmentSignInNotify(Activity activity, String message) {
        ProviderCallback callback = requireCallback();
        print("governmentSignInNotify", message);
        JsonObject result = new JsonObject();
        result.addProperty("RealNameStatus", "UNVERIFIED");
        activity.runOnUiThread(() -> callback.onRealNameResult(result.toString()));
    }

    public void governmentPurchaseNotify(Activity activity, String purchase, String classifyingPolicy) {
        print("governmentPurchaseNotify", purchase, classifyingPolicy);
    }

    public void governmentRefreshAccessToken(Activity activity, String accessToken) {
        print("governmentRefreshAccessToken", accessToken);
    }

    public void putInGameUserInfo(Activity activity, String userInfo) {
        print("putInGameUserInfo", userInfo);
    }

    public void reportLogEvent(Activity activity, String logDetailJson) {
        print("reportLogEvent", logDetailJson);
    }

    public void reportUserEvent(Activity activity, String eventCategory, String eventId, String payload) {
        print("reportUserEvent", eventCategory, eventId, payload);
    }

    public void reportAdEvent(Activity activity, String eventName, String jsonEventParams) {
        print("reportAdEvent", eventName, jsonEventParams);
    }

    public void showPrivacyAgreement(Activity activity) {
        print("showPrivacyAgreement");
    }

    public void showUserAgreement(Activity activity) {
        print("showUserAgreement");
    }

    public void showCustomerService(Activity activity) {
        print("showCustomerService");
    }

    public void applyToCancellationAccount(Activity activity) {
        print("applyToCancellationAccount");
    }

    public void showMenuBar(Activity activity, String position) {
        print("showMenuBar", position);
    }

    public void hideMenuBar(Activity activity) {
        print("hideMenuBar");
    }

    /**
     * Makes the SDK report that the access token has expired, as it does by itself.
     */
    public void raiseAccessTokenExpired(String result) {
        requireCallback().onAccessTokenExpired(result);
    }

    /**
     * Makes the SDK deliver a push message, as it does by itself.
     */
    public void raiseMessageReceived(String message) {
        requireCallback().onMessageReceived(message);
    }

    /**
     * Makes the SDK report that the user signed out in its own screens.
     */
    public void raiseNativePluginSignOut(String result) {
        requireCallback().onNativePluginSignOut(result);
    }

    private ProviderCallback requireCallback() {
        ProviderCallback current = callback;
        if (current == null) {
            throw new IllegalStateException("init has not been called");
        }
        return current;
    }

    private static String[] findProduct(String productId) {
        for (String[] product : PRODUCTS) {
            if (product[0].equals(productId)) {
                return product;
            }
        }
        return null;
    }

    private String[] findUnpaidPurchase(String orderId) {
        synchronized (unpaidPurchases) {
            for (String[] purchase : unpaidPurchases) {
                if (purchase[1].equals(orderId)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    /**
     * A transaction in the PascalCase fields of the plug-in's Transaction.
     */
    private static JsonObject transaction(String[] purchase, String state, String errorMessage, String errorCode) {
        JsonObject json = new JsonObject();
        json.addProperty("ProductId", purchase[0]);
        json.addProperty("OrderId", purchase[1]);
        json.addProperty("PurchaseToken", purchase[2]);
        json.addProperty("PurchaseResult", state);
        if (errorMessage != null) {
            json.addProperty("ErrorMessage", errorMessage);
            json.addProperty("ErrorType", SYSTEM_ERROR);
            json.addProperty("ErrorCode", errorCode);
        }
        return json;
    }

    private static String getString(JsonObject json, String name) {
        JsonElement element = json.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static void print(String method, String... args) {
        System.out.println(TAG + ": " + method + "(" + String.join(", ", args) + ")");
    }
}
