package com.obtarel.lcx.android.nativeplugin.core.model;

import com.google.gson.Gson;

/**
 * What every LCXSDK call returns to the game, as JSON. Gson leaves out the fields that are null,
 * so a success carries only Data and a failure only the three error fields.
 */
public class Result {
    private final String Data;
    private final String ErrorMessage;
    private final String ErrorType;
    private final String ErrorCode;

    public Result(String data, String errorMessage, String errorType, String errorCode) {
        Data = data;
        ErrorMessage = errorMessage;
        ErrorType = errorType;
        ErrorCode = errorCode;
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }

    /**
     * Prefixes the message with the name of the method that failed, e.g. "init: lcx.json isn't
     * loaded yet."
     */
    public static String getErrorMessage(Exception e, String methodName) {
        return getErrorMessage(e.getMessage(), methodName);
    }

    public static String getErrorMessage(String message, String methodName) {
        return methodName + ": " + message;
    }
}
