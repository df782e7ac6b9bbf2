/*
 * Tests the balance sync against TestHighway's local server, which answers the "balances" action
 * with quantities, equip states and upgrades. setUp resets storage, loads the economy (coin,
 * sword, sword_up, potion) and stores that reply. syncAndWait then starts one sync and waits for
 * its single finished event. The cases cover applying the server's balances, a 500 reply that
 * changes nothing, a sync with no game key that sends no request, a second start refused while one
 * runs, and the hour threshold that startIfTime reads.
 */
package com.dralatec.store.hotlanes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dralatec.store.DralatecApp;
import com.dralatec.store.DralatecHighway;
import com.dralatec.store.TestHighway;
import com.dralatec.store.data.KeyValueStorage;
import com.dralatec.store.data.ObscuredSharedPreferences;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.domain.virtualGoods.VirtualGood;
import com.dralatec.store.events.HighwayBalanceSyncFinishedEvent;
import com.dralatec.store.events.HighwayBalancesUpdatedEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AsyncBalanceSyncerTest {

    private KeyValueStorage storage;

    @Before
    public void setUp() throws Exception {
        TestHighway.setUp();
        storage = StorageManager.getKeyValueStorage();
        TestHighway.loadEconomy();
        // "ghost" has no item in the loaded economy; the other entries must still be applied.
        TestHighway.replies.put("balances", "{\"balances\":{\"quantity\":{\"ghost\":3,\"coin\":50,\"sword\":1},"
                + "\"equip\":{\"sword\":true},\"upgrade\":{\"sword\":\"sword_up\"}}}");
    }

    private void syncAndWait() throws Exception {
        assertTrue(AsyncBalanceSyncer.getInstance().start());
        TestHighway.waitFor(HighwayBalanceSyncFinishedEvent.class, 1);
        // Exactly one finished event, even for a sync that fails or sends nothing.
        assertEquals(1, TestHighway.count(HighwayBalanceSyncFinishedEvent.class));
    }

    @Test
    public void startAppliesTheServerBalances() throws Exception {
        syncAndWait();

        String request = TestHighway.requestsWith("POST /hotlanes").get(0);
        // The game key comes from the initialize call in TestHighway.setUp.
        assertTrue(request, request.contains("\"action\":\"balances\"") && request.contains("\"gameKey\":\"game-key\"")
                && request.contains("\"platform\":\"android\""));
        assertEquals(50, StorageManager.getVirtualCurrencyStorage().getBalance((VirtualCurrency) StoreInfo.getVirtualItem("coin")));
        EquippableVG sword = (EquippableVG) StoreInfo.getVirtualItem("sword");
        assertEquals(1, StorageManager.getVirtualGoodsStorage().getBalance(sword));
        assertTrue(StorageManager.getVirtualGoodsStorage().isEquipped(sword));
        assertEquals("sword_up", StorageManager.getVirtualGoodsStorage().getCurrentUpgrade(sword).getItemId());
        // Making sword_up the current upgrade leaves that good with a balance of 1.
        assertEquals(1, StorageManager.getVirtualGoodsStorage().getBalance((VirtualGood) StoreInfo.getVirtualItem("sword_up")));
        assertEquals(1, TestHighway.count(HighwayBalancesUpdatedEvent.class));
        // The time of the sync is stored whether or not balances changed.
        assertNotNull(storage.getValue("BALANCE_LAST_SYNC"));
    }

    @Test
    public void aServerErrorChangesNoBalanceButFinishes() throws Exception {
        // Every posted request now gets status 500, with "{}" or the stored reply as the body.
        TestHighway.status = 500;

        syncAndWait();

        assertEquals(0, StorageManager.getVirtualGoodsStorage().getBalance((VirtualGood) StoreInfo.getVirtualItem("sword")));
        assertEquals(0, TestHighway.count(HighwayBalancesUpdatedEvent.class));
        // The timestamp is stored even after an error, so startIfTime still waits out the
        // threshold.
        assertNotNull(storage.getValue("BALANCE_LAST_SYNC"));
    }

    @Test
    public void aSyncBeforeHighwayIsInitializedFinishesAndSendsNothing() throws Exception {
        // Clearing the game key through reflection makes Highway look uninitialized.
        Field gameKey = DralatecHighway.class.getDeclaredField("sGameKey");
        gameKey.setAccessible(true);
        gameKey.set(null, null);

        syncAndWait();

        // No request reached the server, yet syncAndWait already saw the finished event.
        assertTrue(TestHighway.requests.isEmpty());
    }

    @Test
    public void aSecondStartWhileOneRunsIsRefused() throws Exception {
        assertTrue(AsyncBalanceSyncer.getInstance().start());
        // The first sync is still running, so the second start returns false.
        assertFalse(AsyncBalanceSyncer.getInstance().start());
        // Lets the running sync finish inside this test.
        TestHighway.waitFor(HighwayBalanceSyncFinishedEvent.class, 1);
    }

    @Test
    public void startIfTimeKeepsTheHourThresholdOfTheStorePrefs() throws Exception {
        AsyncBalanceSyncer syncer = AsyncBalanceSyncer.getInstance();
        // Stores a threshold of 24 in the store prefs, which the test name says is in hours.
        new ObscuredSharedPreferences(DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE))
                .edit().putInt("KL#G78", 24).commit();
        long hour = 60 * 60 * 1000;

        // 1 hour since the last sync is under 24, so no sync starts.
        storage.setValue("BALANCE_LAST_SYNC", String.valueOf(System.currentTimeMillis() - hour));
        assertFalse(syncer.startIfTime());

        // 30 hours is over 24, so a sync starts.
        storage.setValue("BALANCE_LAST_SYNC", String.valueOf(System.currentTimeMillis() - 30 * hour));
        assertTrue(syncer.startIfTime());
        TestHighway.waitFor(HighwayBalanceSyncFinishedEvent.class, 1);
    }
}
