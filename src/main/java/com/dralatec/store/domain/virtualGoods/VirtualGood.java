package com.dralatec.store.domain.virtualGoods;

import com.dralatec.store.data.StorageManager;
import com.dralatec.store.domain.VirtualItem;

/**
 * A good of the store.
 */
public class VirtualGood extends VirtualItem {

    public VirtualGood(String itemId) {
        super(itemId);
    }

    @Override
    public void resetBalance(int balance, boolean notify) {
        StorageManager.getVirtualGoodsStorage().setBalance(this, balance, notify);
    }
}
