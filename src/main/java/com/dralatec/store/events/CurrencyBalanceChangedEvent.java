package com.dralatec.store.events;

import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;

public class CurrencyBalanceChangedEvent {

    private final VirtualCurrency mCurrency;

    public CurrencyBalanceChangedEvent(VirtualCurrency currency) {
        mCurrency = currency;
    }

    public VirtualCurrency getCurrency() {
        return mCurrency;
    }
}
