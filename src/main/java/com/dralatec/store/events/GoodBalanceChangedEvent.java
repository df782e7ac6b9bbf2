package com.dralatec.store.events;

import com.dralatec.store.domain.virtualGoods.VirtualGood;

public class GoodBalanceChangedEvent {

    private final VirtualGood mGood;

    public GoodBalanceChangedEvent(VirtualGood good) {
        mGood = good;
    }

    public VirtualGood getGood() {
        return mGood;
    }
}
