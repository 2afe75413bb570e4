package com.obtarel.lcx.android.nativeplugin.wrapper.base.interfaces;

import java.util.List;

/**
 * Stand-in for the callback interface of the CN SDK wrapper module, which is on no machine here.
 * The plug-in implements it with a proxy that routes each call by method name. The first argument
 * is the result; where given, the last three are the error message, type and code.
 */
public interface ProviderCallback {
    void onInitResult(String result);

    void onAccessTokenExpired(String result);

    /**
     * The StoreInfo JSON of the signed-in account.
     */
    void getStoreInfo(String storeInfo);

    void onNativePluginSignOut(String result);

    void onSignOut(String result);

    /**
     * One product JSON string per product on sale.
     */
    void onGetProductList(List<String> productList, String errorMessage, String errorType, String errorCode);

    /**
     * The PurchaseResult JSON, or null with an error.
     */
    void onPurchaseResult(String purchaseResult, String errorMessage, String errorType, String errorCode);

    /**
     * The PurchaseFinishResult JSON.
     */
    void onFinishPurchaseTransactionResult(String purchaseFinishResult, String errorMessage, String errorType, String errorCode);

    void onMessageReceived(String message);

    /**
     * The real-name verification result.
     */
    void onRealNameResult(String result);

    /**
     * The IncompletePurchases JSON.
     */
    void onGetIncompletePurchases(String incompletePurchases, String errorMessage, String errorType, String errorCode);
}
