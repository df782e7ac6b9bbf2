/*
 * Tests the assets-and-metadata sync against TestHighway's local server, which answers the posted
 * "assets" action with a prepared modelAndAssets object. Each test starts from fresh storage with
 * TestHighway's economy loaded. It runs one sync through syncAndWait, which also checks that
 * exactly one started event and one finished event were posted. The cases check that a full reply
 * updates the economy, hooks, plain metadata keys, timestamps and files, including deletes and
 * downloads. They also check that an economy that cannot be read leaves the stored one in place,
 * and that a refused or missing download leaves no file and keeps the timestamps at "0".
 */
package com.dralatec.store.hotlanes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dralatec.store.DralatecApp;
import com.dralatec.store.HighwayConfig;
import com.dralatec.store.TestHighway;
import com.dralatec.store.data.KeyValDatabase;
import com.dralatec.store.data.KeyValueStorage;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.events.HighwayAssetsSyncFinishedEvent;
import com.dralatec.store.events.HighwayAssetsSyncStartedEvent;
import com.dralatec.store.events.HighwayMetadataChangedEvent;
import com.dralatec.store.hooks.HooksController;
import com.dralatec.store.hooks.TestGameHook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AsyncAssetsAndMetadataSyncerTest {

    private KeyValueStorage storage;
    private File files;

    @Before
    public void setUp() throws Exception {
        TestHighway.setUp();
        storage = StorageManager.getKeyValueStorage();
        // This must come after setUp, because setUp rebuilds the storage the economy is written
        // to.
        TestHighway.loadEconomy();
        files = DralatecApp.getAppContext().getFilesDir();
    }

    private void syncAndWait(String modelAndAssets) throws Exception {
        // TestHighway matches the "action" field of the POST body, so this reply goes to the
        // assets request.
        TestHighway.replies.put("assets", "{\"modelAndAssets\":{" + modelAndAssets + "}}");
        assertTrue(AsyncAssetsAndMetadataSyncer.getInstance().start());
        TestHighway.waitFor(HighwayAssetsSyncFinishedEvent.class, 1);
        // Exactly 1 holds because setUp cleared the events after waiting for syncs started by
        // earlier tests.
        assertEquals(1, TestHighway.count(HighwayAssetsSyncStartedEvent.class));
        assertEquals(1, TestHighway.count(HighwayAssetsSyncFinishedEvent.class));
    }

    @Test
    public void startSyncsMetadataHooksAndFiles() throws Exception {
        // A stored hook that the server's hooksConfigs leave out; the test expects only "game" to
        // remain.
        HooksController.addAndRestartStoreHook(new TestGameHook("gone", "1"));
        new File(files, "dralatec").mkdirs();
        // An existing local file that the request should list and the reply's "delete" entry
        // should remove.
        Files.write(new File(files, "dralatec/old.txt").toPath(), "old".getBytes());
        // Keyed by GET path; without it TestHighway answers the download with 404.
        TestHighway.replies.put("/files/pic.png", "picture");

        // The reply sets metadataLastUpdate 5 and assetsLastUpdate 9; these values are checked
        // against storage below.
        syncAndWait("\"metadataLastUpdate\":5,\"assetsLastUpdate\":9,\"metadata\":{"
                + "\"economy\":{\"currencies\":[{\"itemId\":\"gem\"}],\"goods\":[]},"
                + "\"hooksConfigs\":[{\"provider\":\"game\",\"level\":\"7\",\"dralatecHookClassName\":\"TestGameHook\"}],"
                + "\"welcome\":\"hi\"},\"delete\":[\"dralatec/old.txt\"],"
                + "\"download\":[{\"downloadUrl\":\"" + HighwayConfig.getHighwayUrl() + "files/pic.png\",\"localUrl\":\"dralatec/img/pic.png\"}]");

        String request = TestHighway.requestsWith("POST /hotlanes").get(0);
        // The request lists the local files (the JSON escapes the slash as \/) and sends both
        // timestamps as 0, because nothing has been synced yet.
        assertTrue(request, request.contains("\"action\":\"assets\"") && request.contains("\"dralatecInfo\":{\"assets\":[\"dralatec\\/old.txt\"],"
                + "\"assetsLastUpdate\":0,\"metadataLastUpdate\":0}"));
        // The economy from the reply replaced the loaded one, so "gem" can now be found.
        assertEquals("gem", StoreInfo.getVirtualItem("gem").getItemId());
        // The hook was rebuilt from its class name and config, and "gone" was dropped.
        assertEquals(Arrays.asList("game"), HooksController.hooksProvidersNames());
        assertTrue(TestGameHook.calls.contains("restart game 7"));
        // A metadata key other than economy and hooksConfigs is stored as a plain key-value pair.
        assertEquals("hi", storage.getValue("welcome"));
        assertEquals("5", storage.getValue("metadata_last_update"));
        assertEquals("9", storage.getValue("assets_last_update"));
        assertEquals("picture", new String(Files.readAllBytes(new File(files, "dralatec/img/pic.png").toPath())));
        // No directory by this name may remain after the sync.
        assertFalse(new File(files, "dralatec_sync").exists());
        assertFalse(new File(files, "dralatec/old.txt").exists());
        assertEquals(1, TestHighway.count(HighwayMetadataChangedEvent.class));
    }

    @Test
    public void anEconomyThatCantBeReadIsReverted() throws Exception {
        // "currencies" is a string rather than a list, so this economy cannot be loaded.
        syncAndWait("\"metadataLastUpdate\":5,\"metadata\":{\"economy\":{\"currencies\":\"none\"}}");

        // The earlier economy is written back, and its items are still loaded.
        assertEquals(TestHighway.ECONOMY, storage.getValue(KeyValDatabase.keyMetaStoreInfo()));
        assertEquals("coin", StoreInfo.getVirtualItem("coin").getItemId());
        // The metadata timestamp stays at "0", so the next sync asks for the metadata again.
        assertEquals("0", storage.getValue("metadata_last_update"));
    }

    @Test
    public void aLocalUrlOutsideTheFilesDirIsRefused() throws Exception {
        // dralatec/../../escape.txt resolves to files/../escape.txt, which is outside the files
        // directory.
        syncAndWait("\"metadataLastUpdate\":5,\"assetsLastUpdate\":9,\"metadata\":{},\"download\":[{\"downloadUrl\":\""
                + HighwayConfig.getHighwayUrl() + "files/x\",\"localUrl\":\"dralatec/../../escape.txt\"}]");

        // Checks the parent of the files directory, where that path would have landed.
        assertFalse(new File(files.getParentFile(), "escape.txt").exists());
        // The refused download fails the whole sync: the metadata timestamp stays at "0" as well.
        assertEquals("0", storage.getValue("assets_last_update"));
        assertEquals("0", storage.getValue("metadata_last_update"));
    }

    @Test
    public void aDownloadThatIsNotFoundIsNotStored() throws Exception {
        // No reply is stored for files/none, so TestHighway answers 404.
        syncAndWait("\"metadataLastUpdate\":5,\"assetsLastUpdate\":9,\"metadata\":{},\"download\":[{\"downloadUrl\":\""
                + HighwayConfig.getHighwayUrl() + "files/none\",\"localUrl\":\"dralatec/none.txt\"}]");

        assertFalse(new File(files, "dralatec/none.txt").exists());
        // The missing file also keeps the assets timestamp at "0".
        assertEquals("0", storage.getValue("assets_last_update"));
    }
}
