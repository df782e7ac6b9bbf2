package com.dralatec.store.events;

import org.json.JSONObject;

public class HighwayHookInitializedEvent {

    private final JSONObject mConfig;

    public HighwayHookInitializedEvent(JSONObject config) {
        mConfig = config;
    }

    public JSONObject getConfig() {
        return mConfig;
    }
}
