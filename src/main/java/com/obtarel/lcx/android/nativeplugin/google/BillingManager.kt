/*
 * Wraps the Google Play Billing client for the plugin. billingSetup creates and connects one
 * BillingClient, which is shared through the companion object, and the static methods use it to
 * query product details, launch a purchase, acknowledge or consume it, and list incomplete or
 * subscription purchases. Billing response codes are translated into the plugin's ErrorCode and
 * ErrorType, and results go back through the callback interfaces declared at the bottom. Purchase
 * results arrive later in onPurchasesUpdated, which forwards them to the callback saved by the
 * latest purchase call, so purchase must run before the flow reports back. consumePurchase clears
 * that callback.
 */
package com.obtarel.lcx.android.nativeplugin.google

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.obtarel.lcx.android.nativeplugin.core.StoreProvider.StoreProviderCallback
import com.obtarel.lcx.android.nativeplugin.core.error.ErrorType
import com.obtarel.lcx.android.nativeplugin.core.model.IncompletePurchases
import com.obtarel.lcx.android.nativeplugin.core.model.Product
import com.obtarel.lcx.android.nativeplugin.core.model.Transaction
import com.obtarel.lcx.android.nativeplugin.core.utility.LCXInternalLog
import com.obtarel.lcx.android.nativeplugin.core.utility.LCXLog
import com.obtarel.lcx.android.nativeplugin.core.utility.LCXPurchaseState
import com.obtarel.lcx.android.nativeplugin.google.error.ErrorCode
import com.obtarel.lcx.android.nativeplugin.google.model.IncompletePurchasesResult
import com.obtarel.lcx.android.nativeplugin.google.model.Receipt
import com.obtarel.lcx.android.nativeplugin.google.model.SubscriptionInfo
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.jvm.JvmStatic

class BillingManager : PurchasesUpdatedListener  {

    companion object {

        private val TAG = BillingManager::class.java.simpleName

        /**
         * Set by purchase and read by onPurchasesUpdated. It lives in the companion object, so all
         * instances share it, and consumePurchase sets it to null.
         */
        private var callback: PurchaseCallback? = null

        /**
         * Shared client exposed to Java as a static field. billingSetup replaces it and
         * endConnection closes it, while the other methods take the client as a parameter instead
         * of reading this field.
         */
        @JvmField
        var billingClient: BillingClient? = null

        /**
         *  connectionを閉じる
         */
        @JvmStatic
        fun endConnection() {
            // Does nothing when no client has been set up yet.
            billingClient?.endConnection()
        }

        @JvmStatic
        fun getProductList(productIdList: List<String>, billingClient: BillingClient, isSubscription: Boolean, callback: StoreProviderCallback) {
            LCXLog.d(TAG, "getProductList: ")

            // The SKU type must match the products queried: subscription IDs are found only with
            // SUBS, and one-time products only with INAPP.
            val skuDetailsParams: SkuDetailsParams = SkuDetailsParams.newBuilder()
                    .setSkusList(productIdList)
                    .setType(if (isSubscription) { BillingClient.SkuType.SUBS } else { BillingClient.SkuType.INAPP })
                    .build()
            // The lookup runs asynchronously. The listener makes exactly one onGetProductList
            // call, carrying either the product JSON list or the three error strings, with the
            // other arguments null.
            billingClient.querySkuDetailsAsync(skuDetailsParams) { billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>? ->
                val error = getLCXErrorCode(billingResult.responseCode)
                when(error) {
                    null -> {  /* 成功時 */
                        LCXLog.d(TAG, "$skuDetailsList")
                        // On success the list from Play is required to be non-null. Each SKU
                        // becomes one JSON string, and an empty list yields an empty products list
                        // rather than an error.
                        val products = ArrayList<String>()
                        // Process the result.
                        skuDetailsList!!.forEach {
                            // Converts micro-units to a two-decimal amount. For example, 1990000
                            // micros becomes 1.990000 after shifting six places, then 1.99;
                            // 1234567 gives 1.234567 and rounds half-up to 1.23.
                            val price = BigDecimal.valueOf(it.priceAmountMicros).scaleByPowerOfTen(-6).setScale(2, RoundingMode.HALF_UP)
                            val product = Product(it.sku, it.title, price, it.priceCurrencyCode, it.price, it.description, it.originalJson).toJsonString()
                            products.add(product)
                        }
                        callback.onGetProductList(products,
                                null, null, null)
                    }
                    else -> { /* 失敗時 */
                        val errorType = getLCXErrorType(error)
                        // Failures are reported twice: to the internal event log, tagged with the
                        // flow type and the mapped error name, and to the caller, with the raw
                        // response code in the message.
                        LCXInternalLog.reportEvent("purchase_error",
                                "${if (isSubscription) "Subscription" else "Purchase"}#getProductList#querySkuDetailsAsync#Error result: ${error.name}")
                        callback.onGetProductList(null,
                                "getProductList billing response error. BillingResponseCode: ${billingResult.responseCode}", errorType.name, error.name)
                    }
                }
            }
        }

        @JvmStatic
        fun purchase(activity: Activity, skuDetails: SkuDetails?, billingClient: BillingClient, callback: PurchaseCallback) {
            // The callback is saved before the flow is launched because the purchase result
            // arrives later through onPurchasesUpdated, not from launchBillingFlow.
            this.callback = callback
            // skuDetails must be non-null, typically the object returned by a product query; a
            // null value throws before the flow starts.
            val billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails!!)
                    .build()
            billingClient.launchBillingFlow(activity, billingFlowParams)
        }
        
        @JvmStatic
        fun consumePurchase(productId: String, purchaseToken: String, billingClient: BillingClient, callback: FinishPurchaseCallback) {
            // Clears the purchase callback, so onPurchasesUpdated drops any purchase updates that
            // arrive after this point until purchase is called again.
            this.callback = null
            // IDs starting with "noncons." or "subs." are only acknowledged, so they stay owned;
            // every other ID is consumed, so it can be bought again. For example, "subs.monthly"
            // is acknowledged and "coin100" is consumed.
            if(productId.matches(Regex("^noncons\\..*")) || productId.matches(Regex("^subs\\..*"))) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build()
                billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult: BillingResult ->
                    callback.onConsumedPurchase(billingResult, purchaseToken)
                }
            }
            else {
                val consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build()
                // The lambda parameter shadows the method's purchaseToken, so the callback
                // receives the token reported back by Play.
                billingClient.consumeAsync(consumeParams) { billingResult: BillingResult, purchaseToken: String ->
                    callback.onConsumedPurchase(billingResult, purchaseToken)
                }
            }
        }

        @JvmStatic
        fun getIncompletePurchases(billingClient: BillingClient, isSubscription: Boolean, callback: GetIncompleteCallback) {
            //GooglePlayには未だ消費されていない可能性がある商品が残っているかをquaryPurchasesAsyncで調べる
            billingClient.queryPurchasesAsync(if (isSubscription)BillingClient.SkuType.SUBS else BillingClient.SkuType.INAPP) {result, purchases ->
                val error = getLCXErrorCode(result.responseCode)
                // Only OK continues. Any other code reports the mapped error once and returns from
                // the listener without reading the purchases.
                when(error) {
                    null -> { /* 成功時 */ }
                    else -> { /* 失敗時 */
                        val errorType = getLCXErrorType(error)
                        callback.onGetIncomplete(IncompletePurchasesResult(null,
                                "getIncompletePurchases billing response error. BillingResponseCode: ${result.responseCode}", errorType.name, error.name))
                        return@queryPurchasesAsync
                    }
                }

                val receiptList = ArrayList<String>()
                val transactionList = ArrayList<Transaction>()

                // Each owned purchase ends up skipped, collected for the caller, or acknowledged
                // or consumed in place.
                purchases.forEach { purchase: Purchase ->
                    
                    val productId = getSku(purchase)

                    // Purchases that list no SKU are logged as an event and skipped.
                    if(productId == null) {
                        LCXInternalLog.reportEvent("purchase_error",
                                "${if (isSubscription) "Subscription" else "Purchase"}#getIncompletePurchases#SKUisEmpty#Error")
                        return@forEach
                    }

                    // 非消費型SKUを破棄する(続行)
                    // ただし、未Ackのものはまだここに残る。
                    if((productId.matches(Regex("^noncons\\..*"))) ||
                            productId.matches(Regex("^subs\\..*"))) {
                        // Acknowledged non-consumables and subscriptions are already finished, so
                        // they are skipped. Unacknowledged ones fall through and are handled like
                        // any other purchase.
                        if (purchase.isAcknowledged) {
                            return@forEach
                        }
                    }

                    //　未だ消費されていないSKUをリストに追加

                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        // Only PURCHASED entries produce a receipt, so receiptList is shorter than
                        // transactionList whenever pending purchases exist.
                        val receipt = Receipt(purchase.purchaseToken, productId, purchase.orderId, purchase.purchaseState).toJsonString()
                        receiptList.add(receipt)
                        // For completed purchases the three error fields of the Transaction are
                        // null.
                        transactionList.add(Transaction(productId, purchase.orderId, purchase.purchaseToken, getLCXPurchaseResult(purchase.purchaseState), null, null, null))

                    } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                        // PENDINGの場合consume済みではないが、未払いのためLCXへの連携処理は行わない
                        transactionList.add(Transaction(productId, purchase.orderId, purchase.purchaseToken, getLCXPurchaseResult(purchase.purchaseState),
                                "purchase pending transaction", ErrorType.SYSTEM_ERROR.name, ErrorCode.GOOGLE_PURCHASE_STATE_PENDING_ERROR.name))
                    } else {
                        // Purchases in any other state are acknowledged or consumed with a
                        // callback that ignores the result, and they appear in neither list. This
                        // call also clears the shared purchase callback.
                        consumePurchase(productId, purchase.purchaseToken, billingClient, object: FinishPurchaseCallback {
                            override fun onConsumedPurchase(billingResult: BillingResult, purchaseToken: String) {}
                        })
                    }
                }

                // If no transactions were collected, including when every purchase was skipped or
                // consumed, all fields of the result are null. Otherwise the receipts are joined
                // with ArrayList.toString, so two receipts a and b become the string "[a, b]".
                callback.onGetIncomplete(
                        if (transactionList.isEmpty()) { /* 要Purchase Tokenの消費は行った上で来るので、process対象が無ければnull */
                            IncompletePurchasesResult(null, null,null, null)
                        } else {
                            IncompletePurchasesResult(IncompletePurchases(receiptList.toString(), transactionList), null, null, null)
                        }
                )
            }
        }

        @JvmStatic
        fun getSubscriptionInfo(billingClient: BillingClient, callback: GetSubscriptionInfoCallback) {
            //GooglePlayからサブスクのICとレシートトークンデータを取得
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) {result, purchases ->
                val error = getLCXErrorCode(result.responseCode)
                // As in getIncompletePurchases, only OK proceeds; any error is reported once and
                // the listener returns.
                when(error) {
                    null -> { /* 成功時 */ }
                    else -> { /* 失敗時 */
                        val errorType = getLCXErrorType(error)
                        callback.onGetSubscriptionInfo(
                                SubscriptionInfo(null, "getSubscriptionInfo billing response error. BillingResponseCode: ${result.responseCode}", errorType.name, error.name)
                        )
                        return@queryPurchasesAsync
                    }
                }

                val receiptList = ArrayList<String>()

                // Unlike getIncompletePurchases, this returns every subscription with no filtering
                // by state or acknowledgement. productId is null when the purchase lists no SKU.
                purchases.forEach { purchase: Purchase ->
                    
                    val productId = getSku(purchase)
                    val receipt = Receipt(purchase.purchaseToken, productId, purchase.orderId, purchase.purchaseState).toJsonString()
                    receiptList.add(receipt)
                }

                callback.onGetSubscriptionInfo(
                        SubscriptionInfo(receiptList, null, null, null)
                )
            }
        }

        @JvmStatic
        fun getLCXPurchaseResult(purchaseState: Int): LCXPurchaseState {
            // Any state other than PURCHASED and PENDING, such as the unspecified state, maps to
            // UNKNOWN.
            return when(purchaseState) {
                Purchase.PurchaseState.PURCHASED -> LCXPurchaseState.PURCHASED
                Purchase.PurchaseState.PENDING -> LCXPurchaseState.PENDING
                else -> LCXPurchaseState.UNKNOWN
            }
        }
        
        
        /**
         * BillingResponseCodeをErrorCodeに変換する(成功時はnull)
         */
        @JvmStatic
        fun getLCXErrorCode(billingResponseCode: Int): ErrorCode? {
            // A null result means success, which is why callers test the result of when(error) for
            // null. DEVELOPER_ERROR, ERROR and any unlisted code all map to GOOGLE_PURCHASE_ERROR.
            return when (billingResponseCode) {
                BillingClient.BillingResponseCode.OK -> null /* 成功時 */
                BillingClient.BillingResponseCode.USER_CANCELED -> ErrorCode.USER_CANCEL
                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> ErrorCode.GOOGLE_PURCHASE_SERVICE_UNAVAILABLE
                BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> ErrorCode.GOOGLE_PURCHASE_BILLING_UNAVAILABLE
                BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> ErrorCode.GOOGLE_PURCHASE_ITEM_UNAVAILABLE
                BillingClient.BillingResponseCode.DEVELOPER_ERROR, BillingClient.BillingResponseCode.ERROR -> ErrorCode.GOOGLE_PURCHASE_ERROR
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> ErrorCode.GOOGLE_PURCHASE_ITEM_ALREADY_OWNED
                BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> ErrorCode.GOOGLE_PURCHASE_ITEM_NOT_OWNED
                BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> ErrorCode.GOOGLE_PURCHASE_SERVICE_TIMEOUT
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> ErrorCode.GOOGLE_PURCHASE_SERVICE_DISCONNECTED
                else -> ErrorCode.GOOGLE_PURCHASE_ERROR
            }
        }

        @JvmStatic
        fun getLCXErrorType(errorCode: ErrorCode): ErrorType {
            // Only USER_CANCEL maps to CANCEL, and only the unavailable and timeout service errors
            // map to NETWORK_ERROR. Every other code, including SERVICE_DISCONNECTED, is a
            // SYSTEM_ERROR.
            return when(errorCode) {
                ErrorCode.USER_CANCEL -> ErrorType.CANCEL
                ErrorCode.GOOGLE_PURCHASE_SERVICE_UNAVAILABLE,
                ErrorCode.GOOGLE_PURCHASE_SERVICE_TIMEOUT -> ErrorType.NETWORK_ERROR
                else -> ErrorType.SYSTEM_ERROR
            }
        }

        @JvmStatic
        fun getSku(purchase: Purchase): String? {
            // Uses only the first SKU; a purchase that lists no SKUs gives null.
            return purchase.skus.firstOrNull()
        }
    }

    /**
     * 購入イベントの時purchase内でリスナを登録しておかないと購入イベントを受け取れない
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {

        LCXLog.d(TAG, billingResult.debugMessage)

        // Reads the shared callback once into a local, so the null check and the call use the same
        // value. If no purchase callback is set, the update is dropped.
        val cb = callback
        cb?.onPurchasesUpdated(billingResult, purchases)
    }

    /**
     * Receives purchase flow results forwarded from onPurchasesUpdated; the purchase list may be
     * null.
     */
    interface PurchaseCallback {
        fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
    }

    /**
     * Receives the result of whichever operation consumePurchase chose, acknowledge or consume.
     */
    interface FinishPurchaseCallback {
        fun onConsumedPurchase(billingResult: BillingResult, purchaseToken: String)
    }

    interface GetSubscriptionInfoCallback {
        fun onGetSubscriptionInfo(subscriptionInfo: SubscriptionInfo)
    }

    interface GetIncompleteCallback {
        fun onGetIncomplete(result: IncompletePurchasesResult)
    }

    /**
     * billingSetup never passes a null errorCode here, because it converts an OK code to
     * SERVICE_DISCONNECTED before reporting a not-ready failure.
     */
    interface StartConnectionListener {
        fun onBillingSetupSucceed(billingClient: BillingClient?)
        fun onBillingSetupFailure(errorMessage: String, errorCode: ErrorCode?)
    }

    fun billingSetup(activity: Activity, listener: StartConnectionListener) {
        // A client that exists and is ready is reused and reported at once, without reconnecting.
        if(billingClient != null) {
            if (billingClient!!.isReady) {
                listener.onBillingSetupSucceed(billingClient)
                return
            }
        }
        // A client that exists but is not ready is closed before it is replaced.
        endConnection()

        // Registers this instance as the purchase listener, so purchase results reach
        // onPurchasesUpdated.
        val newClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build()
        // The new client is stored before connecting, so the setup callbacks below read it through
        // the shared field.
        billingClient = newClient

        //GooglePlayとのconnectionを確立する
        newClient.startConnection(object: BillingClientStateListener{
            override fun onBillingSetupFinished(billingResult: BillingResult) {

                LCXLog.d(TAG, "onBillingSetupFinished: ")

                // Success requires both a ready client and an OK code. A ready client with a
                // non-OK code is reported as a failure carrying the mapped code.
                if(billingClient!!.isReady) {
                    if(billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        listener.onBillingSetupSucceed(billingClient)
                    }
                    else {
                        listener.onBillingSetupFailure("BillingClient start connection failed.", getLCXErrorCode(billingResult.responseCode))
                    }
                }
                else {
                    val connectionState = billingClient!!.connectionState
                    // 正常応答(responseCode == OK)にも関わらず、billingClientがreadyになっていないケースがある。
                    // この場合、responseCodeのみだとエラーレポート時に状況が特定できないので、BillingClient側のconnectionStateを出しておく
                    val responseCode =  if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) BillingClient.BillingResponseCode.SERVICE_DISCONNECTED else billingResult.responseCode
                    // When the code is OK but the client is not ready, the failure is reported as
                    // SERVICE_DISCONNECTED, so the caller gets
                    // GOOGLE_PURCHASE_SERVICE_DISCONNECTED instead of a null code.
                    listener.onBillingSetupFailure("BillingClient is not ready. connectionState: $connectionState", getLCXErrorCode(responseCode))
                }
            }
            override fun onBillingServiceDisconnected() {

                LCXLog.d(TAG, "onBillingServiceDisconnected: ")

                // A disconnect after setup reaches this same failure callback, so the listener can
                // be called again after it has already reported success.
                listener.onBillingSetupFailure("BillingClient serviceDisconnected", getLCXErrorCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED))
            }
        })
    }
}
