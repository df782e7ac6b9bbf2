package com.dralatec.store.events;

import java.util.HashMap;

public class HighwayHookOpCompletedEvent {

    private final String mProvider;
    private final boolean mSuccess;
    private final HashMap<String, Object> mParams;

    public HighwayHookOpCompletedEvent(String provider, boolean success, HashMap<String, Object> params) {
        mProvider = provider;
        mSuccess = success;
        mParams = params;
    }

    public String getProvider() {
        return mProvider;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public HashMap<String, Object> getParams() {
        return mParams;
    }
}
