/*
 * Checks how the app reacts to connectivity broadcasts, using Robolectric. When the network is
 * connected and a plain web request gets a 200, it should start both the balance sync and the
 * assets sync. When there is no connectivity, it should post a disconnected event and both syncers
 * should refuse to start. Each test sends its broadcast through `broadcast`, which drains the main
 * looper so that delivery has finished before any assertion runs.
 */
package com.dralatec.store.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dralatec.store.DralatecApp;
import com.dralatec.store.TestHighway;
import com.dralatec.store.events.HighwayAssetsSyncFinishedEvent;
import com.dralatec.store.events.HighwayBalanceSyncFinishedEvent;
import com.dralatec.store.events.HighwayStatusNetworkConnectedEvent;
import com.dralatec.store.events.HighwayStatusNetworkDisconnectedEvent;
import com.dralatec.store.hotlanes.AsyncAssetsAndMetadataSyncer;
import com.dralatec.store.hotlanes.AsyncBalanceSyncer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateReceiverTest {

    @Before
    public void setUp() throws Exception {
        TestHighway.setUp();
        // Both syncer singletons are built here, before any broadcast is sent, and the second test
        // later calls `start` on these same instances.
        AsyncBalanceSyncer.getInstance();
        AsyncAssetsAndMetadataSyncer.getInstance();
    }

    private void broadcast(boolean noConnectivity) {
        // The receiver reads `EXTRA_NO_CONNECTIVITY`, so passing `true` simulates losing the
        // network and `false` simulates a connected one.
        DralatecApp.getAppContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, noConnectivity));
        // Robolectric queues the broadcast on the main looper, and idling it runs the receiver
        // before this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aConnectedNetworkWithWebAccessStartsBothSyncs() throws Exception {
        // The web check goes through the JVM's proxy setting to a socket that answers 200 to any
        // request: the JDK's HttpServer answers 404 to the proxied "GET http://www.google.com".
        final List<String> webChecks = new CopyOnWriteArrayList<String>();
        // Port 0 lets the OS pick a free port, and binding to loopback keeps the socket reachable
        // only from this machine.
        final ServerSocket web = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The loop serves requests one after another until `web.close()` makes `accept` throw,
        // which ends the thread through the `return`.
        new Thread(() -> {
            while (true) {
                try (Socket socket = web.accept()) {
                    // Only the request line is recorded, so the assertion below can check the
                    // exact proxied form of the request.
                    webChecks.add(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        // These JVM-wide properties send every plain `http` request to the local socket. They are
        // cleared in the `finally` block so that later tests do not inherit the proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(web.getLocalPort()));
        try {
            broadcast(false);
            // The syncs finish off the calling thread, so the test blocks on both finish events
            // before it counts any requests.
            TestHighway.waitFor(HighwayBalanceSyncFinishedEvent.class, 1);
            TestHighway.waitFor(HighwayAssetsSyncFinishedEvent.class, 1);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            web.close();
        }

        // A proxy receives the absolute URI, so exactly one web check was made, and it was made
        // through the proxy.
        assertEquals(Arrays.asList("GET http://www.google.com HTTP/1.1"), webChecks);
        assertEquals(1, TestHighway.count(HighwayStatusNetworkConnectedEvent.class));
        assertEquals(1, TestHighway.requestsWith("\"action\":\"balances\"").size());
        assertEquals(1, TestHighway.requestsWith("\"action\":\"assets\"").size());
    }

    @Test
    public void noConnectivityPostsDisconnectedAndSyncsRefuseToStart() {
        broadcast(true);
        assertEquals(1, TestHighway.count(HighwayStatusNetworkDisconnectedEvent.class));

        ConnectivityManager cm = (ConnectivityManager) DralatecApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The broadcast alone does not change what `ConnectivityManager` reports. Clearing the
        // active network is what `start` sees, and it answers `false`.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(AsyncBalanceSyncer.getInstance().start());
        assertFalse(AsyncAssetsAndMetadataSyncer.getInstance().start());
    }
}
