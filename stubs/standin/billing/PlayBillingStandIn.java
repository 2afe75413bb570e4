/*
 * Answers every call at once from two in-memory maps, products by sku and purchases by token, with
 * a response code set through answerWith rather than by a service.
 */
package standin.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the Google Play billing service, which is on no machine here. It sells the products
 * the host gives it and keeps the purchases made, for queryPurchasesAsync, consumeAsync and
 * acknowledgePurchase. It answers unpaid: a purchase stays PENDING unless a test's own call to
 * pay() pays it. The host puts it in BillingManager.billingClient, where billingSetup reuses it.
 */
public class PlayBillingStandIn extends BillingClient {
    private static final int JSON_STATE_PENDING = 4;
    private static final int JSON_STATE_PURCHASED = 0;

    private final PurchasesUpdatedListener listener;
    private final String packageName;
    private final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private final Map<String, JSONObject> purchases = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int responseCode = BillingResponseCode.OK;
    private boolean paying;
    private int orderCount;

    public PlayBillingStandIn(PurchasesUpdatedListener listener, String packageName) {
        this.listener = listener;
        this.packageName = packageName;
    }

    /**
     * Puts a product on sale; type is SkuType.INAPP or SkuType.SUBS.
     */
    public void sell(String sku, String type, String title, String description, long priceAmountMicros, String currencyCode) throws JSONException {
        JSONObject json = new JSONObject()
                .put("productId", sku)
                .put("type", type)
                .put("title", title)
                .put("description", description)
                .put("price_amount_micros", priceAmountMicros)
                .put("price_currency_code", currencyCode)
                .put("price", String.format(Locale.US, "%s %.2f", currencyCode, priceAmountMicros / 1e6));
        products.put(sku, new SkuDetails(json.toString()));
    }

    /**
     * For a test's own call only: pays the pending purchases and every later one.
     */
    public synchronized void pay() throws JSONException {
        paying = true;
        for (JSONObject purchase : purchases.values()) {
            purchase.put("purchaseState", JSON_STATE_PURCHASED);
        }
    }

    /**
     * For a test's own call only: the response code that the service answers with from now on.
     */
    public void answerWith(int responseCode) {
        this.responseCode = responseCode;
    }

    private BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("stand-in billing: " + code).build();
    }

    /**
     * Always true, even before startConnection or after endConnection, unlike the real client,
     * which is ready only while connected.
     */
    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public int getConnectionState() {
        return ConnectionState.CONNECTED;
    }

    /**
     * Calls the listener before returning, with the code set through answerWith, and opens no
     * connection to any service.
     */
    @Override
    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(result(responseCode));
    }

    /**
     * Does nothing here, so the client stays ready; the real client disconnects and then is no
     * longer ready.
     */
    @Override
    public void endConnection() {
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            SkuDetails details = products.get(sku);
            if (details != null && details.getType().equals(params.getSkuType())) {
                found.add(details);
            }
        }
        // The listener runs on the caller's thread before this method returns, as it does in
        // consumeAsync, acknowledgePurchase and queryPurchasesAsync here, where the real client
        // answers asynchronously.
        responseListener.onSkuDetailsResponse(result(responseCode), responseCode == BillingResponseCode.OK ? found : null);
    }

    /**
     * Keeps a new purchase of the product and reports it to the listener on the main thread, as
     * the purchase screen would after the person confirms.
     */
    @Override
    public synchronized BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails details = params.zzj().get(0);
        final List<Purchase> updated = new ArrayList<>();
        if (responseCode == BillingResponseCode.OK) {
            try {
                orderCount++;
                JSONObject purchase = new JSONObject()
                        .put("orderId", "GPA.STANDIN-" + orderCount)
                        .put("packageName", packageName)
                        .put("productId", details.getSku())
                        .put("type", details.getType())
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", paying ? JSON_STATE_PURCHASED : JSON_STATE_PENDING)
                        .put("purchaseToken", "token-" + orderCount + "-" + details.getSku())
                        .put("acknowledged", false);
                purchases.put(purchase.getString("purchaseToken"), purchase);
                updated.add(new Purchase(purchase.toString(), ""));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        final BillingResult billingResult = result(responseCode);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(billingResult, updated.isEmpty() ? null : updated);
            }
        });
        return billingResult;
    }

    /**
     * Only a paid purchase can be consumed; it is then gone.
     */
    @Override
    public synchronized void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        int code = paidPurchaseCode(params.getPurchaseToken());
        if (code == BillingResponseCode.OK) {
            purchases.remove(params.getPurchaseToken());
        }
        responseListener.onConsumeResponse(result(code), params.getPurchaseToken());
    }

    /**
     * Only a paid purchase can be acknowledged; it stays owned.
     */
    @Override
    public synchronized void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = paidPurchaseCode(params.getPurchaseToken());
        if (code == BillingResponseCode.OK) {
            try {
                purchases.get(params.getPurchaseToken()).put("acknowledged", true);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        responseListener.onAcknowledgePurchaseResponse(result(code));
    }

    /**
     * OK for a paid purchase the service keeps, ITEM_NOT_OWNED for any other token.
     */
    private int paidPurchaseCode(String purchaseToken) {
        if (responseCode != BillingResponseCode.OK) {
            return responseCode;
        }
        JSONObject purchase = purchases.get(purchaseToken);
        return purchase != null && purchase.optInt("purchaseState") == JSON_STATE_PURCHASED ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
    }

    @Override
    public synchronized void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> owned = new ArrayList<>();
        try {
            for (JSONObject purchase : purchases.values()) {
                if (purchase.getString("type").equals(skuType)) {
                    owned.add(new Purchase(purchase.toString(), ""));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        responseListener.onQueryPurchasesResponse(result(responseCode), owned);
    }

    /**
     * This and the next three overrides throw, where the real client carries out each request.
     */
    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        throw new UnsupportedOperationException("not used by the plug-in");
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        throw new UnsupportedOperationException("not used by the plug-in");
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) {
        throw new UnsupportedOperationException("not used by the plug-in");
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        throw new UnsupportedOperationException("not used by the plug-in");
    }
}
