package com.dralatec.store.events;

import org.json.JSONObject;

public class HighwayHookInitiatedEvent {

    private final JSONObject mConfig;

    public HighwayHookInitiatedEvent(JSONObject config) {
        mConfig = config;
    }

    public JSONObject getConfig() {
        return mConfig;
    }
}
