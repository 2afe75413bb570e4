package com.obtarel.lcx.android.nativeplugin.core.model;

import com.google.gson.Gson;

import java.util.List;

/**
 * Purchases that the store still holds unfinished: the receipts of the paid ones, as one JSON
 * array string, and a transaction for each.
 */
public class IncompletePurchases {
    private String Receipts;
    private List<Transaction> Transactions;

    public IncompletePurchases(String receipts, List<Transaction> transactions) {
        Receipts = receipts;
        Transactions = transactions;
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
