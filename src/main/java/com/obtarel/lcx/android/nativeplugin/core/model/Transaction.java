/*
 * Has no behaviour of its own: Gson serializes it inside IncompletePurchases and
 * PurchaseFinishResult, so the field names are the JSON keys, and null error fields are left out.
 */
package com.obtarel.lcx.android.nativeplugin.core.model;

import com.obtarel.lcx.android.nativeplugin.core.utility.LCXPurchaseState;

/**
 * One purchase transaction, with the error fields set when it could not be finished.
 */
public class Transaction {
    private String ProductId;
    private String OrderId;
    private String PurchaseToken;
    /**
     * An enum, which Gson writes as its constant name.
     */
    private LCXPurchaseState PurchaseResult;
    private String ErrorMessage;
    private String ErrorType;
    private String ErrorCode;

    public Transaction(String productId, String orderId, String purchaseToken, LCXPurchaseState purchaseResult, String errorMessage, String errorType, String errorCode) {
        ProductId = productId;
        OrderId = orderId;
        PurchaseToken = purchaseToken;
        PurchaseResult = purchaseResult;
        ErrorMessage = errorMessage;
        ErrorType = errorType;
        ErrorCode = errorCode;
    }
}
