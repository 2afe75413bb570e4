package com.obtarel.lcx.android.nativeplugin.core.model;

import com.google.gson.Gson;

/**
 * A finished purchase: its order id, the receipt list to verify and finish, and its token.
 */
public class PurchaseResult {
    private String OrderId;
    private String Receipt;
    private String PurchaseToken;

    public PurchaseResult(String orderId, String receipt, String purchaseToken) {
        OrderId = orderId;
        Receipt = receipt;
        PurchaseToken = purchaseToken;
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
