package com.dralatec.store;

import android.os.AsyncTask;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers shared by the Highway parts of the library.
 */
public class HighwayUtils {

    private static final String TAG = "DRALATEC HighwayUtils";

    public static List<String> JSONArrayToStringList(JSONArray jsonArray) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(jsonArray.optString(i));
        }
        return list;
    }

    public static HashMap<String, Object> JSONObjectToHashMap(JSONObject jsonObject) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, jsonObject.opt(key));
        }
        return map;
    }

    public static void asyncTaskExecute(AsyncTask<Object, Object, Object> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The fields every Highway request carries.
     *
     * @return the fields, or null while Highway is not initialized.
     */
    public static JSONObject generateDefaultHighwayJSON() {
        if (DralatecHighway.getGameKey() == null) {
            StoreUtils.LogError(TAG, "Highway is not initialized. Call DralatecHighway.initialize first.");
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("gameKey", DralatecHighway.getGameKey());
            json.put("envKey", DralatecHighway.getEnvKey());
            json.put("deviceId", Settings.Secure.getString(
                    DralatecApp.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID));
            json.put("platform", "android");
        } catch (JSONException e) {
            StoreUtils.LogError(TAG, "Couldn't generate the default Highway JSON. " + e.getMessage());
            return null;
        }
        return json;
    }
}
