/*
 * Checks that one HotlanesPolice.sync call starts both syncs: after waiting for each finished
 * event, the local server must have seen exactly one balances request and exactly one assets
 * request.
 */
package com.dralatec.store.hotlanes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralatec.store.TestHighway;
import com.dralatec.store.events.HighwayAssetsSyncFinishedEvent;
import com.dralatec.store.events.HighwayBalanceSyncFinishedEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HotlanesPoliceTest {

    @Test
    public void syncStartsBothSyncs() throws Exception {
        TestHighway.setUp();

        // True means the syncs were started.
        assertTrue(HotlanesPolice.getInstance().sync());
        TestHighway.waitFor(HighwayBalanceSyncFinishedEvent.class, 1);
        TestHighway.waitFor(HighwayAssetsSyncFinishedEvent.class, 1);

        assertEquals(1, TestHighway.requestsWith("\"action\":\"balances\"").size());
        assertEquals(1, TestHighway.requestsWith("\"action\":\"assets\"").size());
    }
}
