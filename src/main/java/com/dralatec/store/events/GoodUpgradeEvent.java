package com.dralatec.store.events;

import com.dralatec.store.domain.virtualGoods.VirtualGood;

public class GoodUpgradeEvent {

    private final VirtualGood mGood;

    public GoodUpgradeEvent(VirtualGood good) {
        mGood = good;
    }

    public VirtualGood getGood() {
        return mGood;
    }
}
