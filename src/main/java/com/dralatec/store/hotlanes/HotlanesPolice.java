package com.dralatec.store.hotlanes;

/**
 * This is a singleton responsible of putting to work the Hotlanes syncers
 * (balances, assets and metadata).
 *
 * Usage:
 * HotlanesPolice.getInstance().sync();
 */
public class HotlanesPolice {

    /** Private Consts */

    private static final String TAG = "DRALATEC HotlanesPolice"; //used for Log messages

    /**
     * Lazily created; getInstance() holds no lock, so concurrent first calls can each build an
     * instance.
     */
    private static HotlanesPolice mInstance = null;

    /**
     * Starts the balances sync and the assets and metadata sync, each one only if its time has come.
     *
     * @return true only if both syncs were started.
     */
    public synchronized boolean sync() {

        // Both syncers are called every time; the assets sync is never skipped when balances did
        // not start.
        boolean balancesStarted = AsyncBalanceSyncer.getInstance().startIfTime();
        boolean assetsStarted = AsyncAssetsAndMetadataSyncer.getInstance().startIfTime();

        // False does not mean nothing started; one of the two may be running.
        return balancesStarted && assetsStarted;
    }

    /**
     * Private Singleton c'tor
     */
    private HotlanesPolice() {
    }

    /**
     * Singleton factory method.
     *
     * @return the singleton instance of this service.
     */
    public static HotlanesPolice getInstance() {
        if (mInstance == null) {
            mInstance = new HotlanesPolice();
        }
        return mInstance;
    }
}
