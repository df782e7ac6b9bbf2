/*
 * Keeps the storefront design as a parsed JSON object, read from key-value storage under the key
 * keyMetaStorefrontInfo() returns. getInstance lazily creates the one shared instance, and
 * initialize must run on it before mStorefrontJSON holds anything.
 */
package com.dralatec.store.storefront;

import android.text.TextUtils;

import com.dralatec.store.StoreUtils;
import com.dralatec.store.data.StorageManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The storefront's design, kept as JSON under keyMetaStorefrontInfo().
 */
public class StorefrontInfo {

    private static final String TAG = "DRALATEC StorefrontInfo";

    private static StorefrontInfo sInstance = null;

    /**
     * Null until an initialize call parses a stored value; a later call that fails leaves the
     * earlier object in place.
     */
    private JSONObject mStorefrontJSON;

    public static String keyMetaStorefrontInfo() {
        return "meta.storefrontinfo";
    }

    /**
     * @return false when no storefront JSON is stored or it can't be parsed.
     */
    public boolean initialize() {
        String storefrontJSON = StorageManager.getKeyValueStorage().getValue(keyMetaStorefrontInfo());
        // Covers both a missing key (null) and an empty string; mStorefrontJSON is not touched.
        if (TextUtils.isEmpty(storefrontJSON)) {
            return false;
        }
        try {
            mStorefrontJSON = new JSONObject(storefrontJSON);
            return true;
        } catch (JSONException e) {
            StoreUtils.LogError(TAG, "Couldn't parse the stored storefront info. " + e.getMessage());
            return false;
        }
    }

    /**
     * Synchronized so two threads calling at once cannot each create an instance.
     */
    public static synchronized StorefrontInfo getInstance() {
        if (sInstance == null) {
            sInstance = new StorefrontInfo();
        }
        return sInstance;
    }

    private StorefrontInfo() {
    }
}
