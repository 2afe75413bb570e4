/*
 * Carries the incomplete purchases together with an error message, type and code. All four values
 * are fixed in the constructor, and the getters return them unchanged. Nothing here checks which
 * of them are set; that depends on what the caller passes.
 */
package com.obtarel.lcx.android.nativeplugin.google.model;

import com.obtarel.lcx.android.nativeplugin.core.model.IncompletePurchases;

/**
 * The incomplete purchases, or the error that kept BillingManager from reading them.
 */
public class IncompletePurchasesResult {
    private final IncompletePurchases incompletePurchases;
    private final String errorMessage;
    private final String errorType;
    private final String errorCode;

    public IncompletePurchasesResult(IncompletePurchases incompletePurchases, String errorMessage, String errorType, String errorCode) {
        this.incompletePurchases = incompletePurchases;
        this.errorMessage = errorMessage;
        this.errorType = errorType;
        this.errorCode = errorCode;
    }

    public IncompletePurchases getIncompletePurchases() {
        return incompletePurchases;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
