package com.dralatec.store.data;

import android.text.TextUtils;

import com.dralatec.store.StoreUtils;
import com.dralatec.store.domain.VirtualItem;
import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.domain.virtualGoods.UpgradeVG;
import com.dralatec.store.domain.virtualGoods.VirtualGood;
import com.dralatec.store.exceptions.VirtualItemNotFoundException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The store's items, built from the economy JSON kept under KeyValDatabase.keyMetaStoreInfo():
 * {"currencies":[{"itemId":"coin"}],
 *  "goods":[{"itemId":"sword","type":"equippable"},
 *           {"itemId":"sword_up","type":"upgrade","good_itemId":"sword"},{"itemId":"potion"}]}
 */
public class StoreInfo {

    private static final String TAG = "DRALATEC StoreInfo";

    private static List<VirtualCurrency> sCurrencies = new ArrayList<VirtualCurrency>();
    private static List<VirtualGood> sGoods = new ArrayList<VirtualGood>();
    private static HashMap<String, VirtualItem> sVirtualItems = new HashMap<String, VirtualItem>();

    /**
     * @return false when no economy is stored or it can't be parsed; the items stay as they were.
     */
    public static synchronized boolean initializeFromDB() {
        String economy = StorageManager.getKeyValueStorage().getValue(KeyValDatabase.keyMetaStoreInfo());
        if (TextUtils.isEmpty(economy)) {
            return false;
        }
        try {
            JSONObject economyJSON = new JSONObject(economy);
            List<VirtualCurrency> currencies = new ArrayList<VirtualCurrency>();
            List<VirtualGood> goods = new ArrayList<VirtualGood>();
            HashMap<String, VirtualItem> virtualItems = new HashMap<String, VirtualItem>();

            JSONArray currenciesJSON = economyJSON.getJSONArray("currencies");
            for (int i = 0; i < currenciesJSON.length(); i++) {
                VirtualCurrency currency = new VirtualCurrency(currenciesJSON.getJSONObject(i).getString("itemId"));
                currencies.add(currency);
                virtualItems.put(currency.getItemId(), currency);
            }

            JSONArray goodsJSON = economyJSON.getJSONArray("goods");
            for (int i = 0; i < goodsJSON.length(); i++) {
                JSONObject goodJSON = goodsJSON.getJSONObject(i);
                String itemId = goodJSON.getString("itemId");
                String type = goodJSON.optString("type");
                VirtualGood good;
                if (type.equals("equippable")) {
                    good = new EquippableVG(itemId);
                } else if (type.equals("upgrade")) {
                    good = new UpgradeVG(itemId, goodJSON.getString("good_itemId"));
                } else {
                    good = new VirtualGood(itemId);
                }
                goods.add(good);
                virtualItems.put(itemId, good);
            }

            sCurrencies = currencies;
            sGoods = goods;
            sVirtualItems = virtualItems;
            return true;
        } catch (JSONException e) {
            StoreUtils.LogError(TAG, "Couldn't parse the stored economy. " + e.getMessage());
            return false;
        }
    }

    public static synchronized VirtualItem getVirtualItem(String itemId) throws VirtualItemNotFoundException {
        VirtualItem item = sVirtualItems.get(itemId);
        if (item == null) {
            throw new VirtualItemNotFoundException(itemId);
        }
        return item;
    }

    public static synchronized boolean hasUpgrades(String goodItemId) {
        for (VirtualGood good : sGoods) {
            if (good instanceof UpgradeVG && ((UpgradeVG) good).getGoodItemId().equals(goodItemId)) {
                return true;
            }
        }
        return false;
    }

    public static synchronized List<VirtualCurrency> getCurrencies() {
        return sCurrencies;
    }

    public static synchronized List<VirtualGood> getGoods() {
        return sGoods;
    }
}
