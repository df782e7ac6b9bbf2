package com.dralatec.store;

import android.os.AsyncTask;

import com.dralatec.store.net.NetUtils;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Sends the game's custom events to Highway.
 */
public class FastlaneRider {

    private static final String TAG = "DRALATEC FastlaneRider";

    public void sendCustomEvent(final String name, final HashMap<String, Object> params) {
        HighwayUtils.asyncTaskExecute(new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... objects) {
                JSONObject postData = HighwayUtils.generateDefaultHighwayJSON();
                if (postData == null) {
                    StoreUtils.LogError(TAG, "Couldn't send custom event because couldn't generate postData.");
                    return null;
                }
                try {
                    postData.put("action", "customEvent");
                    postData.put("name", name);
                    postData.put("params", params == null ? new JSONObject() : new JSONObject(params));

                    HttpResponse response = NetUtils.post(postData, HighwayConfig.getHighwayUrl() + "fastlane");
                    StoreUtils.LogDebug(TAG, "Custom event " + name + " sent: " + response.getStatusLine().getStatusCode());
                } catch (Exception e) {
                    StoreUtils.LogError(TAG, "Couldn't send custom event " + name + ". " + e.toString());
                }
                return null;
            }
        });
    }
}
