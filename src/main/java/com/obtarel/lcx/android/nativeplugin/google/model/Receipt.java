/*
 * Holds a Google Play purchase's token, product id, order id and state as mutable fields, and
 * serializes them with Gson. Gson names the JSON keys after the fields, so renaming a field
 * changes the keys the game receives.
 */
package com.obtarel.lcx.android.nativeplugin.google.model;

import com.google.gson.Gson;

/**
 * What the game sends back to finishPurchaseTransaction to finish a Google Play purchase.
 */
public class Receipt {
    private String purchaseToken;
    private String productId;
    private String orderId;
    /**
     * The state is kept as whatever integer the caller passes in.
     */
    private int purchaseState;

    public Receipt(String purchaseToken, String productId, String orderId, int purchaseState) {
        this.purchaseToken = purchaseToken;
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseState = purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getProductId() {
        return productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String toJsonString() {
        // A new Gson with default settings is used, which leaves out null fields, so a null
        // orderId produces no orderId key.
        return new Gson().toJson(this);
    }
}
