/*
 * Carries a list of subscription receipts together with an error message, type and code. All four
 * values are set in the constructor and read back unchanged. The list is stored as passed, without
 * a copy, so later changes to it by the caller show through getSubscriptionInfo.
 */
package com.obtarel.lcx.android.nativeplugin.google.model;

import java.util.List;

/**
 * The receipts of the subscriptions the account holds, or the error that kept BillingManager from
 * reading them.
 */
public class SubscriptionInfo {
    private final List<String> subscriptionInfo;
    private final String errorMessage;
    private final String errorType;
    private final String errorCode;

    public SubscriptionInfo(List<String> subscriptionInfo, String errorMessage, String errorType, String errorCode) {
        this.subscriptionInfo = subscriptionInfo;
        this.errorMessage = errorMessage;
        this.errorType = errorType;
        this.errorCode = errorCode;
    }

    public List<String> getSubscriptionInfo() {
        return subscriptionInfo;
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
