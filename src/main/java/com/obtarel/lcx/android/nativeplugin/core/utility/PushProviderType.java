/*
 * Names the push providers; FCM is the only one listed here.
 */
package com.obtarel.lcx.android.nativeplugin.core.utility;

public enum PushProviderType {
    FCM
}
