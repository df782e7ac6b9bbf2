/*
 * Tests HooksController on fresh storage that TestHighway sets up before each test, using
 * TestGameHook, whose static call log is cleared as well. One case checks that a first initialize
 * saves the given hook and restarts it. Another checks that a stored hook takes precedence over a
 * later list and gets actions by provider name, while an unknown provider gets nothing. The last
 * covers getAllHooks, removeHookFromDB and createHook after a hook's stored config is deleted or
 * the hook is removed.
 */
package com.dralatec.store.hooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dralatec.store.TestHighway;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.events.HighwayHookInitiatedEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HooksControllerTest {

    @Before
    public void setUp() throws Exception {
        TestHighway.setUp();
        // The log is static, so it would otherwise carry over from earlier tests.
        TestGameHook.calls.clear();
    }

    @Test
    public void initializeSavesAndRestartsTheGivenHook() {
        HooksController.initialize(Collections.<IStoreHook>singletonList(new TestGameHook("game", "3")));

        assertEquals(Arrays.asList("restart game 3"), TestGameHook.calls);
        assertEquals(Arrays.asList("game"), HooksController.hooksProvidersNames());
    }

    @Test
    public void storedHooksWinOverTheGivenListAndRunActions() {
        HooksController.initialize(Collections.<IStoreHook>singletonList(new TestGameHook("game", "3")));
        // Cleared so only the second initialize and the actions are asserted.
        TestGameHook.calls.clear();

        HooksController.initialize(Collections.<IStoreHook>singletonList(new TestGameHook("other", "1")));
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("amount", 2);
        HooksController.runHookAction("share", "game", params);
        // No hook is named "unknown", so this adds nothing to the log.
        HooksController.runHookAction("share", "unknown", params);

        // The second initialize restarted the stored hook with level 3, and "other" was never
        // restarted.
        assertEquals(Arrays.asList("restart game 3", "share game {amount=2}"), TestGameHook.calls);
        assertEquals(Arrays.asList("game"), HooksController.hooksProvidersNames());
        // Only one such event is expected across both initialize calls and both actions.
        assertEquals(1, TestHighway.count(HighwayHookInitiatedEvent.class));
    }

    @Test
    public void removedHooksAreForgottenAndLostConfigsLeaveANullSlot() {
        HooksController.initialize(Arrays.<IStoreHook>asList(new TestGameHook("game", "3"), new TestGameHook("lost", "1")));
        // Deletes the stored config of the hook named "lost" while its name stays in the list.
        StorageManager.getKeyValueStorage().deleteKeyValue("dralatec.store.hooks.lost");

        List<IStoreHook> hooks = HooksController.getAllHooks();
        assertEquals("game", hooks.get(0).getProvider());
        // The slot is kept as null at its place in the stored order rather than dropped.
        assertNull(hooks.get(1));

        HooksController.removeHookFromDB("game");
        assertEquals(Arrays.asList("lost"), HooksController.hooksProvidersNames());
        // Once the hook is removed, createHook for that name returns null.
        assertNull(HooksController.createHook("game"));
    }
}
