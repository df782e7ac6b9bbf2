/*
 * Pulls item balances from the Hotlanes server and applies them to local virtual items, keeping at
 * most one sync running per instance. start() checks the network and the volatile in-progress
 * flag, posts a started event and hands a PrivAsyncBalanceSyncer task to
 * HighwayUtils.asyncTaskExecute. The task posts a JSON body with action "balances" and passes the
 * response to processResponse, which resets quantities, equips items and gives upgrades. Both the
 * success and failure paths of the task clear the flag and post a finished event. startIfTime
 * gates start() on hours since the stored last-sync time, and the constructor seeds that hour
 * threshold and registers on the bus so a network-connected event triggers startIfTime.
 */
package com.dralatec.store.hotlanes;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dralatec.store.BusProvider;
import com.dralatec.store.HighwayUtils;
import com.dralatec.store.DralatecApp;
import com.dralatec.store.StoreUtils;
import com.dralatec.store.data.KeyValueStorage;
import com.dralatec.store.data.ObscuredSharedPreferences;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.domain.VirtualItem;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.domain.virtualGoods.UpgradeVG;
import com.dralatec.store.events.HighwayBalanceSyncFinishedEvent;
import com.dralatec.store.events.HighwayBalanceSyncStartedEvent;
import com.dralatec.store.events.HighwayBalancesUpdatedEvent;
import com.dralatec.store.events.HighwayStatusNetworkConnectedEvent;
import com.dralatec.store.events.HighwayStatusNetworkDisconnectedEvent;
import com.dralatec.store.exceptions.VirtualItemNotFoundException;
import com.dralatec.store.net.NetUtils;
import com.dralatec.store.net.NetworkStateReceiver;
import com.squareup.otto.Subscribe;

import java.util.Calendar;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a singleton responsible of syncing balances with Highway.
 *
 * Usage:
 * AsyncBalanceSyncer.getInstance().start();
 *
 * This will keep your balance in sync with Highway.
 */
public class AsyncBalanceSyncer {

    /** Private Consts */

    private static final String TAG = "DRALATEC AsyncBalanceSyncer"; //used for Log messages
    /**
     * Key in KeyValueStorage for the last sync time, stored as a millisecond string; only
     * processResponse writes it, so a failed request build or an exception before processResponse
     * leaves it unchanged.
     */
    private static final String KEY_BALANCE_LAST_SYNC = "BALANCE_LAST_SYNC";
    /**
     * Key of the obscured preference holding the minimum whole hours between syncs; the
     * constructor seeds it with 0 when it is absent.
     */
    private static final String PREFS_HOURDIFF_BALANCE = "KL#G78";

    private static AsyncBalanceSyncer mInstance = null;
    /**
     * Set by start() under the instance lock but cleared by the background task outside it;
     * volatile makes that clearing visible to later start() calls.
     */
    private volatile boolean mSyncingBalances = false;

    /**
     * This method starts the balance sync.
     * It is async call so you have to track results via events.
     */
    public synchronized boolean start() {
        // in case we don't have network, we don't want to open a thread just so it will end.
        // so we check if we have network and based on that start or don't start.

        boolean res = false;

        // Without network no task is created, no event is posted and false is returned.
        if (!NetworkStateReceiver.isNetworkAvailable(false)) {
            StoreUtils.LogDebug(TAG, "start() - balances - was called before network was available.");
        } else if (mSyncingBalances) {
            StoreUtils.LogDebug(TAG, "Balance sync is in progress. Can't sync balances.");
        } else {
            // The flag is set before the task is handed off, so the next call that takes the lock
            // already sees it.
            mSyncingBalances = true;

            StoreUtils.LogDebug(TAG, "Starting Balance Sync ...");
            BusProvider.getInstance().post(new HighwayBalanceSyncStartedEvent());
            HighwayUtils.asyncTaskExecute(new PrivAsyncBalanceSyncer());
            res = true;
        }

        return res;
    }

    /**
     * This method starts the balance sync if enough hours passed since the last sync.
     * It is async call so you have to track results via events.
     */
    public synchronized boolean startIfTime() {
        // When no last-sync time has been stored yet, the hour check is skipped and start() is
        // tried at once.
        String lastMillisStr = StorageManager.getKeyValueStorage().getValue(KEY_BALANCE_LAST_SYNC);

        if (!TextUtils.isEmpty(lastMillisStr)) {
            long lastMillis = Long.parseLong(lastMillisStr);
            long nowMillis = Calendar.getInstance().getTimeInMillis();
            // Integer division truncates to whole hours: 5,400,000 ms (1.5 hours) gives 1.
            long hours = (nowMillis - lastMillis) / 1000 / 60 / 60;

            // A new wrapper reads the same "store.prefs" file each time; the -1 default applies
            // only if the key is missing.
            int etaBalance = new ObscuredSharedPreferences(DralatecApp.getAppContext().
                    getSharedPreferences("store.prefs", Context.MODE_PRIVATE))
                    .getInt(PREFS_HOURDIFF_BALANCE, -1);

            // With a threshold of 24 and a last sync 23.9 hours ago, hours is 23, so false is
            // returned and start() is not called; a threshold of 0 lets every non-negative gap
            // through.
            if (hours < etaBalance) {
                return false;
            }
        }

        return start();
    }

    /**
     * Inner, non-static class, so the task can clear the outer flag directly.
     */
    private class PrivAsyncBalanceSyncer extends AsyncTask<Object, Object, Object> {

        @Override
        protected String doInBackground(Object... params) {
            StoreUtils.LogDebug(TAG, "Trying to sync balances with server");

            try {

                JSONObject postData = HighwayUtils.generateDefaultHighwayJSON();
                // When no request body can be built, processResponse is skipped: the in-progress
                // flag is cleared and the finished event posted here, and the last-sync time is
                // left unchanged.
                if (postData == null) {
                    StoreUtils.LogError(TAG, "Couldn't sync balances because couldn't generate postData.");
                    mSyncingBalances = false;
                    BusProvider.getInstance().post(new HighwayBalanceSyncFinishedEvent());
                } else {
                    // The action field selects the balances request; the body is posted to
                    // HOTLANES_URL.
                    postData.put("action", "balances");

                    HttpResponse resp = NetUtils.post(postData, HotlanesConfig.HOTLANES_URL);
                    processResponse(resp);
                }
            } catch (Exception e) {
                StoreUtils.LogError(TAG, e.toString());
                // Only the failure path clears the flag and posts the finished event here; the
                // success path does both inside processResponse.
                mSyncingBalances = false;
                BusProvider.getInstance().post(new HighwayBalanceSyncFinishedEvent());
            }

            return null;
        }
        @Override
        protected void onPostExecute(Object result) {

        }

        /**
         * A null response skips parsing but still runs the finishing steps at the end: clear flag,
         * store time, post finished event.
         */
        private void processResponse(HttpResponse response) {

            if (null != response) {
                try {

                    // Any status other than 200 is only logged and falls through to the same
                    // finishing steps.
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        HttpEntity entity = response.getEntity();
                        String result = EntityUtils.toString(entity);

                        StoreUtils.LogDebug(TAG, "(AsyncBalanceSyncer) Got a success response from server with data: " + result);

                        // resultObj shouldn't be null so we can assume it isn't
                        try {
                            // The three getJSONObject calls run before any loop, so a missing
                            // "balances", "quantity", "equip" or "upgrade" object throws before
                            // any item is touched.
                            JSONObject resultObj = new JSONObject(result);

                            JSONObject balances = resultObj.getJSONObject("balances");

                            JSONObject quantity = balances.getJSONObject("quantity");
                            JSONObject equip = balances.getJSONObject("equip");
                            JSONObject upgrade = balances.getJSONObject("upgrade");

                            boolean needUpdate = false;

                            Iterator<String> quantityKeys = quantity.keys();
                            while(quantityKeys.hasNext())
                            {
                                String itemId = quantityKeys.next();
                                // A value that isn't an integer throws JSONException here, outside
                                // the per-item try, which ends all remaining parsing via the catch
                                // below.
                                int balance = quantity.getInt(itemId);
                                try {
                                    VirtualItem virtualItem = StoreInfo.getVirtualItem(itemId);
                                    // The server quantity replaces the local balance rather than
                                    // adding to it.
                                    virtualItem.resetBalance(balance, false);
                                    needUpdate = true;
                                    StoreUtils.LogDebug(TAG, "finished quantity balance sync for itemId: " + itemId);
                                } catch (VirtualItemNotFoundException e) {
                                    StoreUtils.LogError(TAG, "(quantity) The given itemId was not found. Can't force it.");
                                }
                            }

                            // Only entries whose value is true act; false entries are skipped, so
                            // nothing is unequipped here.
                            Iterator<String> equipKeys = equip.keys();
                            while(equipKeys.hasNext())
                            {
                                String itemId = equipKeys.next();
                                if (equip.getBoolean(itemId)) {
                                    try {
                                        // An id naming an item that isn't an EquippableVG raises
                                        // ClassCastException, which is logged and the loop
                                        // continues.
                                        EquippableVG virtualItem = (EquippableVG)StoreInfo.getVirtualItem(itemId);
                                        virtualItem.equip(false);
                                        needUpdate = true;
                                        StoreUtils.LogDebug(TAG, "finished equip balance sync for itemId: " + itemId);
                                    } catch (VirtualItemNotFoundException e) {
                                        StoreUtils.LogError(TAG, "(equip) The given itemId was not found. Can't force it.");
                                    } catch (ClassCastException e) {
                                        StoreUtils.LogError(TAG, "Caught ClassCastException when parsing equippables.");
                                    }
                                }
                            }

                            Iterator<String> upgradeKeys = upgrade.keys();
                            while(upgradeKeys.hasNext())
                            {
                                String itemId = upgradeKeys.next();
                                // The key is the base item id and the value is the upgrade's id;
                                // the lookup uses the value, and an empty value is skipped.
                                String upgradeItemId = upgrade.getString(itemId);

                                if (!TextUtils.isEmpty(upgradeItemId)) {
                                    try {
                                        final UpgradeVG upgradeVG = (UpgradeVG)StoreInfo.getVirtualItem(upgradeItemId);
                                        // One unit of the named upgrade is given.
                                        upgradeVG.give(1, false);
                                        needUpdate = true;
                                        StoreUtils.LogDebug(TAG, "finished upgrade balance sync for itemId: " + itemId);
                                    } catch (VirtualItemNotFoundException e) {
                                        StoreUtils.LogError(TAG, "(upgrade) The given itemId was not found. Can't force it.");
                                    } catch (ClassCastException e) {
                                        StoreUtils.LogError(TAG, "The given itemId was of a non UpgradeVG VirtualItem. Can't force it.");
                                    }
                                }
                            }

                            // A single updated event is posted after all three maps, and only if
                            // at least one item was changed.
                            if (needUpdate) {
                                BusProvider.getInstance().post(new HighwayBalancesUpdatedEvent());
                            }

                        } catch (JSONException ex) {
                            StoreUtils.LogDebug(TAG, "Couldn't get balance from response. probably no change in balance. " + ex.toString());
                        }

                    } else {
                        StoreUtils.LogError(TAG, "Got a server error or status code different than 200: " + response.getStatusLine().getStatusCode());
                    }
                } catch (Exception e) {
                    StoreUtils.LogError(TAG, e.toString());
                }
            }

            // These steps run for success, null response, non-200 status and parse errors alike,
            // so the last-sync time is stored even when nothing was applied and startIfTime waits
            // the full threshold again.
            mSyncingBalances = false;

            KeyValueStorage keyValueStorage = StorageManager.getKeyValueStorage();
            keyValueStorage.setValue(KEY_BALANCE_LAST_SYNC, String.valueOf(Calendar.getInstance().getTimeInMillis()));

            BusProvider.getInstance().post(new HighwayBalanceSyncFinishedEvent());
        }
    }

    @Subscribe
    public void onHighwayStatusNetworkConnectedEvent(HighwayStatusNetworkConnectedEvent highwayStatusNetworkConnectedEvent) {
        // Reconnection goes through the hour check rather than forcing start().
        startIfTime();
    }

    /**
     * A disconnect is ignored; a running task is not stopped.
     */
    @Subscribe
    public void onHighwayStatusNetworkDisconnectedEvent(HighwayStatusNetworkDisconnectedEvent highwayStatusNetworkDisconnectedEvent) {
    }

    /**
     * Private Singleton c'tor
     */
    private AsyncBalanceSyncer() {
        // Runs once, from the first getInstance call.
        ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(DralatecApp.getAppContext().
                getSharedPreferences("store.prefs", Context.MODE_PRIVATE));

        // init the hour diff to sync.
        int etaBalance = prefs.getInt(PREFS_HOURDIFF_BALANCE, -1);

        // in case we don't have a predefined pref for this value, we set it
        // to be 0, which means always sync balances on launch.
        if (etaBalance == -1) {
            ObscuredSharedPreferences.Editor edit = prefs.edit();
            // Only a missing value is replaced; an existing threshold is kept as is.
            edit.putInt(PREFS_HOURDIFF_BALANCE, 0);
            edit.commit();
        }

        // Registration happens here, so the subscribe methods receive events only after
        // getInstance has been called once.
        BusProvider.getInstance().register(this);
    }

    /**
     * Singleton factory method.
     *
     * @return the singleton instance of this service.
     */
    public static AsyncBalanceSyncer getInstance() {
        // The first call builds the instance, which also seeds the preference and registers on the
        // bus.
        if (mInstance == null) {
            mInstance = new AsyncBalanceSyncer();
        }
        return mInstance;
    }
}
