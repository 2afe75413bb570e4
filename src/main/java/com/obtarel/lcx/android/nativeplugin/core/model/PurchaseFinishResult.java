package com.obtarel.lcx.android.nativeplugin.core.model;

import com.google.gson.Gson;

import java.util.List;

/**
 * The transactions that finishPurchaseTransaction consumed or failed to consume.
 */
public class PurchaseFinishResult {
    private List<Transaction> Transactions;

    public PurchaseFinishResult(List<Transaction> transactions) {
        Transactions = transactions;
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
