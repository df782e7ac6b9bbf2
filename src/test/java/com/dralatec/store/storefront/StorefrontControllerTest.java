/*
 * Tests the storefront controller singleton, which loads the storefront page into its web view. It
 * shows the store either over an activity or inside `StorefrontActivity`, and it passes store and
 * Highway bus events to the page as `javascript:` URLs. `setUp` re-initializes the singleton
 * before every test. `finishPage` stands in for the page finishing its load. `lastJS` drains the
 * main looper and then reads the last URL the web view loaded, so each assertion sees the most
 * recent call the controller made.
 */
package com.dralatec.store.storefront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.dralatec.store.BusProvider;
import com.dralatec.store.TestHighway;
import com.dralatec.store.data.KeyValueStorage;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.domain.virtualGoods.UpgradeVG;
import com.dralatec.store.events.BillingNotSupportedEvent;
import com.dralatec.store.events.BillingSupportedEvent;
import com.dralatec.store.events.HighwayBalancesUpdatedEvent;
import com.dralatec.store.events.HighwayHookOpCompletedEvent;
import com.dralatec.store.events.MarketPurchaseCancelledEvent;
import com.dralatec.store.events.MarketPurchaseStartedEvent;
import com.dralatec.store.events.RestoreTransactionsFinishedEvent;
import com.dralatec.store.events.RestoreTransactionsStartedEvent;
import com.dralatec.store.events.StoreControllerInitializedEvent;
import com.dralatec.store.events.UnexpectedStoreErrorEvent;
import com.dralatec.store.hotlanes.SoomBox;
import com.dralatec.store.storefront.events.SFClosingStoreEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class StorefrontControllerTest {

    private StorefrontController controller;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestHighway.setUp();
        // The base path is set before `initialize`, so the first load points at the bundled asset
        // copy, as the first assertion of `openStoreWaitsForThePageThenShowsTheItem` expects.
        StorefrontWebView.setSFBasePath("file:///android_asset/dralatec/storefront");
        controller = StorefrontController.getInstance();
        // A game initializes the storefront once; each test here starts it anew.
        if (controller.getSfWebView() != null) {
            BusProvider.getInstance().unregister(controller);
        }
        controller.initialize(1);
        // `setup()` takes the activity through create, start and resume, so it has a content view
        // for the web view to attach to.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void finishPage() {
        StorefrontWebView webView = controller.getSfWebView();
        // Robolectric's web view loads nothing, so the page-finished callback is called by hand
        // with the last loaded URL.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastJS() {
        // Loads the controller queued on the main looper only reach the shadow after idling, which
        // would otherwise return a stale URL.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(controller.getSfWebView()).getLastLoadedUrl();
    }

    @Test
    public void openStoreWaitsForThePageThenShowsTheItem() throws Exception {
        assertEquals("file:///android_asset/dralatec/storefront/index.html", lastJS());

        controller.openStore(activity, "sword");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The page has not finished loading yet, so `openStore` shows a waiting dialog instead of
        // the store.
        assertTrue(dialog.isShowing());

        finishPage();
        assertFalse(dialog.isShowing());
        // Once the page has loaded, the dialog is dismissed and the web view is attached to the
        // activity's content view.
        assertSame(activity.findViewById(android.R.id.content), controller.getSfWebView().getParent());
        assertEquals("javascript:changeViewToItem(\"sword\")", lastJS());

        StorefrontWebView shown = controller.getSfWebView();
        controller.closeStore();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shown.getParent());
        assertEquals(1, TestHighway.count(SFClosingStoreEvent.class));
        // Closing the store detaches the shown web view and replaces it, so the next open uses a
        // different instance.
        assertNotSame(shown, controller.getSfWebView());
    }

    @Test
    public void openAndCloseReachFastlaneAsCustomEvents() throws Exception {
        finishPage();
        controller.openStore(activity);
        controller.closeStore();
        // The fastlane posts arrive from another thread. The loop polls every 50 ms for at most
        // 100 × 50 ms = 5 s until two posts are seen, and then lets the assertions report any
        // shortfall.
        for (int i = 0; i < 100 && TestHighway.requestsWith("POST /fastlane").size() < 2; i++) {
            Thread.sleep(50);
        }

        assertEquals(1, TestHighway.requestsWith("\"action\":\"customEvent\",\"name\":\"store_open\"").size());
        assertEquals(1, TestHighway.requestsWith("\"action\":\"customEvent\",\"name\":\"store_close\"").size());
    }

    @Test
    public void openStoreInActivityStartsStorefrontActivityThatBackCloses() {
        finishPage();
        controller.openStore(activity, "sword", true);

        // Robolectric records the started intent instead of launching the activity, so the test
        // builds `StorefrontActivity` from that intent itself.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(StorefrontActivity.class.getName(), intent.getComponent().getClassName());
        StorefrontActivity storefront = Robolectric.buildActivity(StorefrontActivity.class, intent).setup().get();
        assertSame(storefront.findViewById(android.R.id.content), controller.getSfWebView().getParent());
        assertEquals("javascript:changeViewToItem(\"sword\")", lastJS());

        // A back press is consumed (`true`) and finishes the storefront activity.
        assertTrue(storefront.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(storefront.isFinishing());
    }

    @Test
    public void storeControllerInitializedCopiesTheBundleOncePerVersion() throws Exception {
        KeyValueStorage storage = StorageManager.getKeyValueStorage();
        // Seeds a value under `"design"`. After the event it must be gone from that key and stored
        // under the storefront info key instead.
        storage.setValue("design", "{\"theme\":\"blue\"}");
        File index = new File(SoomBox.localPath(), "storefront/index.html");

        BusProvider.getInstance().post(new StoreControllerInitializedEvent());
        assertTrue(new String(Files.readAllBytes(index.toPath())).contains("changeViewToItem"));
        assertNull(storage.getValue("design"));
        assertEquals("{\"theme\":\"blue\"}", storage.getValue(StorefrontInfo.keyMetaStorefrontInfo()));
        assertEquals("file://" + index.getPath(), lastJS());

        // The copy is overwritten by hand, and re-posting the event leaves it as edited, which
        // shows the second event copies nothing.
        Files.write(index.toPath(), "edited".getBytes());
        BusProvider.getInstance().post(new StoreControllerInitializedEvent());
        assertEquals("edited", new String(Files.readAllBytes(index.toPath())));
    }

    @Test
    public void storeEventsReachThePageAsJavascriptCalls() throws Exception {
        TestHighway.loadEconomy();
        EquippableVG sword = (EquippableVG) StoreInfo.getVirtualItem("sword");
        sword.resetBalance(2, true);
        // Each balance change with `true` produces a `goodsUpdated` call for that single good,
        // carrying its balance, whether it is equipped and its current upgrade.
        assertEquals("javascript:goodsUpdated({\"sword\":{\"balance\":2,\"equipped\":false,\"currentUpgrade\":\"none\"}})", lastJS());
        sword.equip(true);
        assertEquals("javascript:goodsUpdated({\"sword\":{\"balance\":2,\"equipped\":true,\"currentUpgrade\":\"none\"}})", lastJS());
        ((UpgradeVG) StoreInfo.getVirtualItem("sword_up")).give(1, true);
        assertEquals("javascript:goodsUpdated({\"sword\":{\"balance\":2,\"equipped\":true,\"currentUpgrade\":\"sword_up\"}})", lastJS());
        StoreInfo.getVirtualItem("coin").resetBalance(50, true);
        assertEquals("javascript:currenciesUpdated({\"coin\":{\"balance\":50}})", lastJS());

        BusProvider.getInstance().post(new HighwayBalancesUpdatedEvent());
        // A Highway balance update resends every good. `potion` carries only its balance, while
        // `sword` keeps its equipped and upgrade fields.
        assertEquals("javascript:goodsUpdated({\"sword\":{\"balance\":2,\"equipped\":true,\"currentUpgrade\":\"sword_up\"},"
                + "\"potion\":{\"balance\":0}})", lastJS());

        Object[][] calls = {{new BillingSupportedEvent(), "billingSupported"}, {new BillingNotSupportedEvent(), "errBillingNotSupported"},
                {new MarketPurchaseStartedEvent(), "marketPurchaseStarted"}, {new MarketPurchaseCancelledEvent(), "marketPurchaseCancelled"},
                {new RestoreTransactionsStartedEvent(), "restoreTransactionsStarted"},
                {new RestoreTransactionsFinishedEvent(), "transactionsRestored"}, {new UnexpectedStoreErrorEvent(), "errUnexpected"}};
        // Each event is checked before the next one is posted, because `lastJS` only shows the
        // latest call.
        for (Object[] call : calls) {
            BusProvider.getInstance().post(call[0]);
            assertEquals("javascript:" + call[1] + "()", lastJS());
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("amount", 5);
        params.put("itemId", "sword");
        BusProvider.getInstance().post(new HighwayHookOpCompletedEvent("facebook", true, params));
        // The hook result becomes a `handleMessage` object whose `type` is the provider and whose
        // `success` flag comes first, followed by each parameter as a top-level key.
        assertEquals("javascript:handleMessage({ \"type\":\"facebook\", \"success\":true, \"amount\":5, \"itemId\":\"sword\" })", lastJS());
    }
}
