/*
 * Connects the plugin's store calls to Google Sign-In and Google Play Billing, and reports each
 * outcome through a StoreProviderCallback method as either a result or a message, error type and
 * error code. initPurchase creates the shared BillingManager that the billing methods use, so it
 * has to run before any of them. Each billing method calls billingSetup first and does its work
 * only inside onBillingSetupSucceed, using the BillingClient it is given. If setup fails,
 * onBillingSetupFailure logs a "purchase_error" event and sends SYSTEM_ERROR with the setup's
 * error code. finishPurchaseTransaction consumes the receipts whose order ids are listed and
 * collects the consume callbacks into a single result.
 */
package com.obtarel.lcx.android.nativeplugin.google;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.obtarel.lcx.android.nativeplugin.core.StoreProvider.StoreProviderCallback;
import com.obtarel.lcx.android.nativeplugin.core.error.ErrorType;
import com.obtarel.lcx.android.nativeplugin.core.error.LCXNativeException;
import com.obtarel.lcx.android.nativeplugin.core.model.PurchaseFinishResult;
import com.obtarel.lcx.android.nativeplugin.core.model.PurchaseResult;
import com.obtarel.lcx.android.nativeplugin.core.model.Transaction;
import com.obtarel.lcx.android.nativeplugin.core.utility.LCXInternalLog;
import com.obtarel.lcx.android.nativeplugin.core.utility.LCXLog;
import com.obtarel.lcx.android.nativeplugin.core.utility.Util;
import com.obtarel.lcx.android.nativeplugin.google.error.ErrorCode;
import com.obtarel.lcx.android.nativeplugin.google.model.Receipt;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreProvider {
    private static final String TAG = StoreProvider.class.getSimpleName();

    /**
     * Asset read by Util.getJSONObject in getStoreInfo. The same name is hard-coded in the
     * IOException message, so a rename must change both.
     */
    private static final String CONFIG_FILE = "lcx_google_signin.json";

    /**
     * startActivityForResult uses this request code in getStoreInfo. The activity's
     * onActivityResult has to compare against it to pick out the sign-in result, and package
     * access lets other classes in this package read it.
     */
    static final int RC_SIGN_IN = 1111;

    /**
     * Static and null until initPurchase assigns it. Every billing method below dereferences it
     * without a check, so calling one before initPurchase throws NullPointerException. Each later
     * initPurchase call replaces the instance.
     */
    private static BillingManager billingManager;
    /**
     * Builds a new BillingManager and calls onInitPurchase right away on the same thread. Neither
     * activity nor any billing connection is used here.
     */
    public static void initPurchase(Activity activity, StoreProviderCallback storeProviderCallback){
        billingManager = new BillingManager();
        storeProviderCallback.onInitPurchase();
    }

    /**
     * Starts the Google sign-in flow and returns before it ends. The result comes back through the
     * activity's onActivityResult with request code RC_SIGN_IN. params is not read or written
     * here.
     */
    public static void getStoreInfo(Activity activity, String[] params) throws LCXNativeException{
        // Read GoogleClientId from json file and get GoogleSignInClient
        activity.getAssets();
        // IOException gets a fixed message, and any other exception keeps its own message. Both
        // become LCXNativeException with GOOGLE_SIGN_IN_ERROR.
        try {
            // Stays at this default when the "web" object or its "client_id" key is missing, and
            // that value is still passed to requestIdToken.
            String googleClientId = "";
            // The config is expected to hold a "web" object containing "client_id". Each key is
            // checked with has() before it is read, so a missing key does not throw here.
            JSONObject jsonObject = Util.getJSONObject(activity, CONFIG_FILE);
            if (jsonObject.has("web")) {
                JSONObject webObject = jsonObject.getJSONObject("web");
                if (webObject.has("client_id")) {
                    googleClientId = webObject.getString("client_id");
                }
            }

            // The client id is written to the debug log.
            LCXLog.d(TAG, "getStoreInfo: googleClientId: " + googleClientId);

            // Default sign-in options plus a request for an ID token issued for googleClientId.
            GoogleSignInOptions gso = new  GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(googleClientId)
                    .build();
            // The client is bound to the activity that both the sign-out listener and
            // startActivityForResult use.
            GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(activity, gso);
            // Sign out first, then start the sign-in flow
            googleSignInClient.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void> () {
                @Override
                public void onComplete(Task<Void> task) {
                    // Runs once sign-out finishes. task.isSuccessful() is not checked, so a failed
                    // sign-out still starts the sign-in intent. The listener is registered with
                    // the activity, which Play services uses to scope it to that activity's
                    // lifecycle.
                    Intent signInIntent = googleSignInClient.getSignInIntent();
                    activity.startActivityForResult(signInIntent, RC_SIGN_IN);
                }
            });
        } catch (IOException e) {
            // This catch must come before catch (Exception) because IOException is a subtype. Only
            // exceptions thrown before the listener is added reach these handlers, because
            // onComplete runs later.
            throw new LCXNativeException("lcx_google_signin.json cannot parse error.",
                    ErrorCode.GOOGLE_SIGN_IN_ERROR.name());
        } catch (Exception e){
            // A failure inside onComplete happens after this method has returned and is not
            // converted here.
            throw new LCXNativeException(e.getMessage(), ErrorCode.GOOGLE_SIGN_IN_ERROR.name());
        }
    }

    /**
     * Signs the Google account out of this app; the callback fires when Google Play services have
     * done it.
     */
    public static void signOut(Activity activity, StoreProviderCallback storeProviderCallback) {
        // No ID token is requested, because these options are used only to get a client to sign
        // out with.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
        GoogleSignIn.getClient(activity, gso).signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // On success the callback gets four nulls. On failure it gets
                // String.valueOf(task.getException()), which is the text "null" if the task has no
                // exception.
                if (task.isSuccessful()) {
                    storeProviderCallback.onCompleteSignOut(null, null, null, null);
                } else {
                    storeProviderCallback.onCompleteSignOut(null, String.valueOf(task.getException()), ErrorType.SYSTEM_ERROR.name(), ErrorCode.GOOGLE_SIGN_IN_ERROR.name());
                }
            }
        });
    }

    /**
     * isSubscription and the id list go unchanged to BillingManager.getProductList, which reports
     * through the same callback. Only a setup failure is reported from this method itself.
     */
    public static void getProductList(
            List<String> productIdList, Activity activity, boolean isSubscription, StoreProviderCallback storeProviderCallback) {
        billingManager.billingSetup(activity, new BillingManager.StartConnectionListener() {
            @Override
            public void onBillingSetupSucceed(BillingClient billingClient) {
                // The result reaches storeProviderCallback.onGetProductList from inside
                // BillingManager, not here.
                BillingManager.getProductList(productIdList, billingClient, isSubscription, storeProviderCallback);
            }

            @Override
            public void onBillingSetupFailure(String debugMessage, ErrorCode errorCode) {
                LCXInternalLog.reportEvent("purchase_error", "getProductList#onBillingSetupFailure result: " + errorCode.name());
                storeProviderCallback.onGetProductList(null, debugMessage, ErrorType.SYSTEM_ERROR.name(), errorCode.name());
            }
        });
    }

    /**
     * productJsonString must be a JSON form that the SkuDetails constructor accepts. productId is
     * not read; the sku that gets matched comes from the parsed JSON.
     */
    public static void purchase(Activity activity, String productId, String productJsonString,
                                StoreProviderCallback storeProviderCallback) {
        billingManager.billingSetup(activity, new BillingManager.StartConnectionListener() {
            @Override
            public void onBillingSetupSucceed(BillingClient billingClient) {
                try {
                    // Throws JSONException before any purchase flow starts, and the catch below
                    // reports it as GOOGLE_PURCHASE_ERROR.
                    SkuDetails skuDetails = new SkuDetails(productJsonString);
                    // Kept so that only purchases for this product are handled when the update
                    // arrives.
                    String sku = skuDetails.getSku();
                    BillingManager.purchase(activity, skuDetails, billingClient, new BillingManager.PurchaseCallback() {
                        @Override
                        public void onPurchasesUpdated(BillingResult billingResult, List<? extends Purchase> purchases) {
                            // A null mapping means the response code counts as success. Any other
                            // value sends the error branch with that code and its mapped error
                            // type.
                            ErrorCode errorCode = BillingManager.getLCXErrorCode(billingResult.getResponseCode());
                            if (errorCode == null) {
                                // A success response with a null or empty list is still reported
                                // as an error, GOOGLE_PURCHASE_ERROR.
                                if (purchases != null && purchases.size() > 0) {
                                    // Created once per update and shared by the loop, so each
                                    // receipt string built below holds every receipt added so far
                                    // in this update.
                                    List<String> receiptList = new ArrayList<String>();
                                    for (Purchase purchase : purchases) {
                                        String purchaseSku = BillingManager.getSku(purchase);
                                        // Purchases for other skus are skipped. Each match sends
                                        // its own onPurchaseResult, so one update can call the
                                        // callback several times, or not at all when nothing
                                        // matches.
                                        if (purchaseSku.equals(sku)) {
                                            // A pending purchase is reported as
                                            // GOOGLE_PURCHASE_STATE_PENDING_ERROR and is neither
                                            // consumed nor added to receiptList.
                                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                                                LCXInternalLog.reportEvent("purchase_error", "purchase#pendingTransaction");
                                                storeProviderCallback.onPurchaseResult(
                                                        null,
                                                        "purchase pending transaction",
                                                        ErrorType.SYSTEM_ERROR.name(),
                                                        ErrorCode.GOOGLE_PURCHASE_STATE_PENDING_ERROR.name());
                                            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                                                LCXInternalLog.reportEvent("purchase_error", "purchase#unspecifiedState");
                                                // An unspecified-state purchase is consumed first.
                                                // The error is sent from the consume callback
                                                // whatever that consume returned, so the caller
                                                // hears about it only after consumption ends.
                                                BillingManager.consumePurchase(purchaseSku, purchase.getPurchaseToken(),
                                                        billingClient, new BillingManager.FinishPurchaseCallback() {
                                                            @Override
                                                            public void onConsumedPurchase(final BillingResult billingResult, final String outToken) {
                                                                storeProviderCallback.onPurchaseResult(
                                                                        null,
                                                                        "purchase unspecified state error",
                                                                        ErrorType.SYSTEM_ERROR.name(),
                                                                        ErrorCode.GOOGLE_PURCHASE_STATE_UNSPECIFIED_ERROR.name());
                                                            }
                                                        }
                                                );
                                            } else {
                                                // Every other state lands here. The token, sku,
                                                // order id and state go into the Receipt that feeds
                                                // the receipt string.
                                                Receipt receipt = new Receipt(purchase.getPurchaseToken(), purchaseSku, purchase.getOrderId(), purchase.getPurchaseState());
                                                receiptList.add(receipt.toJsonString());
                                                // ArrayList.toString joins the elements with ", "
                                                // inside brackets. For example, with receipts r1
                                                // then r2 added, the second result carries "[r1,
                                                // r2]" while the first carried "[r1]".
                                                PurchaseResult purchaseResult = new PurchaseResult(purchase.getOrderId(), receiptList.toString(), purchase.getPurchaseToken());
                                                storeProviderCallback.onPurchaseResult(
                                                        purchaseResult,
                                                        null,
                                                        null,
                                                        null);
                                            }
                                        }
                                    }
                                } else {
                                    LCXInternalLog.reportEvent("purchase_error", "purchase#productIsNull#Error");
                                    storeProviderCallback.onPurchaseResult(
                                            null,
                                            "purchases is null",
                                            ErrorType.SYSTEM_ERROR.name(),
                                            ErrorCode.GOOGLE_PURCHASE_ERROR.name());
                                }
                            } else {
                                // The message includes the raw billing response code, and the
                                // error type comes from mapping the LCX error code.
                                ErrorType errorType = BillingManager.getLCXErrorType(errorCode);
                                LCXInternalLog.reportEvent("purchase_error", "purchase#Error productId: " + skuDetails.getSku() + " result: " + errorCode.name());
                                storeProviderCallback.onPurchaseResult(
                                        null,
                                        "purchase billing response error. BillingResponseCode: " + billingResult.getResponseCode(),
                                        errorType.name(),
                                        errorCode.name());
                            }
                        }
                    });
                } catch (JSONException e) {
                    // Only the SkuDetails parse can throw JSONException here. Failures that happen
                    // later inside the purchase callback are not caught by this block.
                    LCXInternalLog.reportEvent("purchase_error", "purchase#productJsonString#Error");
                    storeProviderCallback.onPurchaseResult(
                            null,
                            "productJsonString is failed",
                            ErrorType.SYSTEM_ERROR.name(),
                            ErrorCode.GOOGLE_PURCHASE_ERROR.name());
                }
            }
            @Override
            public void onBillingSetupFailure(String debugMessage, ErrorCode errorCode) {
                // Setup failure ends the purchase before SkuDetails is parsed.
                LCXInternalLog.reportEvent("purchase_error", "purchase#onBillingSetupFailure result: " + errorCode.name());
                storeProviderCallback.onPurchaseResult(
                        null,
                        debugMessage,
                        ErrorType.SYSTEM_ERROR.name(),
                        errorCode.name());
            }
        });
    }

    /**
     * receiptString is parsed as a JSON array of Receipt. Only receipts whose order id is in
     * orderIdList are consumed. isSubscription is passed in but not read in this method.
     */
    public static void finishPurchaseTransaction(Activity activity, boolean isSubscription, String receiptString,
                                                 List<String> orderIdList, StoreProviderCallback storeProviderCallback) {
        billingManager.billingSetup(activity, new BillingManager.StartConnectionListener() {
            @Override
            public void onBillingSetupSucceed(BillingClient billingClient) {
                Gson gson = new Gson();
                // Gson maps each array element onto a Receipt by field name.
                Receipt[] receipts = gson.fromJson(receiptString, Receipt[].class);
                // Every consume callback adds to this one list, and the final PurchaseFinishResult
                // wraps it.
                List<Transaction> transactions = new ArrayList<Transaction>();
                // Counts the consume callbacks of this batch only; each call has its own.
                final int[] count = {0};
                // The batch ends when every matching receipt has been consumed; with none there is
                // nothing to wait for.
                int matching = 0;
                // First pass: counts the matches, so the second pass knows when its last consume
                // callback has arrived.
                for (Receipt receipt : receipts) {
                    matching += orderIdList.contains(receipt.getOrderId()) ? 1 : 0;
                }
                final int matchingCount = matching;
                if (matchingCount == 0) {
                    // There is no return after this call. The second loop then starts no consume,
                    // so this is the only result sent when nothing matches.
                    storeProviderCallback.onFinishPurchaseTransactionResult(new PurchaseFinishResult(transactions), null, null, null);
                }
                for(Receipt receipt : receipts){
                    // Matching uses List.contains, so an order id listed twice still consumes each
                    // matching receipt once.
                    if(orderIdList.contains(receipt.getOrderId())){
                        // The enhanced-for variable is effectively final within each iteration, so
                        // each callback reads the Receipt it was started for.
                        BillingManager.consumePurchase(
                                receipt.getProductId(), receipt.getPurchaseToken(), billingClient,
                                new BillingManager.FinishPurchaseCallback() {
                                    @Override
                                    public void onConsumedPurchase(final BillingResult billingResult, final String outToken) {
                                        Transaction transaction;
                                        // A null mapping means the consume succeeded.
                                        ErrorCode errorCode = BillingManager.getLCXErrorCode(billingResult.getResponseCode());
                                        if (errorCode == null) {
                                            // A success entry carries only the product id, order
                                            // id and token, with the four result and error fields
                                            // left null.
                                            transaction = new Transaction(receipt.getProductId(),
                                                    receipt.getOrderId(),
                                                    receipt.getPurchaseToken(),
                                                    null,
                                                    null,
                                                    null,
                                                    null);
                                        } else {
                                            ErrorType errorType = BillingManager.getLCXErrorType(errorCode);
                                            LCXInternalLog.reportEvent("purchase_error", "finishPurchaseTransaction#onConsumedPurchase#Error productId: " + receipt.getProductId() + " result: " + errorCode.name());
                                            // A failure entry adds the mapped purchase result of
                                            // the receipt's state, a message with the raw response
                                            // code, the error type and the error code. Failures
                                            // are still counted, so the batch still completes.
                                            transaction = new Transaction(
                                                    receipt.getProductId(),
                                                    receipt.getOrderId(),
                                                    receipt.getPurchaseToken(),
                                                    BillingManager.getLCXPurchaseResult(receipt.getPurchaseState()),
                                                    "finishPurchaseTransaction billing response error. BillingResponseCode: " + billingResult.getResponseCode(),
                                                    errorType.name(),
                                                    errorCode.name());
                                        }
                                        // A failed consume does not stop the batch; its
                                        // Transaction is added like any other.
                                        transactions.add(transaction);
                                        count[0]++;
                                        // The batch result is sent only once the number of consume
                                        // callbacks reaches the number of matching receipts. For
                                        // example, with two matching receipts it fires on the
                                        // second callback. Failed consumes count too.
                                        if(count[0] >= matchingCount){
                                            storeProviderCallback.onFinishPurchaseTransactionResult(
                                                    new PurchaseFinishResult(transactions),
                                                    null,
                                                    null,
                                                    null);

                                        }
                                    }
                                }
                        );
                    }
                }
            }

            @Override
            public void onBillingSetupFailure(String debugMessage, ErrorCode errorCode) {
                LCXInternalLog.reportEvent("purchase_error", "finishPurchaseTransaction#onBillingSetupFailure result: " + errorCode.name());
                storeProviderCallback.onFinishPurchaseTransactionResult(
                        null,
                        debugMessage,
                        ErrorType.SYSTEM_ERROR.name(),
                        errorCode.name());
            }
        });
    }

    /**
     * isSubscription goes straight to BillingManager.getIncompletePurchases. Its result object
     * either carries the purchases or an error message, type and code.
     */
    public static void getIncompletePurchases(Activity activity, boolean isSubscription, StoreProviderCallback storeProviderCallback) {
        billingManager.billingSetup(activity, new BillingManager.StartConnectionListener() {
            @Override
            public void onBillingSetupSucceed(BillingClient billingClient) {
                BillingManager.getIncompletePurchases(billingClient, isSubscription, incompletePurchasesResult -> {
                    // A null error message is the success signal. Otherwise the purchases are not
                    // passed on, and the three error fields from the result are sent instead.
                    if (incompletePurchasesResult.getErrorMessage() == null) {
                        storeProviderCallback.onGetIncompletePurchases(
                                incompletePurchasesResult.getIncompletePurchases(),
                                null,
                                null,
                                null);
                    } else {
                        // The logged value is the result's error code string as given, unlike the
                        // setup path, which logs an ErrorCode name.
                        LCXInternalLog.reportEvent("purchase_error", "getIncompletePurchases#getIncompletePurchases#Error result: " + incompletePurchasesResult.getErrorCode());
                        storeProviderCallback.onGetIncompletePurchases(
                                null,
                                incompletePurchasesResult.getErrorMessage(),
                                incompletePurchasesResult.getErrorType(),
                                incompletePurchasesResult.getErrorCode());
                    }
                });
            }

            @Override
            public void onBillingSetupFailure(String debugMessage, ErrorCode errorCode) {
                LCXInternalLog.reportEvent("purchase_error", "getIncompletePurchases#onBillingSetupFailure result: " + errorCode.name());
                storeProviderCallback.onGetIncompletePurchases(
                        null,
                        debugMessage,
                        ErrorType.SYSTEM_ERROR.name(),
                        errorCode.name());
            }
        });
    }

    /**
     * Follows the same setup-then-query pattern as getIncompletePurchases, using
     * subscriptionInfoResult instead.
     */
    public static void getSubscriptionInfo(Activity activity, StoreProviderCallback storeProviderCallback) {
        billingManager.billingSetup(activity, new BillingManager.StartConnectionListener() {
            @Override
            public void onBillingSetupSucceed(BillingClient billingClient) {
                BillingManager.getSubscriptionInfo(billingClient, subscriptionInfoResult -> {
                    if (subscriptionInfoResult.getErrorMessage() == null) {
                        // On success the subscription info is sent as its toString() text. Any
                        // structure it has is flattened to that string for the callback.
                        storeProviderCallback.onGetSubscriptionInfo(
                                subscriptionInfoResult.getSubscriptionInfo().toString(),
                                null,
                                null,
                                null);
                    } else {
                        // The message, type and code come from the result object itself rather
                        // than being mapped here.
                        LCXInternalLog.reportEvent("purchase_error", "getSubscriptionInfo#getSubscriptionInfo#Error result: " + subscriptionInfoResult.getErrorCode());
                        storeProviderCallback.onGetSubscriptionInfo(
                                null,
                                subscriptionInfoResult.getErrorMessage(),
                                subscriptionInfoResult.getErrorType(),
                                subscriptionInfoResult.getErrorCode());
                    }
                });
            }

            @Override
            public void onBillingSetupFailure(String debugMessage, ErrorCode errorCode) {
                // Setup failure reports SYSTEM_ERROR and the setup's error code, the same as in
                // the other billing methods.
                LCXInternalLog.reportEvent("purchase_error", "getSubscriptionInfo#onBillingSetupFailure result: " + errorCode.name());
                storeProviderCallback.onGetSubscriptionInfo(
                        null,
                        debugMessage,
                        ErrorType.SYSTEM_ERROR.name(),
                        errorCode.name());
            }
        });
    }
}
