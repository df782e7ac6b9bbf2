package com.dralatec.store.domain.virtualGoods;

import com.dralatec.store.StoreUtils;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.exceptions.VirtualItemNotFoundException;

/**
 * An upgrade of another good, known by that good's item id.
 */
public class UpgradeVG extends VirtualGood {

    private static final String TAG = "DRALATEC UpgradeVG";

    private final String mGoodItemId;

    public UpgradeVG(String itemId, String goodItemId) {
        super(itemId);
        mGoodItemId = goodItemId;
    }

    public String getGoodItemId() {
        return mGoodItemId;
    }

    /**
     * Adds amount to this upgrade's own balance and makes it the current upgrade of its good.
     */
    public void give(int amount, boolean notify) {
        StorageManager.getVirtualGoodsStorage().setBalance(this, StorageManager.getVirtualGoodsStorage().getBalance(this) + amount, notify);
        try {
            VirtualGood good = (VirtualGood) StoreInfo.getVirtualItem(mGoodItemId);
            StorageManager.getVirtualGoodsStorage().upgrade(good, this, notify);
        } catch (VirtualItemNotFoundException e) {
            StoreUtils.LogError(TAG, "The good of upgrade " + getItemId() + " was not found: " + mGoodItemId);
        }
    }
}
