package com.dralatec.store.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralatec.store.BusProvider;
import com.dralatec.store.DralatecApp;
import com.dralatec.store.StoreUtils;
import com.dralatec.store.events.HighwayStatusNetworkConnectedEvent;
import com.dralatec.store.events.HighwayStatusNetworkDisconnectedEvent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A class that receives network state change events and
 * validates the existence of a network connection.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    private static String TAG = "DRALATEC NetworkStateReceiver"; //used for logging
    /**
     * Fires when changes in network state occur.
     *
     * @param context the context
     * @param intent the intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            StoreUtils.LogDebug(TAG, "Network connectivity change");
            // An absent extra defaults to false, so the broadcast is then treated as a possible
            // connection and verified over the web.
            if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                StoreUtils.LogDebug(TAG, "There's no network connectivity");
                BusProvider.getInstance().post(new HighwayStatusNetworkDisconnectedEvent());
            } else {
                isNetworkAvailable(true);
            }
        }
    }

    /**
     * Checks if a dummy website is reachable. used to validate connectivity via a 3G/EDGE connection
     *
     * @param url the url address
     * @return true if connection to the website worked, false otherwise.
     * @throws java.io.IOException
     */
    private static boolean isWebsiteReachable(String url) throws IOException {
        // The 1500 ms timeout bounds only connecting; reading the response code is not bounded
        // here.
        HttpURLConnection urlc = (HttpURLConnection) new URL(url).openConnection();
        urlc.setRequestProperty("User-Agent", "Test");
        urlc.setRequestProperty("Connection", "close");
        urlc.setConnectTimeout(1500);
        urlc.connect();
        StoreUtils.LogDebug(TAG, "Connectivity checked. checking status code.");
        // Only status 200 counts. A redirect or any other status returns false, so the caller
        // moves on to the next site. The connection is released once the status is read.
        int responseCode = urlc.getResponseCode();
        urlc.disconnect();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            StoreUtils.LogDebug(TAG, "Connectivity success (" + url + ")!");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks if certain known sites are reachable. used to validate connectivity.
     *
     * @return true if connection to the website worked, false otherwise.
     */
    public static boolean checkInternetReach() {
        // The sites are tried in order and the first reachable one ends the check. An IOException
        // from any site returns false at once, without trying the sites after it.
        try {
            // go to the following webpages to see if sites are reachable
            if (isWebsiteReachable("http://www.google.com") || isWebsiteReachable("http://www.baidu.com") ||
                    isWebsiteReachable("http://www.yandex.ru")) {
                return true;
            }
            StoreUtils.LogError(TAG, "Tried to check for internet connection on multiple sites. Failing!");
        } catch (IOException e) {
            StoreUtils.LogError(TAG, "Error checking internet connection. error: " + e.getMessage());
            return false;
        }
        return false;
    }

    /**
     * Check if there is any connectivity
     *
     * @param checkWebAddress should we check a dummy website or just assume a network is good enough?
     * @return is Network connected
     */
    public static boolean isNetworkAvailable(final boolean checkWebAddress) {

        // getActiveNetworkInfo returns null when there is no default network, which counts as not
        // connected.
        final NetworkInfo info = getNetworkInfo();
        boolean networkAvailable = info != null && info.isConnected();
        if (networkAvailable) {
            StoreUtils.LogDebug(TAG, "Network " + info.getTypeName() + " connected. Checking actual internet connectivity.");

            if (checkWebAddress) {
                // The web check blocks on network I/O, so it runs on its own thread. Android
                // forbids network access on the main thread, where onReceive runs. The returned
                // value reflects only the network state, never the web check.
                new Thread() {
                    @Override
                    public void run() {

                        // make sure we actually have web access.
                        boolean hasWeb = checkInternetReach();
                        // Nothing is posted when no site answers, so listeners see only a
                        // connected event, never a failed check.
                        if (hasWeb) {
                            BusProvider.getInstance().post(new HighwayStatusNetworkConnectedEvent());
                        }
                    }
                }.start();
            }
        }
        return networkAvailable;
    }

    public static NetworkInfo getNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) DralatecApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }
}
