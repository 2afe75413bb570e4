package com.obtarel.lcx.android.nativeplugin.core.model;

import com.google.gson.Gson;

import java.util.List;

/**
 * The request ids of cached events to delete, e.g. {"requestIds":["r1","r2"]}.
 */
public class DeleteEvents {
    private List<String> requestIds;

    public static DeleteEvents fromJsonString(String jsonString) {
        return new Gson().fromJson(jsonString, DeleteEvents.class);
    }

    public List<String> getRequestIds() {
        return requestIds;
    }
}
