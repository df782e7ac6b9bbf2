package com.dralatec.store.data;

import android.text.TextUtils;

import com.dralatec.store.BusProvider;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.domain.virtualGoods.UpgradeVG;
import com.dralatec.store.domain.virtualGoods.VirtualGood;
import com.dralatec.store.events.GoodBalanceChangedEvent;
import com.dralatec.store.events.GoodEquippedEvent;
import com.dralatec.store.events.GoodUpgradeEvent;
import com.dralatec.store.exceptions.VirtualItemNotFoundException;

/**
 * Keeps the balances, the equipped state and the current upgrade of the virtual goods.
 */
public class VirtualGoodsStorage {

    public int getBalance(VirtualGood good) {
        String balance = StorageManager.getKeyValueStorage().getValue(KeyValDatabase.keyGoodBalance(good.getItemId()));
        return TextUtils.isEmpty(balance) ? 0 : Integer.parseInt(balance);
    }

    public void setBalance(VirtualGood good, int balance, boolean notify) {
        StorageManager.getKeyValueStorage().setValue(KeyValDatabase.keyGoodBalance(good.getItemId()), String.valueOf(balance));
        if (notify) {
            BusProvider.getInstance().post(new GoodBalanceChangedEvent(good));
        }
    }

    public boolean isEquipped(EquippableVG good) {
        return "true".equals(StorageManager.getKeyValueStorage().getValue(KeyValDatabase.keyGoodEquipped(good.getItemId())));
    }

    public void equip(EquippableVG good, boolean notify) {
        StorageManager.getKeyValueStorage().setValue(KeyValDatabase.keyGoodEquipped(good.getItemId()), "true");
        if (notify) {
            BusProvider.getInstance().post(new GoodEquippedEvent(good));
        }
    }

    /**
     * @return the good's current upgrade, or null when it has none.
     */
    public UpgradeVG getCurrentUpgrade(VirtualGood good) {
        String upgradeItemId = StorageManager.getKeyValueStorage().getValue(KeyValDatabase.keyGoodUpgrade(good.getItemId()));
        if (TextUtils.isEmpty(upgradeItemId)) {
            return null;
        }
        try {
            return (UpgradeVG) StoreInfo.getVirtualItem(upgradeItemId);
        } catch (VirtualItemNotFoundException e) {
            return null;
        }
    }

    public void upgrade(VirtualGood good, UpgradeVG upgradeVG, boolean notify) {
        StorageManager.getKeyValueStorage().setValue(KeyValDatabase.keyGoodUpgrade(good.getItemId()), upgradeVG.getItemId());
        if (notify) {
            BusProvider.getInstance().post(new GoodUpgradeEvent(good));
        }
    }
}
