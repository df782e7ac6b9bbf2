/*
 * Keeps the app's stored metadata and downloaded asset files in step with a server, one sync at a
 * time. start() sets a busy flag, posts a started event and launches an AsyncTask from the main
 * looper; the task posts a JSON describing local assets and last-update times, then
 * processResponse reads the reply. With no downloads listed, metadata is stored and listed files
 * are deleted at once; otherwise one thread per file downloads into a dralatec_sync staging tree,
 * and a CyclicBarrier runs AfterDownloads once all of them arrive. The paths that end a sync clear
 * mSyncingAssetMeta and post HighwayAssetsSyncFinishedEvent, while startIfTime and the
 * network-connected subscriber hold back restarts until a stored number of hours has passed.
 */
package com.dralatec.store.hotlanes;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dralatec.store.BusProvider;
import com.dralatec.store.HighwayUtils;
import com.dralatec.store.DralatecApp;
import com.dralatec.store.StoreUtils;
import com.dralatec.store.data.KeyValDatabase;
import com.dralatec.store.data.KeyValueStorage;
import com.dralatec.store.data.ObscuredSharedPreferences;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.events.HighwayAssetsSyncFinishedEvent;
import com.dralatec.store.events.HighwayAssetsSyncStartedEvent;
import com.dralatec.store.events.HighwayMetadataChangedEvent;
import com.dralatec.store.events.HighwayStatusNetworkConnectedEvent;
import com.dralatec.store.events.HighwayStatusNetworkDisconnectedEvent;
import com.dralatec.store.hooks.HooksController;
import com.dralatec.store.net.NetUtils;
import com.dralatec.store.net.NetworkStateReceiver;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles syncing the model and the assets from the server.
 * It behaves like a singleton. To use it just call
 *      AsyncAssetsAndMetadataSyncer.getInstance().start();
 */
public class AsyncAssetsAndMetadataSyncer {

    private static final String TAG = "DRALATEC AsyncAssetsAndMetadataSyncer";
    /**
     * Key for the wall-clock time, in milliseconds, of the last successful sync, stored as a
     * decimal string; processResponse and AfterDownloads write it only when delete and metadata
     * succeed, and startIfTime reads it.
     */
    private static final String KEY_META_LAST_SYNC = "META_LAST_SYNC";

    // singleton
    private static AsyncAssetsAndMetadataSyncer mInstance = null;
    /**
     * Preferences key holding the minimum number of whole hours between syncs; the constructor
     * seeds it with 12 when it is absent.
     */
    private static final String PREFS_HOURDIFF_META = "KL#G87";
    private static final ReentrantLock sLock = new ReentrantLock();

    // We don't allow multiple asset sync at the same time.
    private volatile boolean mSyncingAssetMeta = false;

    /**
     * Starts the syncer if possible.
     */
    public synchronized boolean start() {
        // Returns true only when a new sync was launched. It is synchronized together with
        // startIfTime, so two callers cannot both pass the check of mSyncingAssetMeta and both set
        // it. A false result leaves all state untouched.
        boolean started = false;
        // No network: nothing is set or posted, so a later call can still start.
        if (!NetworkStateReceiver.isNetworkAvailable(false)) {
            StoreUtils.LogDebug(TAG, "start() - assets - was called before there was no network.");
        } else if (mSyncingAssetMeta) {
            StoreUtils.LogDebug(TAG, "Assets and Metadata sync is in progress. Can't sync assets and metadata.");
        } else {
            // Set before the task is launched so that any further start() is refused; the paths
            // that end the sync clear it again.
            mSyncingAssetMeta = true;
            StoreUtils.LogDebug(TAG, "Starting Assets & Metadata Sync ...");

            BusProvider.getInstance().post(new HighwayAssetsSyncStartedEvent());

            // The AsyncTask is created and executed on the main thread, as AsyncTask expects; from
            // any other thread it is posted to the main looper, so start() may return true before
            // the task exists.
            Looper looper = Looper.getMainLooper();
            if (looper.getThread() == Thread.currentThread()) {
                startSyncer();
            } else {
                new Handler(looper).post(new Runnable() {
                    @Override
                    public void run() {
                        startSyncer();
                    }
                });
            }

            started = true;
        }

        return started;
    }

    private void startSyncer() {
        HighwayUtils.asyncTaskExecute(new PrivAsyncAssetsAndMetadataSyncer());
    }

    /**
     * This method calls start() if it's time to do so (has enough time passed since last server sync).
     */
    public synchronized boolean startIfTime() {
        // With no stored value, either because no sync has ever completed or on first use, the
        // time check is skipped and the sync starts at once.
        String lastMillisStr = StorageManager.getKeyValueStorage().getValue(KEY_META_LAST_SYNC);
        if (!TextUtils.isEmpty(lastMillisStr)) {
            long lastMillis = Long.parseLong(lastMillisStr);
            long nowMillis = Calendar.getInstance().getTimeInMillis();

            // Integer division truncates to whole hours: a gap of 13.5 hours is 48,600,000 ms,
            // giving 13, which passes the default 12-hour interval; 11.9 hours gives 11, and the
            // method returns false without touching any state.
            long hours = (nowMillis - lastMillis)/1000/60/60;

            ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(
                    DralatecApp.getAppContext().getSharedPreferences(
                            "store.prefs", Context.MODE_PRIVATE));
            // The interval is read again on every call, so a changed value applies from the next
            // check; -1 is only the fallback for a missing entry.
            int etaMeta = prefs.getInt(PREFS_HOURDIFF_META, -1);

            if (hours < etaMeta) {
                return false;
            }
        }

        return start();
    }

    /**
     * Receives connection events through the bus registration made in the constructor; the time
     * check stops frequent reconnects from each starting a sync.
     */
    @Subscribe
    public void onHighwayStatusNetworkConnectedEvent(HighwayStatusNetworkConnectedEvent highwayStatusNetworkConnectedEvent) {
        startIfTime();
    }

    @Subscribe
    public void onHighwayStatusNetworkDisconnectedEvent(HighwayStatusNetworkDisconnectedEvent highwayStatusNetworkDisconnectedEvent) {
    }


    /**
     * Carries one sync run: the background step sends the request, then either finishes inline or
     * hands completion to AfterDownloads on the last downloader thread. It reads and writes the
     * outer mSyncingAssetMeta from background threads, which is why that field is volatile.
     */
    private class PrivAsyncAssetsAndMetadataSyncer extends AsyncTask<Object, Object, Object> {

        // Sync logic. This function first builds a JSON to post at the server. After posting the JSON to the
        // server, it calls processResponse to see what needs to be done in the Store Assets.
        @Override
        protected String doInBackground(Object... objects) {
            StoreUtils.LogDebug(TAG, "Trying to sync assets/metadata with server");
            try {
                // Built first, so a NumberFormatException from unparsable stored times reaches the
                // catch below and ends the run before any request.
                JSONObject dralatecInfoJSON = generateDralatecInfo();

                // request data
                JSONObject postData = HighwayUtils.generateDefaultHighwayJSON();
                // A null postData ends the run without a request, still clearing the busy flag and
                // posting the finished event so listeners and later start() calls are not left
                // waiting.
                if (postData == null) {
                    StoreUtils.LogError(TAG, "Couldn't sync assets/metadata because couldn't generate postData.");
                    mSyncingAssetMeta = false;
                    BusProvider.getInstance().post(new HighwayAssetsSyncFinishedEvent());
                } else {
                    postData.put("action", "assets");
                    postData.put("dralatecInfo", dralatecInfoJSON);

                    // From here processResponse owns the end of the run: it clears the flag
                    // itself, or leaves that to AfterDownloads when download threads were started.
                    HttpResponse response = NetUtils.post(postData, HotlanesConfig.HOTLANES_URL);
                    processResponse(response);
                }

            } catch (Exception e) {
                // Any failure before or while sending the request ends the run the same way as the
                // null-postData case.
                StoreUtils.LogError(TAG, e.toString());
                mSyncingAssetMeta = false;
                BusProvider.getInstance().post(new HighwayAssetsSyncFinishedEvent());
            }

            return null;
        }

        // This function deletes files from file system that the server instructed to delete.
        private void syncDelete(JSONObject modelAndAssets) {
            // Nothing happens when the response has no delete key. A failure reading the array
            // deletes nothing, while a failure on one entry is logged and the loop moves on, so
            // the other deletions still happen.
            if (modelAndAssets.has("delete")) {
                JSONArray deleteArr;
                try {
                    deleteArr = modelAndAssets.getJSONArray("delete");
                    if (deleteArr == null) {
                        return;
                    }
                } catch (JSONException e) {
                    StoreUtils.LogError(TAG, "There was an error while trying to delete on sync. error: " +
                            e.getMessage());
                    return;
                }

                for (int i = 0; i < deleteArr.length(); i++) {
                    try {
                        String url = deleteArr.getString(i);
                        HotlanesUtils.deleteFileFromFS(url);
                    } catch (JSONException e) {
                        StoreUtils.LogError(TAG, "There was an error while trying to delete one file. error: " +
                                e.getMessage());
                    }
                }
            }
        }

        /**
         * Acts only when both metadata and metadataLastUpdate are present; otherwise it returns
         * with no change and no event. Each failure is logged and rethrown, so
         * syncDeleteAndMetadata reports failure and the last-sync time is not advanced.
         */
        private void syncMetadata(JSONObject modelAndAssets, boolean eventOnChange) throws Exception{
            try {
                if (modelAndAssets.has("metadata") && modelAndAssets.has("metadataLastUpdate")) {
                    long metadataLastUpdate = modelAndAssets.getLong("metadataLastUpdate");
                    JSONObject metadata = modelAndAssets.getJSONObject("metadata");

                    KeyValueStorage keyValueStorage = StorageManager.getKeyValueStorage();

                    // The current economy is kept so it can be written back if the new one cannot
                    // be loaded.
                    String oldEconomy = keyValueStorage.getValue(KeyValDatabase.keyMetaStoreInfo());
                    // try to parse metadata & other jsons - if it fails we don't want to continue
                    // to avoid failed parsing
                    if (metadata.has("economy")) {
                        JSONObject economy = metadata.getJSONObject("economy");
                        keyValueStorage.setValue(KeyValDatabase.keyMetaStoreInfo(),
                                economy.toString());

                        // The new economy is stored first and then loaded through StoreInfo; if
                        // loading fails, the old value is restored and loaded again, and the
                        // thrown exception stops the rest of the metadata, the delete step and the
                        // time updates.
                        if (!StoreInfo.initializeFromDB()) {
                            StoreUtils.LogError(TAG, "(AsyncAssetsAndMetadataSyncer) well that's weird, can't initialize from DB after metadata-economy sync. reverting !");
                            keyValueStorage.setValue(KeyValDatabase.keyMetaStoreInfo(), oldEconomy);

                            if (!StoreInfo.initializeFromDB()) {
                                StoreUtils.LogError(TAG, "(AsyncAssetsAndMetadataSyncer) couldn't revert metadata-economy. ERROR!");
                            }

                            throw new Exception();
                        }
                        // Removed so the generic key loop below does not also store it as a plain
                        // string under its own key; the same holds for hooksConfigs.
                        metadata.remove("economy");
                    }

                    if (metadata.has("hooksConfigs")) {
                        JSONArray hooksConfigs = metadata.getJSONArray("hooksConfigs");
                        // Names of the hooks already known. Each provider found in the new configs
                        // is dropped from this list, so what remains are hooks to remove: with
                        // known a, b and c and configs for a and c, b is removed from the DB. An
                        // empty hooksConfigs array skips the loop and removes every known
                        // provider.
                        List<String> providers = HooksController.hooksProvidersNames();
                        if (hooksConfigs != null && hooksConfigs.length() > 0) {
                            for (int i=0; i<hooksConfigs.length(); ++i) {
                                // The hook is added and restarted before its provider name is
                                // read, so a config without a provider is still applied, and
                                // getString then throws, which ends metadata sync as a failure.
                                HooksController.addAndRestartStoreHook(HighwayUtils.JSONObjectToHashMap(hooksConfigs.getJSONObject(i)));

                                // in order to delete all non-existing hooks - so after this loop
                                // "providers" should include only non-existing hooks
                                String providerStr = hooksConfigs.getJSONObject(i).getString("provider");
                                if (providers != null && providers.contains(providerStr)) {
                                    providers.remove(providerStr);
                                }
                            }
                        }

                        if (providers != null) {
                            for (String provider : providers) {
                                HooksController.removeHookFromDB(provider);
                            }
                        }

                        metadata.remove("hooksConfigs");
                    }

                    // Each remaining metadata entry is stored as a string under its own key,
                    // overwriting any earlier value.
                    Iterator<String> keys = metadata.keys();
                    while( keys.hasNext() ) {
                        String key = keys.next();
                        String val = metadata.getString(key);
                        keyValueStorage.setValue(key, val);
                    }
                    // Written after all other keys, so the stored metadata update time advances
                    // only when everything before it succeeded.
                    keyValueStorage.setValue(HotlanesConfig.KEY_METADATA_UPDATE, String.valueOf(metadataLastUpdate));

                    // The direct path passes true; AfterDownloads passes false and posts the event
                    // itself after the staged files are copied, so listeners do not see new
                    // metadata before its files are in place.
                    if (eventOnChange) {
                        BusProvider.getInstance().post(new HighwayMetadataChangedEvent());
                    }
                }
            }
            catch (Exception e){
                StoreUtils.LogError(TAG, "Failed when trying to parse metadata. " + e.getMessage());
                throw e;
            }
        }

        /**
         * Metadata runs before deletes, so a metadata failure skips deletion entirely; JSON errors
         * inside syncDelete are handled there and do not make this return false.
         */
        private boolean syncDeleteAndMetadata(JSONObject modelAndAssets, boolean eventOnChange) {
            boolean success = true;
            try {
                syncMetadata(modelAndAssets, eventOnChange);
                syncDelete(modelAndAssets);
            } catch (Exception e) {
                StoreUtils.LogError(TAG, "Failed to delete files or to sync metadata.");
                success = false;
            }

            return success;
        }


        // This function prepares the assets sync to the server (CyclicBarrier, Runnables and threads).
        private boolean syncAssets(JSONObject modelAndAssets, JSONArray downloadArr) throws Exception {
            // Returns true only when at least one download thread was started, telling
            // processResponse to leave the finish to AfterDownloads; an empty array returns false,
            // so metadata and deletes run at once.
            boolean barrier = false;
            try {
                if (downloadArr.length() > 0) {
                    // wait for downloads threads
                    barrier = true;

                    // A response that lists downloads but has no assetsLastUpdate throws here,
                    // before any thread starts.
                    long assetsLastUpdate = modelAndAssets.getLong("assetsLastUpdate");
                    AfterDownloads afterDownloads = new AfterDownloads(assetsLastUpdate, modelAndAssets);
                    // The number of parties equals the number of downloads, so the barrier action,
                    // AfterDownloads, runs once, on whichever downloader thread arrives last,
                    // after all have finished or failed; with three files, the third await trips
                    // it.
                    CyclicBarrier cyclicBarrier = new CyclicBarrier(downloadArr.length(), afterDownloads);
                    for (int i = 0; i < downloadArr.length(); i++) {
                        AsyncFileDownloader fd = new AsyncFileDownloader(cyclicBarrier, downloadArr.getJSONObject(i), afterDownloads);
                        new Thread(fd, "Downloader " + i).start();
                    }
                }
            } catch (Exception e) {
                StoreUtils.LogError(TAG, "An error occurred while trying to prepare sync of assets (after response). error: " + e.getMessage());
                // Rethrown so processResponse ends the run and clears the busy flag.
                throw e;
            }
            return barrier;
        }


        // this function processes the response from the server and according the response
        // syncs assets and metadata.
        private void processResponse(HttpResponse response) {
            // Stays false unless download threads were started, and so decides who clears the flag
            // and posts the finished event.
            boolean waitForDownloads = false;

            // Only a present response with status 200 is parsed; anything else is logged, with -1
            // printed when there is no response, and ends the run.
            if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                try {
                    HttpEntity entity = response.getEntity();
                    String result = EntityUtils.toString(entity);
                    StoreUtils.LogDebug(TAG, "(AsyncAssetsAndMetadataSyncer) Got a success response from server with data: " + result);

                    JSONObject jsonResponse = new JSONObject(result);
                    // A reply without modelAndAssets throws here and is logged as a general
                    // failure: nothing is stored and the run ends.
                    JSONObject modelAndAssets = jsonResponse.getJSONObject("modelAndAssets");

                    if (modelAndAssets.has("download")){
                        JSONArray downloadArr = modelAndAssets.getJSONArray("download");
                        try {
                            waitForDownloads = syncAssets(modelAndAssets, downloadArr);
                        } catch (Exception e) {
                            StoreUtils.LogError(TAG, "So... assets sync had an error. Stopping here.");
                            mSyncingAssetMeta = false;
                            BusProvider.getInstance().post(new HighwayAssetsSyncFinishedEvent());
                            return;
                        }
                    }

                    if (!waitForDownloads) {
                        // Direct path with no staged files: syncMetadata posts the metadata event
                        // itself, and only the last-sync time is stamped here; KEY_ASSETS_UPDATE
                        // changes only after downloads.
                        if (syncDeleteAndMetadata(modelAndAssets, true)) {
                            StoreUtils.LogDebug(TAG, "Sync of metadata/delete completed (without waiting for downloads). Updating last update time");

                            KeyValueStorage keyValueStorage = StorageManager.getKeyValueStorage();

                            keyValueStorage.setValue(KEY_META_LAST_SYNC, String.valueOf(Calendar.getInstance().getTimeInMillis()));
                        } else {
                            StoreUtils.LogError(TAG, "Failed to sync delete/metadata. Leaving last update time as is.");
                        }
                    }
                } catch (Exception e) {
                    StoreUtils.LogError(TAG, "General failure when syncing assets & metadata. " + e.toString());
                }

            } else {
                StoreUtils.LogError(TAG, "Got a server error or status code different than 200 or no response: " +
                        ((response!=null) ? response.getStatusLine().getStatusCode() : -1));
            }

            // Ends the run for each path that did not hand off to download threads.
            if (!waitForDownloads) {
                mSyncingAssetMeta = false;
                BusProvider.getInstance().post(new HighwayAssetsSyncFinishedEvent());
            }
        }

        // This function generates dralatecInfo part of the JSON posted to the server for assets sync.
        private JSONObject generateDralatecInfo() {
            KeyValueStorage keyValueStorage = StorageManager.getKeyValueStorage();

            JSONObject dralatecInfoJSON = new JSONObject();

            try {
                // assets
                List<String> assetsList  = SoomBox.list();
                JSONArray assetsListJSON = new JSONArray();
                for (String asset : assetsList) {
                    assetsListJSON.put(asset);
                }
                // The two stored times below are parsed with Long.parseLong; a missing or
                // non-numeric value throws NumberFormatException, which this catch does not cover,
                // so it reaches doInBackground and ends the run. They use the same keys this class
                // later rewrites from the response.
                dralatecInfoJSON.put("assets", assetsListJSON);

                // assets last update
                long assetsLastUpdate = Long.parseLong(keyValueStorage.getValue(HotlanesConfig.KEY_ASSETS_UPDATE));
                dralatecInfoJSON.put("assetsLastUpdate", assetsLastUpdate);

                // metadata last update
                long metadataLastUpdate = Long.parseLong(keyValueStorage.getValue(HotlanesConfig.KEY_METADATA_UPDATE));
                dralatecInfoJSON.put("metadataLastUpdate", metadataLastUpdate);
            } catch (JSONException e) {
                StoreUtils.LogError(TAG, e.toString());
            }

            // After a JSONException the object may be only partly filled, and it is still sent.
            return dralatecInfoJSON;
        }

        // Logic for asset sync after receiving a success response from server.
        // A Runnable for syncing a single asset.
        private class AsyncFileDownloader implements Runnable {
            private static final String TAG = "DRALATEC AsyncFilesDownloader";
            /**
             * Every downloader of one run shares the same barrier and the same AfterDownloads,
             * whose success flag any of them may clear.
             */
            private CyclicBarrier mBarrier;
            private JSONObject mUrlObject;
            private AfterDownloads mAfterDownloads;

            public AsyncFileDownloader(CyclicBarrier barrier, JSONObject urlObject, AfterDownloads afterDownloads) {
                mBarrier = barrier;
                mUrlObject = urlObject;
                mAfterDownloads = afterDownloads;
            }

            @Override
            public void run() {
                // Becomes false only after the file is fully written; any caught exception leaves
                // it true, so the finally block reports the failure.
                boolean failed = true;
                try {
                    String downloadUrl = mUrlObject.getString("downloadUrl");
                    String localUrl = mUrlObject.getString("localUrl");
                    // Files go to a staging tree: replaceFirst changes only the first match, so
                    // dralatec/img/a.png becomes dralatec_sync/img/a.png, and live files are
                    // replaced only in AfterDownloads.
                    localUrl = localUrl.replaceFirst("dralatec", "dralatec_sync");

                    StoreUtils.LogDebug(TAG, "Downloading " + localUrl + " ...");

                    HttpClient httpclient = new DefaultHttpClient();
                    HttpGet getRequest = new HttpGet(downloadUrl);

                    HttpResponse response = httpclient.execute(getRequest);
                    // A non-200 reply counts as a failure, the same as a network error.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        throw new IOException("Got status " + response.getStatusLine().getStatusCode() + " downloading " + downloadUrl);
                    }
                    InputStream inStream = response.getEntity().getContent();

                    File rootPath = DralatecApp.getAppContext().getFilesDir();
                    File file = new File(rootPath, localUrl);
                    // The file is written only when its canonical path lies strictly inside the
                    // app's files directory; a localUrl that resolves to that directory itself, or
                    // outside it (for example through .. parts), fails this download.
                    String rootCanonical = rootPath.getCanonicalPath();
                    if (!file.getCanonicalPath().startsWith(rootCanonical + File.separator)) {
                        // Closed here because the stream is handed to try-with-resources only
                        // further down.
                        inStream.close();
                        throw new IOException("Local path is outside of the files directory: " + localUrl);
                    }
                    // Cutting the absolute path at its last separator gives the parent directory,
                    // so files/dralatec_sync/img/a.png gives files/dralatec_sync/img, which mkdirs
                    // creates along with any missing parents.
                    String dirPath = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf(File.separator));
                    new File(dirPath).mkdirs();

                    // Both streams are closed when the download ends, also when an IOException stops it.
                    try (inStream; FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                        byte[] buffer = new byte[1024];
                        int length;

                        // read returns -1 at end of stream, which ends the loop; each write copies
                        // exactly the number of bytes just read.
                        while ((length = inStream.read(buffer)) > 0) {
                            fileOutputStream.write(buffer, 0, length);
                        }
                    }

                    StoreUtils.LogDebug(TAG, "Finished downloading " + localUrl);

                    failed = false;
                } catch (FileNotFoundException e) {
                    StoreUtils.LogError(TAG, e.toString());
                } catch (ClientProtocolException e) {
                    StoreUtils.LogError(TAG, e.toString());
                } catch (IOException e) {
                    StoreUtils.LogError(TAG, e.toString());
                } catch (JSONException e) {
                    StoreUtils.LogError(TAG, e.toString());
                } finally {
                    // Each downloader, failed or not, must reach await, or the barrier never
                    // trips. iFailed is called before await, and the barrier makes writes made
                    // before await visible to its action, so the plain mSuccessAssets flag is
                    // seen. If a waiting thread is interrupted, the barrier breaks, the others get
                    // BrokenBarrierException, and AfterDownloads does not run.
                    try {
                        if (failed) {
                            mAfterDownloads.iFailed();
                        }
                        mBarrier.await();
                    } catch (InterruptedException e) {
                        StoreUtils.LogError(TAG, e.toString());
                    } catch (BrokenBarrierException e) {
                        StoreUtils.LogError(TAG, e.toString());
                    }
                }
            }
        }


        // A Runnable that is called after all asset syncing threads are finished. This is the cyclic barrier action.
        private class AfterDownloads implements Runnable {
            /**
             * mSuccessAssets starts true and can only be cleared, so a single failed download
             * marks the whole batch as failed.
             */
            private String TAG = "DRALATEC AfterDownloads";
            private long mAssetsLastUpdate;
            private boolean mSuccessAssets = true;
            private JSONObject mModelAndAssets;

            public AfterDownloads(long assetLastUpdate, JSONObject modelAndAssets){
                this.mAssetsLastUpdate = assetLastUpdate;
                this.mModelAndAssets = modelAndAssets;
            }

            @Override
            public void run() {
                // Delete and metadata run only when every file arrived; otherwise no staged file
                // is used and the stored times stay as they were.
                if (mSuccessAssets) {
                    StoreUtils.LogDebug(TAG, "Successfully downloaded assets. syncing delete & metadata.");

                    if (syncDeleteAndMetadata(mModelAndAssets, false)) {
                        StoreUtils.LogDebug(TAG, "Sync of metadata/delete completed (after download). Updating last update time.");

                        KeyValueStorage keyValueStorage = StorageManager.getKeyValueStorage();

                        // Both times advance only after metadata succeeded, so a failed batch is
                        // tried again at the next due sync.
                        keyValueStorage.setValue(HotlanesConfig.KEY_ASSETS_UPDATE, "" + mAssetsLastUpdate);
                        keyValueStorage.setValue(KEY_META_LAST_SYNC, String.valueOf(Calendar.getInstance().getTimeInMillis()));

                        // Staged files are copied into the live tree only after metadata is
                        // stored, and the change event is then posted once, because
                        // syncDeleteAndMetadata was told not to post it.
                        HotlanesUtils.copyOnFS("dralatec_sync", "dralatec", true);

                        BusProvider.getInstance().post(new HighwayMetadataChangedEvent());
                    } else {
                        StoreUtils.LogError(TAG, "Failed to sync delete/metadata. Leaving last update time as is.");
                    }
                } else {
                    StoreUtils.LogDebug(TAG, "Not all downloads finished. Leaving last update time as is.");
                }

                // The staging tree is removed on every outcome of this action, so the next run
                // starts without leftover dralatec_sync files.
                HotlanesUtils.deleteRecursiveFromFS("dralatec_sync");

                // Once downloads were started, this is the only place the flag is cleared.
                mSyncingAssetMeta = false;
                BusProvider.getInstance().post(new HighwayAssetsSyncFinishedEvent());
            }

            /**
             * Called by a downloader thread before its await.
             */
            public void iFailed() {
                mSuccessAssets = false;
            }
        }
    }


    /**
     * Private, so instances come only from getInstance. It seeds the sync interval with 12 hours
     * on first use, without overwriting a stored value, then registers with the bus so the
     * Subscribe methods receive network events.
     */
    private AsyncAssetsAndMetadataSyncer() {
        ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(DralatecApp.getAppContext()
                .getSharedPreferences(
                        "store.prefs", Context.MODE_PRIVATE));

        int etaMeta = prefs.getInt(PREFS_HOURDIFF_META, -1);
        if (etaMeta == -1) {
            ObscuredSharedPreferences.Editor edit = prefs.edit();
            edit.putInt(PREFS_HOURDIFF_META, 12);
            edit.commit();
        }

        BusProvider.getInstance().register(this);
    }

    /**
     * Creates the instance lazily on the first call, which also registers it on the bus; later
     * calls return the same object.
     */
    public static AsyncAssetsAndMetadataSyncer getInstance() {
        if (mInstance == null) {
            mInstance = new AsyncAssetsAndMetadataSyncer();
        }
        return mInstance;
    }
}
