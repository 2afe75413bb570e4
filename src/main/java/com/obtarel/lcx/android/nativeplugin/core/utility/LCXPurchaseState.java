/*
 * Lists three purchase states: PURCHASED, PENDING and UNKNOWN.
 */
package com.obtarel.lcx.android.nativeplugin.core.utility;

public enum LCXPurchaseState {
    PURCHASED,
    PENDING,
    UNKNOWN
}
