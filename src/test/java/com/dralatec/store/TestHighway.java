package com.dralatec.store;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dralatec.store.data.KeyValDatabase;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.events.HighwayAssetsSyncFinishedEvent;
import com.dralatec.store.events.HighwayAssetsSyncStartedEvent;
import com.dralatec.store.events.HighwayBalanceSyncFinishedEvent;
import com.dralatec.store.events.HighwayBalanceSyncStartedEvent;
import com.squareup.otto.Subscribe;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test support: a Highway server on 127.0.0.1 that dralatec.highway.url points at, the bus
 * events of a test, and a fresh storage for each test.
 */
public class TestHighway {

    /**
     * Holds one currency and three goods: sword is equippable, sword_up upgrades sword, and potion
     * is plain. Tests compare the stored economy with this exact string.
     */
    public static final String ECONOMY = "{\"currencies\":[{\"itemId\":\"coin\"}],\"goods\":["
            + "{\"itemId\":\"sword\",\"type\":\"equippable\"},"
            + "{\"itemId\":\"sword_up\",\"type\":\"upgrade\",\"good_itemId\":\"sword\"},{\"itemId\":\"potion\"}]}";

    /** Each request as "METHOD uri body". */
    public static final List<String> requests = new CopyOnWriteArrayList<String>();
    /** Reply bodies by the posted "action", or by the GET path; a GET path without one gets 404. */
    public static final Map<String, String> replies = new ConcurrentHashMap<String, String>();
    /**
     * Used for posted actions and for known GET paths; setUp resets it to 200.
     */
    public static volatile int status;
    public static final List<Object> events = new CopyOnWriteArrayList<Object>();
    /**
     * Built once and reused by later tests, since static fields outlive a test.
     */
    private static HttpServer sServer;

    /** Robolectric keeps static fields between tests: the storages are rebuilt on this test's files. */
    public static void setUp() throws Exception {
        if (sServer == null) {
            // Port 0 lets the system pick a free port, and the URL property is built from the port
            // actually bound.
            sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            sServer.createContext("/", TestHighway::handle);
            sServer.start();
            System.setProperty("dralatec.highway.url", "http://127.0.0.1:" + sServer.getAddress().getPort() + "/");
            // A subscriber for Object records every bus event. It is registered only with the
            // server, so no event is recorded twice.
            BusProvider.getInstance().register(new Object() {
                @Subscribe
                public void on(Object event) {
                    events.add(event);
                }
            });
        }
        // A sync that an earlier test started ends before this test begins.
        waitFor(HighwayBalanceSyncFinishedEvent.class, count(HighwayBalanceSyncStartedEvent.class));
        waitFor(HighwayAssetsSyncFinishedEvent.class, count(HighwayAssetsSyncStartedEvent.class));
        // Every static field of StorageManager is set to null. This requires them all to be
        // references, since Field.set rejects null for a primitive.
        for (Field field : StorageManager.class.getDeclaredFields()) {
            field.setAccessible(true);
            field.set(null, null);
        }
        requests.clear();
        replies.clear();
        events.clear();
        status = 200;
        // Highway is initialized after the reset, so it starts on the rebuilt storages.
        DralatecHighway.initialize("game-key", "env-key");
    }

    /** Stores the economy and initializes Highway, which loads it, as a game's earlier sync would. */
    public static void loadEconomy() {
        StorageManager.getKeyValueStorage().setValue(KeyValDatabase.keyMetaStoreInfo(), ECONOMY);
        // Initializes again so the economy stored just above is loaded.
        DralatecHighway.initialize("game-key", "env-key");
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
        // Matches raw text, so a body with a space after the colon isn't seen as a posted action
        // and is keyed by its path instead.
        Matcher action = Pattern.compile("\"action\":\"(\\w+)\"").matcher(body);
        boolean posted = action.find();
        String key = posted ? action.group(1) : exchange.getRequestURI().getPath();
        byte[] reply = replies.getOrDefault(key, "{}").getBytes(StandardCharsets.UTF_8);
        // An action with no stored reply still gets "{}" with the current status; only unknown GET
        // paths get 404.
        exchange.sendResponseHeaders(posted || replies.containsKey(key) ? status : 404, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    public static int count(Class<?> type) {
        int n = 0;
        for (Object event : events) {
            n += type.isInstance(event) ? 1 : 0;
        }
        return n;
    }

    /** Runs the main looper until n events of the type have come, for 5 seconds at most. */
    public static void waitFor(Class<?> type, int n) throws InterruptedException {
        // Gives up silently after 5 seconds; callers assert the counts afterwards.
        for (long end = System.currentTimeMillis() + 5000; count(type) < n && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Delivers whatever was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The requests whose line holds the given text. */
    public static List<String> requestsWith(String text) {
        List<String> found = new CopyOnWriteArrayList<String>();
        for (String request : requests) {
            if (request.contains(text)) {
                found.add(request);
            }
        }
        return found;
    }
}
