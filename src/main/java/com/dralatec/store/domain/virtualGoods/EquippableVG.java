package com.dralatec.store.domain.virtualGoods;

import com.dralatec.store.data.StorageManager;

/**
 * A good that can be equipped.
 */
public class EquippableVG extends VirtualGood {

    public EquippableVG(String itemId) {
        super(itemId);
    }

    public void equip(boolean notify) {
        StorageManager.getVirtualGoodsStorage().equip(this, notify);
    }
}
