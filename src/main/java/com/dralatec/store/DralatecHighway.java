package com.dralatec.store;

import android.text.TextUtils;

import com.dralatec.store.data.KeyValueStorage;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.hotlanes.HotlanesConfig;

/**
 * The Highway start a game calls:
 * DralatecHighway.initialize(gameKey, envKey);
 */
public class DralatecHighway {

    private static final String TAG = "DRALATEC DralatecHighway";

    private static String sGameKey;
    private static String sEnvKey;
    private static final FastlaneRider sFastlaneRider = new FastlaneRider();

    public static void initialize(String gameKey, String envKey) {
        sGameKey = gameKey;
        sEnvKey = envKey;

        // The assets sync reads both update times as numbers, so they start at "0".
        KeyValueStorage keyValueStorage = StorageManager.getKeyValueStorage();
        for (String key : new String[]{HotlanesConfig.KEY_ASSETS_UPDATE, HotlanesConfig.KEY_METADATA_UPDATE}) {
            if (TextUtils.isEmpty(keyValueStorage.getValue(key))) {
                keyValueStorage.setValue(key, "0");
            }
        }

        if (!StoreInfo.initializeFromDB()) {
            StoreUtils.LogDebug(TAG, "No economy is stored yet.");
        }
    }

    public static FastlaneRider getFastlaneRider() {
        return sFastlaneRider;
    }

    static String getGameKey() {
        return sGameKey;
    }

    static String getEnvKey() {
        return sEnvKey;
    }
}
