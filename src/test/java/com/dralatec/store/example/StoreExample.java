/*
 * Runs the library end to end as a game would, with Robolectric hosting Android. It initializes
 * Highway and the storefront, opens the store on an activity, fires the page's load-finished
 * callback by hand, and waits for the balance and assets syncs. A connectivity broadcast is then
 * expected to start a second balance sync. It prints the currencies and goods with their balances,
 * equip state and upgrades, the files under SoomBox's local path, and each javascript: URL the web
 * view loaded. All waiting goes through waitFor, which runs the paused main looper one task at a
 * time so each web view call is seen.
 */
package com.dralatec.store.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dralatec.store.BusProvider;
import com.dralatec.store.DralatecApp;
import com.dralatec.store.DralatecHighway;
import com.dralatec.store.HighwayConfig;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.domain.virtualGoods.UpgradeVG;
import com.dralatec.store.domain.virtualGoods.VirtualGood;
import com.dralatec.store.events.HighwayAssetsSyncFinishedEvent;
import com.dralatec.store.events.HighwayBalanceSyncFinishedEvent;
import com.dralatec.store.events.StoreControllerInitializedEvent;
import com.dralatec.store.hotlanes.SoomBox;
import com.dralatec.store.storefront.StorefrontController;
import com.dralatec.store.storefront.StorefrontWebView;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The library run as a game runs it, with Robolectric as the Android host, against the Highway at
 * dralatec.highway.url (the stand-in of stubs/, see the README). The plain test command skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreExample {

    /**
     * Every bus event from the run, of any type; waitFor counts them by type. The copy-on-write
     * list can be read while events are being added.
     */
    private final List<Object> events = new CopyOnWriteArrayList<Object>();
    /**
     * javascript: URLs in the order loaded, with a URL equal to the last recorded one skipped.
     */
    private final List<String> jsCalls = new ArrayList<String>();

    @Test
    public void run() throws Exception {
        // The host: this machine's network reaches the web through the Highway stand-in.
        URI highway = URI.create(HighwayConfig.getHighwayUrl());
        // These JDK proxy properties send plain http: connections through the Highway host and
        // port, so the library's outgoing web requests reach that server.
        System.setProperty("http.proxyHost", highway.getHost());
        System.setProperty("http.proxyPort", String.valueOf(highway.getPort()));
        // A subscriber for Object receives every event, because Otto also delivers to handlers of
        // an event's supertypes.
        BusProvider.getInstance().register(new Object() {
            @Subscribe
            public void on(Object event) {
                events.add(event);
            }
        });

        // The game.
        DralatecHighway.initialize("example-game", "example-env");
        StorefrontController storefront = StorefrontController.getInstance();
        // The storefront must be initialized before openStore and getSfWebView are used below.
        storefront.initialize(1);
        // The store's billing side reports that it is ready.
        BusProvider.getInstance().post(new StoreControllerInitializedEvent());

        // setup() drives the activity through create, start and resume, so it has a content view
        // that the web view can be added to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        storefront.openStore(activity, "sword");
        // A count of 0 is always met, so this only drains the queued tasks and records any web
        // view calls among them.
        waitFor(Object.class, 0);
        // The web engine finishes loading the page.
        StorefrontWebView webView = storefront.getSfWebView();
        // Robolectric does not render pages, so the client's onPageFinished is called by hand.
        // This is what marks the store as initialized.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        // After 10 seconds waitFor prints a message and returns, so a missing event does not stop
        // the run.
        waitFor(HighwayBalanceSyncFinishedEvent.class, 1);
        waitFor(HighwayAssetsSyncFinishedEvent.class, 1);
        storefront.closeStore();

        // The system reports the network; the balances sync again, now against the synced economy.
        DralatecApp.getAppContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The target is 2 because the first balance sync's finished event is still in the list.
        waitFor(HighwayBalanceSyncFinishedEvent.class, 2);

        System.out.println("== Items and balances");
        for (VirtualCurrency currency : StoreInfo.getCurrencies()) {
            System.out.println("currency " + currency.getItemId() + ": " + StorageManager.getVirtualCurrencyStorage().getBalance(currency));
        }
        for (VirtualGood good : StoreInfo.getGoods()) {
            String line = "good " + good.getItemId() + ": " + StorageManager.getVirtualGoodsStorage().getBalance(good);
            if (good instanceof EquippableVG) {
                line += ", equipped " + StorageManager.getVirtualGoodsStorage().isEquipped((EquippableVG) good);
            }
            // Null for a good that has no current upgrade; the suffix is printed only when there
            // is one.
            UpgradeVG upgrade = StorageManager.getVirtualGoodsStorage().getCurrentUpgrade(good);
            System.out.println(line + (upgrade == null ? "" : ", current upgrade " + upgrade.getItemId()));
        }
        System.out.println("== Files under " + SoomBox.localPath());
        for (String path : SoomBox.list()) {
            System.out.println(path);
        }
        File banner = new File(SoomBox.localPath(), "banner.txt");
        // The file exists only if the assets sync downloaded it.
        System.out.println("banner.txt: " + (banner.exists() ? new String(Files.readAllBytes(banner.toPath())).trim() : "not downloaded"));
        System.out.println("== Calls that reached the web view");
        for (String call : jsCalls) {
            System.out.println(call);
        }
    }

    /** Runs the main looper, one task at a time to keep each web view call, until n events of the type came. */
    private void waitFor(Class<?> type, int n) throws InterruptedException {
        // The cast needs Robolectric's paused looper mode, which is what provides runOneTask.
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            if (!looper.isIdle()) {
                looper.runOneTask();
                // getLastLoadedUrl holds only the latest load, so it is checked after each task to
                // catch every sendToJS before the next one replaces it.
                String url = shadowOf(StorefrontController.getInstance().getSfWebView()).getLastLoadedUrl();
                // After a task that loads nothing, the last URL is unchanged; comparing with the
                // last recorded entry keeps it from being added again.
                if (url != null && url.startsWith("javascript:") && (jsCalls.isEmpty() || !jsCalls.get(jsCalls.size() - 1).equals(url))) {
                    jsCalls.add(url);
                }
            } else if (events.stream().filter(type::isInstance).count() >= n) {
                return;
            } else {
                Thread.sleep(20);
            }
        }
        // The timeout does not throw, and the caller carries on.
        System.out.println("Timed out waiting for " + type.getSimpleName());
    }
}
