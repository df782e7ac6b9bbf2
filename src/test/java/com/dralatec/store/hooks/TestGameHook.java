/*
 * A minimal IStoreHook for tests. It logs restart and runHookAction calls as strings in a shared
 * static list, so tests can check both order and content. persistentConfig and initWithConfig
 * carry provider and level, so a hook rebuilt through the no-arg constructor and then given its
 * stored config gets the same values back.
 */
package com.dralatec.store.hooks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** A game's hook, created by HooksController through its public no-arg constructor. */
public class TestGameHook implements IStoreHook {

    /**
     * Shared by every instance and never reset here; tests clear it themselves.
     */
    public static final List<String> calls = new ArrayList<String>();
    String provider = "game";
    String level = "1";

    public TestGameHook() {
    }

    public TestGameHook(String provider, String level) {
        this.provider = provider;
        this.level = level;
    }

    public String getProvider() {
        return provider;
    }

    /**
     * No runtime state is kept, so this is always an empty map.
     */
    public HashMap<String, String> state() {
        return new HashMap<String, String>();
    }

    public HashMap<String, String> persistentConfig() {
        HashMap<String, String> config = new HashMap<String, String>();
        config.put("provider", provider);
        config.put("level", level);
        return config;
    }

    public void initWithConfig(HashMap<String, Object> config) {
        // Both values are cast to String, so the config must hold strings under these keys.
        provider = (String) config.get("provider");
        level = (String) config.get("level");
    }

    public void restart() {
        calls.add("restart " + provider + " " + level);
    }

    public void runHookAction(String action, HashMap<String, Object> params) {
        calls.add(action + " " + provider + " " + params);
    }
}
