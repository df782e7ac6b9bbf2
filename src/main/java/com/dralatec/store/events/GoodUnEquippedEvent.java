package com.dralatec.store.events;

import com.dralatec.store.domain.virtualGoods.VirtualGood;

public class GoodUnEquippedEvent {

    private final VirtualGood mGood;

    public GoodUnEquippedEvent(VirtualGood good) {
        mGood = good;
    }

    public VirtualGood getGood() {
        return mGood;
    }
}
