package com.obtarel.lcx.android.nativeplugin.core.error;

/**
 * Error codes of the core module; a Result carries the name.
 */
public enum ErrorCode {
    CORE_UNDEFINED_ERROR,
    CORE_LOAD_JSON_ERROR,
    CORE_NO_AVAILABLE_STORE_TYPE_ERROR,
    CORE_STORE_PLUGIN_ERROR,
    CORE_SUBSCRIPTION_NOT_SUPPORT_ERROR
}
