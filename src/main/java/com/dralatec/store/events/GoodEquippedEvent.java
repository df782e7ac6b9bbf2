package com.dralatec.store.events;

import com.dralatec.store.domain.virtualGoods.VirtualGood;

public class GoodEquippedEvent {

    private final VirtualGood mGood;

    public GoodEquippedEvent(VirtualGood good) {
        mGood = good;
    }

    public VirtualGood getGood() {
        return mGood;
    }
}
