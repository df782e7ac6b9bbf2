package com.dralatec.store.data;

import com.dralatec.store.DralatecApp;

/**
 * Keeps key/value pairs of text in the local database.
 */
public class KeyValueStorage {

    private final KeyValDatabase mKvDatabase = new KeyValDatabase(DralatecApp.getAppContext());

    /**
     * @return the value kept under the key, or null when there is none.
     */
    public String getValue(String key) {
        return mKvDatabase.getKeyVal(key);
    }

    public void setValue(String key, String val) {
        mKvDatabase.setKeyVal(key, val);
    }

    public void deleteKeyValue(String key) {
        mKvDatabase.deleteKeyVal(key);
    }
}
