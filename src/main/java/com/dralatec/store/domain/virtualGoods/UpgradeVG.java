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
     * Makes this upgrade the current upgrade of its good.
     */
    public void give(int amount, boolean notify) {
        try {
            VirtualGood good = (VirtualGood) StoreInfo.getVirtualItem(mGoodItemId);
            StorageManager.getVirtualGoodsStorage().upgrade(good, this, notify);
        } catch (VirtualItemNotFoundException e) {
            StoreUtils.LogError(TAG, "The good of upgrade " + getItemId() + " was not found: " + mGoodItemId);
        }
    }
}
