/*
 * Runs a single storefront web view for the app and bridges store events into its JavaScript.
 * initialize must run first: it resets the flags, creates the web view and registers on the bus.
 * openStore either shows the view as an overlay or starts StorefrontActivity. If the page has not
 * reported itself initialized yet, openStore shows a progress dialog instead, and
 * setStoreInitialized later finishes the open. A reload requested while the store is open is
 * deferred until closeStore. Bus handlers turn balance, purchase and billing events into sendToJS
 * calls, often with JSON built from storage.
 */
package com.dralatec.store.storefront;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.dralatec.store.BusProvider;
import com.dralatec.store.DralatecApp;
import com.dralatec.store.DralatecHighway;
import com.dralatec.store.StoreUtils;
import com.dralatec.store.data.KeyValueStorage;
import com.dralatec.store.data.ObscuredSharedPreferences;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.domain.virtualGoods.UpgradeVG;
import com.dralatec.store.domain.virtualGoods.VirtualGood;
import com.dralatec.store.events.BillingNotSupportedEvent;
import com.dralatec.store.events.BillingSupportedEvent;
import com.dralatec.store.events.CurrencyBalanceChangedEvent;
import com.dralatec.store.events.GoodBalanceChangedEvent;
import com.dralatec.store.events.GoodEquippedEvent;
import com.dralatec.store.events.GoodUnEquippedEvent;
import com.dralatec.store.events.GoodUpgradeEvent;
import com.dralatec.store.events.HighwayBalancesUpdatedEvent;
import com.dralatec.store.events.HighwayHookOpCompletedEvent;
import com.dralatec.store.events.HighwayMetadataChangedEvent;
import com.dralatec.store.events.MarketPurchaseCancelledEvent;
import com.dralatec.store.events.MarketPurchaseEvent;
import com.dralatec.store.events.MarketPurchaseStartedEvent;
import com.dralatec.store.events.RestoreTransactionsFinishedEvent;
import com.dralatec.store.events.RestoreTransactionsStartedEvent;
import com.dralatec.store.events.StoreControllerInitializedEvent;
import com.dralatec.store.events.UnexpectedStoreErrorEvent;
import com.dralatec.store.hotlanes.HotlanesPolice;
import com.dralatec.store.hotlanes.SoomBox;
import com.dralatec.store.storefront.events.SFClosingStoreEvent;
import com.dralatec.store.storefront.events.SFOpeningStoreEvent;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class StorefrontController {

    private static final String TAG = "DRALATEC StorefrontController";

    public static final String ITEM_ID = "ITEM_ID";

    private boolean mIsOpen;
    /**
     * Set when a reload is asked for while the store is open; closeStore then performs it.
     */
    private boolean mNeedReload;
    private boolean mStoreInitialized;
    /**
     * Chooses between starting StorefrontActivity and showing the view as an overlay; closeStore
     * skips hiding the view when this is true.
     */
    private boolean mInActivity;
    /**
     * Item to jump to once initialization finishes, remembered by an open that had to wait.
     */
    private String mItemToGo;
    /**
     * Non-null means an open is waiting for initialization. It is assigned on the main thread, so
     * it can still be null just after showProgressDialog returns.
     */
    private ProgressDialog mProgressDialog;
    private StorefrontWebView mSfWebView;

    /**
     * Opens the Storefront.
     * If the Storefront isn't initialized yet, a progress dialog is shown until it is;
     * otherwise the Storefront UI is shown, or a StorefrontActivity is started.
     */
    public void openStore(Activity activity) {
        openStore(activity, null, false);
    }

    public void openStore(Activity activity, String itemId) {
        openStore(activity, itemId, false);
    }

    public void openStore(Activity activity, boolean inActivity) {
        openStore(activity, null, inActivity);
    }

    public void openStore(Activity activity, String itemId, boolean inActivity) {
        // Stored even when the open is deferred, because setStoreInitialized reads it to decide
        // how to show the store.
        mInActivity = inActivity;

        // if the store isn't initialized yet, show a spinner; the store is shown once it's initialized
        if (!mStoreInitialized) {
            showProgressDialog(activity);
            mItemToGo = itemId;
        } else {
            if (mInActivity) {
                Intent intent = new Intent(activity, StorefrontActivity.class);
                intent.putExtra(ITEM_ID, itemId);
                activity.startActivity(intent);
            } else {
                mSfWebView.show(activity);
                if (itemId != null) {
                    mSfWebView.sendToJS("changeViewToItem", "\"" + itemId + "\"");
                }
            }
        }

        // Set even while only the spinner is showing, so a reload requested during loading is
        // deferred rather than replacing the view.
        mIsOpen = true;

        BusProvider.getInstance().post(new SFOpeningStoreEvent());
        DralatecHighway.getFastlaneRider().sendCustomEvent("store_open", null);
        HotlanesPolice.getInstance().sync();
    }

    public void sendMessageToJS(String msg) {
        mSfWebView.sendToJS("handleMessage", msg);
    }

    /**
     * Closes the Storefront.
     * Posts an event that the Storefront has been closed.
     */
    public void closeStore() {
        // Dismissing the pending dialog here means a later setStoreInitialized finds no dialog and
        // does not show the store.
        hideProgressDialog();

        if (!mInActivity) {
            mSfWebView.hide();
        }

        // StorefrontActivity receives this event and unregisters and finishes itself.
        BusProvider.getInstance().post(new SFClosingStoreEvent());
        DralatecHighway.getFastlaneRider().sendCustomEvent("store_close", null);

        // Cleared before the reload check so reloadWeb takes its rebuild branch instead of
        // deferring again. On KitKat and newer a reload happens on every close.
        mIsOpen = false;
        if (mNeedReload || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            reloadWeb();
        }
    }

    /**
     * Set an indication that the Storefront JS has been loaded and initialized.
     *
     * @param bool
     */
    public void setStoreInitialized(boolean bool) {
        mStoreInitialized = bool;

        // A pending dialog is the signal that an open was deferred; without one, only the flag
        // changes.
        if (mProgressDialog != null) {
            if (mItemToGo != null) {
                mSfWebView.sendToJS("changeViewToItem", "\"" + mItemToGo + "\"");
            }
            // Read before hideProgressDialog, which clears the field.
            Activity activity = mProgressDialog.getOwnerActivity();
            hideProgressDialog();

            if (mInActivity) {
                Intent intent = new Intent(activity, StorefrontActivity.class);
                intent.putExtra(ITEM_ID, mItemToGo);
                activity.startActivity(intent);
            } else {
                mSfWebView.show(activity);
            }
        }
    }

    public void reloadWeb() {
        // While open, the reload is only flagged, and closeStore repeats it after clearing
        // mIsOpen. Otherwise the store is marked uninitialized, so a new open waits with a
        // spinner, and the view is swapped on the main thread, where view changes must happen.
        if (mIsOpen) {
            mNeedReload = true;
        } else {
            mStoreInitialized = false;

            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup parent = (ViewGroup) mSfWebView.getParent();
                    if (parent != null) {
                        // The old view is detached so it no longer sits in a layout.
                        parent.removeView(mSfWebView);
                    }
                    mSfWebView = new StorefrontWebView();
                }
            });

            // Cleared right away, before the posted swap has run.
            mNeedReload = false;
        }
    }

    public void initialize() {
        // Passes version 0, which onStoreControllerInitialized compares with the stored version.
        initialize(0);
    }

    public void initialize(int sfVersion) {
        mIsOpen = false;
        mInActivity = false;
        mNeedReload = false;
        mStoreInitialized = false;

        mSfWebView = new StorefrontWebView();

        BusProvider.getInstance().register(this);

        SharedPreferences preferences = new ObscuredSharedPreferences(DralatecApp.getAppContext().getSharedPreferences(
                "store.prefs", Context.MODE_PRIVATE));
        SharedPreferences.Editor edit = preferences.edit();
        // Saved as the target version; onStoreControllerInitialized copies the storefront files
        // when this exceeds the last version installed.
        edit.putInt("SF_VER_NEW", sfVersion);
        edit.commit();
    }

    @Subscribe
    public void onHighwayHookOpCompletedEvent(HighwayHookOpCompletedEvent highwayHookOpCompletedEvent) {
        // Only the "facebook" provider is relayed. With params amount 5 and itemId "x" and a
        // successful op, the message is { "type":"facebook", "success":true, "amount":5,
        // "itemId":"x" }; with no amount, 0 is sent.
        if (highwayHookOpCompletedEvent.getProvider().equals("facebook")) {
            Object amountObj = highwayHookOpCompletedEvent.getParams().get("amount");
            String itemId = highwayHookOpCompletedEvent.getParams().get("itemId").toString();
            int amountToGive = 0;
            if (amountObj != null) {
                amountToGive = (Integer) amountObj;
            }
            sendMessageToJS("{ \"type\":\"facebook\", \"success\":"+ (highwayHookOpCompletedEvent.isSuccess()?"true":"false") +
                    ", \"amount\":"+amountToGive+", \"itemId\":\""+itemId+"\" }");
        }
    }

    @Subscribe
    public void onStoreControllerInitialized(StoreControllerInitializedEvent storeControllerInitializedEvent) {
        SharedPreferences preferences = new ObscuredSharedPreferences(DralatecApp.getAppContext().getSharedPreferences(
                "store.prefs", Context.MODE_PRIVATE));
        int sf_ver_old = preferences.getInt("SF_VER_OLD", -1);
        int sf_ver_new = preferences.getInt("SF_VER_NEW", 0);
        // SF_VER_OLD defaults to -1 and SF_VER_NEW to 0. So on first run with version 0, -1 < 0
        // and the files are installed; later runs with 0 skip the copy, and raising the version to
        // 1 installs again. The new version is recorded before the copy starts.
        if (sf_ver_old < sf_ver_new) {
            SharedPreferences.Editor edit = preferences.edit();
            edit.putInt("SF_VER_OLD", sf_ver_new);
            edit.commit();
            try {
                KeyValueStorage keyValueStorage = StorageManager.getKeyValueStorage();

                // Stored storefront info and the old on-disk copy are removed before fresh files
                // are copied out of the bundle.
                keyValueStorage.deleteKeyValue(StorefrontInfo.keyMetaStorefrontInfo());
                SoomBox.deleteRecursive("storefront");

                SoomBox.copyFileOrDirFromBundleToFS("storefront");

                // The web view then loads pages from the copied files on local storage.
                String sfBaseUrl = "file://" + SoomBox.localPath() + "/storefront";
                StorefrontWebView.setSFBasePath(sfBaseUrl);

            } catch (Exception e) {
                StoreUtils.LogError(TAG, "Unexpected error occurred in StorefrontController on Highway initialization. error: " + e.getMessage());
            }
        }

        // The design migration and the reload run on every initialization, not only after a copy;
        // null is passed because the handler never reads its event.
        onHighwayMetadataChangedEvent(null);
    }

    @Subscribe
    public void onHighwayMetadataChangedEvent(HighwayMetadataChangedEvent highwayMetadataChangedEvent) {
        // if old design still in place, move it to the storefront info key.

        String val = StorageManager.getKeyValueStorage().getValue("design");
        // A legacy "design" value is moved under the storefront info key and the old key deleted,
        // so StorefrontInfo reads it from one place.
        if (!TextUtils.isEmpty(val)) {
            StorageManager.getKeyValueStorage().setValue(StorefrontInfo.keyMetaStorefrontInfo(), val);
            StorageManager.getKeyValueStorage().deleteKeyValue("design");
        }

        // A failure is only logged; the reload below still runs.
        if (!StorefrontInfo.getInstance().initialize()) {
            StoreUtils.LogError(TAG, "(StorefrontController) well that's weird, can't initialize from DB after metadata-design sync. reverting !");
        }

        // Deferred until close if the store is open.
        reloadWeb();
    }

    @Subscribe
    public void onHighwayBalancesUpdatedEvent(HighwayBalancesUpdatedEvent highwayBalancesUpdatedEvent) {
        updateCurrenciesOnScreen();
        updateGoodsOnScreen();
    }

    /**
     * The dialog is built on the main looper because it is UI. The owner activity is stored so
     * setStoreInitialized can later start or show the store from it.
     */
    private void showProgressDialog(final Activity activity) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressDialog = new ProgressDialog(activity, 0);
                mProgressDialog.setOwnerActivity(activity);
                mProgressDialog.setTitle("Loading...");
                mProgressDialog.setMessage("Please wait");
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCancelable(false);
                // Not cancelable, so the user cannot dismiss it while loading; it is dismissed
                // only by hideProgressDialog.
                mProgressDialog.show();
            }
        });
    }

    private void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void addGoodToUpdateJson(JSONObject jsonObject, VirtualGood virtualGood) throws JSONException {
        // Upgrade goods are skipped, so the object gets entries only for other goods. An equipped
        // sword with balance 1 and upgrades but none applied gives
        // {"sword":{"balance":1,"equipped":true,"currentUpgrade":"none"}}.
        if (!(virtualGood instanceof UpgradeVG)) {
            JSONObject vgJson = new JSONObject();

            vgJson.put("balance", StorageManager.getVirtualGoodsStorage().getBalance(virtualGood));
            if (virtualGood instanceof EquippableVG) {
                vgJson.put("equipped",
                        StorageManager.getVirtualGoodsStorage().isEquipped((EquippableVG) virtualGood));
            }
            // The currentUpgrade key appears only for goods that have upgrades; "none" marks one
            // with no upgrade applied.
            if (StoreInfo.hasUpgrades(virtualGood.getItemId())) {
                UpgradeVG vgu = StorageManager.getVirtualGoodsStorage().getCurrentUpgrade(virtualGood);
                vgJson.put("currentUpgrade", (vgu == null) ? "none" : vgu.getItemId());
            }
            jsonObject.put(virtualGood.getItemId(), vgJson);
        }
    }

    private void addCurrencyToUpdateJson(JSONObject jsonObject, VirtualCurrency virtualCurrency) throws JSONException {
        JSONObject currencyJson = new JSONObject();
        // Adds an entry such as {"gold":{"balance":250}} keyed by the currency's item id.
        currencyJson.put("balance", StorageManager.getVirtualCurrencyStorage().getBalance(virtualCurrency));
        jsonObject.put(virtualCurrency.getItemId(), currencyJson);
    }

    public void updateCurrenciesOnScreen() {
        try {
            JSONObject jsonObject = new JSONObject();

            List<VirtualCurrency> currencies = StoreInfo.getCurrencies();
            for (VirtualCurrency virtualCurrency : currencies) {
                addCurrencyToUpdateJson(jsonObject, virtualCurrency);
            }

            // Sent even when there are no currencies, as an empty object.
            mSfWebView.sendToJS("currenciesUpdated", jsonObject.toString());
        } catch (JSONException e) {
            StoreUtils.LogDebug(TAG, "couldn't generate json to update (updateCurrenciesOnScreen)");
        }
    }

    public void updateCurrencyOnScreen(VirtualCurrency virtualCurrency) {
        try {
            JSONObject jsonObject = new JSONObject();
            addCurrencyToUpdateJson(jsonObject, virtualCurrency);
            mSfWebView.sendToJS("currenciesUpdated", jsonObject.toString());
        } catch (JSONException e) {
            StoreUtils.LogDebug(TAG, "couldn't generate json to update (updateCurrencyOnScreen)");
        }
    }

    public void updateGoodsOnScreen() {
        try {
            JSONObject jsonObject = new JSONObject();

            List<VirtualGood> goods = StoreInfo.getGoods();
            for (VirtualGood virtualGood : goods) {
                addGoodToUpdateJson(jsonObject, virtualGood);
            }

            // Skipped when every good was an upgrade or the list is empty, since nothing was
            // added.
            if (jsonObject.length() != 0) {
                mSfWebView.sendToJS("goodsUpdated", jsonObject);
            }
        } catch (JSONException e) {
            StoreUtils.LogDebug(TAG, "couldn't generate json to update (updateGoodsOnScreen)");
        }
    }

    public void updateGoodOnScreen(VirtualGood virtualGood) {
        try {
            JSONObject jsonObject = new JSONObject();
            addGoodToUpdateJson(jsonObject, virtualGood);
            // Unlike the bulk update, this is sent even when the good is an upgrade and the object
            // stays empty.
            mSfWebView.sendToJS("goodsUpdated", jsonObject);
        } catch (JSONException e) {
            StoreUtils.LogDebug(TAG, "couldn't generate json to update (updateGoodOnScreen)");
        }
    }

    public void updateHooksOnScreen() {
    }

    @Subscribe
    public void onMarketPurchase(MarketPurchaseEvent marketPurchaseEvent) {
    }

    /**
     * These handlers relay store events to named JavaScript functions, either with an empty
     * argument or by pushing refreshed item JSON.
     */
    @Subscribe
    public void onMarketPurchaseStarted(MarketPurchaseStartedEvent marketPurchaseStartedEvent) {
        mSfWebView.sendToJS("marketPurchaseStarted", "");
    }

    @Subscribe
    public void onMarketPurchaseCancelled(MarketPurchaseCancelledEvent marketPurchaseCancelledEvent) {
        mSfWebView.sendToJS("marketPurchaseCancelled", "");
    }

    @Subscribe
    public void onVirtualGoodEquipped(GoodEquippedEvent virtualGoodEquippedEvent) {
        updateGoodOnScreen(virtualGoodEquippedEvent.getGood());
    }

    @Subscribe
    public void onVirtualGoodUnequipped(GoodUnEquippedEvent virtualGoodUnEquippedEvent) {
        updateGoodOnScreen(virtualGoodUnEquippedEvent.getGood());
    }

    @Subscribe
    public void onVirtualGoodUpgrade(GoodUpgradeEvent goodUpgradeEvent) {
        updateGoodOnScreen(goodUpgradeEvent.getGood());
    }

    @Subscribe
    public void onBillingNotSupported(BillingNotSupportedEvent billingNotSupportedEvent) {
        mSfWebView.sendToJS("errBillingNotSupported", "");
    }

    @Subscribe
    public void onBillingSupported(BillingSupportedEvent billingSupportedEvent) {
        mSfWebView.sendToJS("billingSupported", "");
    }

    @Subscribe
    public void onUnexpectedErrorInStore(UnexpectedStoreErrorEvent unexpectedStoreErrorEvent) {
        mSfWebView.sendToJS("errUnexpected", "");
    }

    @Subscribe
    public void onCurrencyBalanceChanged(CurrencyBalanceChangedEvent currencyBalanceChangedEvent) {
        updateCurrencyOnScreen(currencyBalanceChangedEvent.getCurrency());
    }

    @Subscribe
    public void onGoodBalanceChanged(GoodBalanceChangedEvent goodBalanceChangedEvent) {
        updateGoodOnScreen(goodBalanceChangedEvent.getGood());
    }

    @Subscribe
    public void onRestoreTransactionsFinished(RestoreTransactionsFinishedEvent restoreTransactionsFinishedEvent) {
        mSfWebView.sendToJS("transactionsRestored", "");
    }

    @Subscribe
    public void onRestoreTransactionsStarted(RestoreTransactionsStartedEvent restoreTransactionsStartedEvent) {
        mSfWebView.sendToJS("restoreTransactionsStarted", "");
    }


    /**
     * * Singleton Implementation **
     */

    public StorefrontWebView getSfWebView() {
        return mSfWebView;
    }

    /**
     * Created lazily on first call; its fields and web view are not ready until initialize runs.
     */
    public static StorefrontController getInstance() {
        if (sInstance == null) {
            sInstance = new StorefrontController();
        }

        return sInstance;
    }

    private StorefrontController() {
    }

    private static StorefrontController sInstance = null;

}
