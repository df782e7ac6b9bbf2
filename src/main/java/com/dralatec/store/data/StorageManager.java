package com.dralatec.store.data;

/**
 * Hands out the one instance of each storage.
 */
public class StorageManager {

    private static KeyValueStorage sKeyValueStorage;
    private static VirtualGoodsStorage sVirtualGoodsStorage;
    private static VirtualCurrencyStorage sVirtualCurrencyStorage;

    public static synchronized KeyValueStorage getKeyValueStorage() {
        if (sKeyValueStorage == null) {
            sKeyValueStorage = new KeyValueStorage();
        }
        return sKeyValueStorage;
    }

    public static synchronized VirtualGoodsStorage getVirtualGoodsStorage() {
        if (sVirtualGoodsStorage == null) {
            sVirtualGoodsStorage = new VirtualGoodsStorage();
        }
        return sVirtualGoodsStorage;
    }

    public static synchronized VirtualCurrencyStorage getVirtualCurrencyStorage() {
        if (sVirtualCurrencyStorage == null) {
            sVirtualCurrencyStorage = new VirtualCurrencyStorage();
        }
        return sVirtualCurrencyStorage;
    }
}
