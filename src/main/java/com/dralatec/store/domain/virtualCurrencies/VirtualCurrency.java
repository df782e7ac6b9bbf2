package com.dralatec.store.domain.virtualCurrencies;

import com.dralatec.store.data.StorageManager;
import com.dralatec.store.domain.VirtualItem;

/**
 * A currency of the store.
 */
public class VirtualCurrency extends VirtualItem {

    public VirtualCurrency(String itemId) {
        super(itemId);
    }

    @Override
    public void resetBalance(int balance, boolean notify) {
        StorageManager.getVirtualCurrencyStorage().setBalance(this, balance, notify);
    }
}
