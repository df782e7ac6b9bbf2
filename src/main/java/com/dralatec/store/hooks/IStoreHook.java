package com.dralatec.store.hooks;

import java.util.HashMap;

/**
 * Implementations are created by reflection through a public no-arg constructor.
 * persistentConfig() is what gets stored, and initWithConfig() receives it back along with a
 * "dralatecHookClassName" entry.
 */
public interface IStoreHook {

    /**
     * @return The provider of this hook.
     */
    String getProvider();

    /**
     * @return The state of the hook.
     */
    HashMap<String, String> state();

    /**
     * @return The persistent configuration of the hook.
     */
    HashMap<String, String> persistentConfig();

    /**
     * Initializes the hook with the given configuration. The config is SPECIFIC to the hook type.
     *
     * @param config Configuration to init the hook with.
     */
    void initWithConfig(HashMap<String, Object> config);

    /**
     * Lets the hook restart (restoring the state as defined in its configuration).
     */
    void restart();

    /**
     * Runs the given action, specified by the "action" passed
     *
     * @param action Action to activate on the hook.
     */
    void runHookAction(String action, HashMap<String, Object> params);
}
