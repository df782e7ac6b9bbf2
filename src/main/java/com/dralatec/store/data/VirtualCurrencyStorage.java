package com.dralatec.store.data;

import android.text.TextUtils;

import com.dralatec.store.BusProvider;
import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.events.CurrencyBalanceChangedEvent;

/**
 * Keeps the balances of the virtual currencies.
 */
public class VirtualCurrencyStorage {

    public int getBalance(VirtualCurrency currency) {
        String balance = StorageManager.getKeyValueStorage().getValue(KeyValDatabase.keyCurrencyBalance(currency.getItemId()));
        return TextUtils.isEmpty(balance) ? 0 : Integer.parseInt(balance);
    }

    public void setBalance(VirtualCurrency currency, int balance, boolean notify) {
        StorageManager.getKeyValueStorage().setValue(KeyValDatabase.keyCurrencyBalance(currency.getItemId()), String.valueOf(balance));
        if (notify) {
            BusProvider.getInstance().post(new CurrencyBalanceChangedEvent(currency));
        }
    }
}
