/*
 * Keeps a registry of store hooks in key-value storage. One JSON array of provider names sits
 * under a fixed key, and each provider has its own JSON config object under a key built from its
 * name. Adding a hook writes both entries, restarts the hook and posts an initialized event on the
 * bus. At startup, stored providers are rebuilt by reflection from their configs and restarted;
 * the passed-in list is used only when no provider array can be read. Every lookup rereads and
 * reparses storage, so there is no in-memory cache.
 */
package com.dralatec.store.hooks;

import android.text.TextUtils;

import com.dralatec.store.BusProvider;
import com.dralatec.store.HighwayUtils;
import com.dralatec.store.StoreUtils;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.events.HighwayHookInitializedEvent;
import com.dralatec.store.events.HighwayHookInitiatedEvent;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HooksController {

    private static String TAG = "DRALATEC HooksController";

    /**
     * When storage holds a parsable provider array, initializeFromDB returns true and the given
     * list is not used at all.
     */
    public static void initialize(final List<IStoreHook> storeHooks) {
        if (!initializeFromDB()) {
            // hooks are not in DB, initialize from given list.
            StoreUtils.LogDebug(TAG, "Initializing HooksController with a given store hooks.");
            for (IStoreHook storeHook : storeHooks) {
                addAndRestartStoreHook(storeHook);
            }
        }
    }

    /**
     * Builds a fresh instance per stored name through createHook. A provider whose config fails to
     * load adds a null entry, so the list can hold nulls. It returns an empty list, not null, when
     * nothing is stored.
     */
    public static List<IStoreHook> getAllHooks() {
        List<String> providers = hooksProvidersNames();

        List<IStoreHook> hooks = new ArrayList<IStoreHook>();

        if (providers != null) {
            for (String provider : providers) {
                IStoreHook hook = HooksController.createHook(provider);
                hooks.add(hook);
            }
        }

        return hooks;
    }

    /**
     * Returns null both when no array is stored and when the stored text is not valid JSON, so
     * callers cannot tell these cases apart.
     */
    public static List<String> hooksProvidersNames() {
        List<String> providers = null;

        String hooksProvidersStr = StorageManager.getKeyValueStorage().getValue(HooksController.keyHooksProviders());

        if (!TextUtils.isEmpty(hooksProvidersStr)) {
            try {
                JSONArray hooksProvidersJSONArr = new JSONArray(hooksProvidersStr);
                providers = HighwayUtils.JSONArrayToStringList(hooksProvidersJSONArr);
            } catch (JSONException e) {
                StoreUtils.LogError(TAG, "Couldn't create JSONArray from string list of providers: " + hooksProvidersStr);
            }
        }
        return providers;
    }

    /**
     * Runs the given "action" on the hook identified by the given "provider".
     * If you're adding an external hook, for kicking off an action on the hook, use this function..
     *
     * @param action
     * @param provider
     */
    public static void runHookAction(String action, String provider, HashMap<String, Object> params) {
        // A new hook is constructed from stored config on every call rather than reused. An
        // unknown provider does nothing and posts no event.
        IStoreHook storeHook = HooksController.createHook(provider);

        if (storeHook != null) {
            storeHook.runHookAction(action, params);
            // The event is posted only after the action returns, so an exception from the action
            // skips it.
            BusProvider.getInstance().post(new HighwayHookInitiatedEvent(new JSONObject(params)));
        }
    }

    public static void addAndRestartStoreHook(IStoreHook storeHook) {
        HashMap<String, String> hookConfig = storeHook.persistentConfig();

        String className = storeHook.getClass().getSimpleName();
        // createHook later loads the class as "com.dralatec.store.hooks." plus this simple name. The
        // hook class must live in that package and have a public no-arg constructor.
        hookConfig.put("dralatecHookClassName", className);

        // This is a no-op when the name is already stored, so re-adding a hook keeps its place in
        // the array and only its config entry is overwritten.
        HooksController.addProviderToDB(storeHook.getProvider());

        StorageManager.getKeyValueStorage().setValue(HooksController.keyHookConfig(storeHook.getProvider()), (new JSONObject(hookConfig)).toString());

        storeHook.restart();

        BusProvider.getInstance().post(new HighwayHookInitializedEvent(new JSONObject(hookConfig)));
    }

    /**
     * The map must carry a "dralatecHookClassName" entry. What gets stored afterwards is the built
     * hook's own persistentConfig, not this map.
     */
    public static void addAndRestartStoreHook(HashMap<String, Object> hookConfig) {
        IStoreHook storeHook = HooksController.createHook(hookConfig);

        if (storeHook != null) {
            HooksController.addAndRestartStoreHook(storeHook);
        }
    }

    /**
     * The config key is deleted even when the provider was never in the name list.
     */
    public static void removeHookFromDB(String provider) {
        HooksController.removeProviderFromDB(provider);

        StorageManager.getKeyValueStorage().deleteKeyValue(HooksController.keyHookConfig(provider));
    }

    /**
     * Returns true once an array parses, even if it is empty or every hook fails to build. Failed
     * hooks are skipped with only createHook's log.
     */
    private static boolean initializeFromDB() {

        List<String> providers = hooksProvidersNames();
        if (providers != null) {
            for (String provider : providers) {
                IStoreHook storeHook = HooksController.createHook(provider);

                if (storeHook != null) {
                    storeHook.restart();
                    // Unlike addAndRestartStoreHook, nothing is written back to storage here.
                    BusProvider.getInstance().post(new HighwayHookInitializedEvent(new JSONObject(storeHook.persistentConfig())));
                }
            }
            return true;
        } else {
            StoreUtils.LogDebug(TAG, "hooks are not in DB yet.");
        }

        return false;
    }

    /**
     * providerExists returns false for a missing list, so hooksProvidersNames yields a list below.
     * List.remove drops only the first match; addProviderToDB never stores duplicates.
     */
    private static void removeProviderFromDB(String provider) {
        if (!HooksController.providerExists(provider)) {
            return;
        }

        List<String> providersList = hooksProvidersNames();
        providersList.remove(provider);

        JSONArray providersJSONArr = new JSONArray(providersList);

        StorageManager.getKeyValueStorage().setValue(HooksController.keyHooksProviders(), providersJSONArr.toString());
    }

    private static void addProviderToDB(String provider) {
        if (HooksController.providerExists(provider)) {
            return;
        }

        List<String> providersList = HooksController.hooksProvidersNames();
        if (providersList == null) {
            providersList = new ArrayList<String>();
        }

        // The new name is appended at the end, so stored ["a"] plus "b" becomes ["a","b"].
        JSONArray providersJSONArr = new JSONArray(providersList);
        providersJSONArr.put(provider);

        StorageManager.getKeyValueStorage().setValue(HooksController.keyHooksProviders(), providersJSONArr.toString());
    }

    private static boolean providerExists(String provider) {
        List<String> hooksProvidersList = HooksController.hooksProvidersNames();
        if (hooksProvidersList == null) {
            return false;
        }

        for (String hookProvider : hooksProvidersList) {
            // The comparison uses equals, so provider matching is case-sensitive.
            if (hookProvider.equals(provider)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the stored JSON config, converts it to a map and hands it to the private overload. It
     * returns null if either step fails.
     */
    public static IStoreHook createHook(String provider) {
        IStoreHook hook = null;

        JSONObject hookConfigJSON = HooksController.paramsForProvider(provider);
        if (hookConfigJSON == null) {
            StoreUtils.LogError(TAG, "(createHook) Couldn't get hook config for provider: " + provider);
        } else {
            HashMap<String, Object> hookConfig = HighwayUtils.JSONObjectToHashMap(hookConfigJSON);
            if (hookConfig != null) {
                hook = HooksController.createHook(hookConfig);
            }
        }

        return hook;
    }

    private static IStoreHook createHook(HashMap<String, Object> hookConfig) {

        // A missing "dralatecHookClassName" entry or a class that doesn't implement IStoreHook is
        // caught by the last handler, so every failure yields null.
        try {
            // For example, a stored name "FooHook" loads com.dralatec.store.hooks.FooHook. A fully
            // qualified name would get the prefix added twice and fail to load.
            String className = "com.dralatec.store.hooks." + hookConfig.get("dralatecHookClassName").toString();

            Class<?> handlerClassObj = Class.forName(className);

            Constructor<?> handlerClassConstructor = handlerClassObj.getConstructor();

            IStoreHook hook = (IStoreHook) handlerClassConstructor.newInstance();

            // The hook receives the whole stored map, including the "dralatecHookClassName" entry.
            hook.initWithConfig(hookConfig);

            return hook;
        } catch (ClassNotFoundException e) {
            StoreUtils.LogError(TAG, "Couldn't create Class object for provider: " + e.getMessage());
        } catch (NoSuchMethodException e) {
            StoreUtils.LogError(TAG, "Couldn't get Class Constructor for provider: " + e.getMessage());
        } catch (Exception e) {
            StoreUtils.LogError(TAG, "An error occurred while trying to run Class Constructor for provider: " + e.getMessage());
        }

        return null;
    }

    private static String keyHookConfig(String provider) {
        // For example, provider "fb" maps to "dralatec.store.hooks.fb". This prefix must stay in
        // step with createHook and removeHookFromDB.
        return "dralatec.store.hooks." + provider;
    }

    private static String keyHooksProviders() {
        return "dralatec.store.hooksProviders";
    }

    /**
     * Returns null for a missing, empty or unparsable config; createHook logs one error for any of
     * these.
     */
    private static JSONObject paramsForProvider(String provider) {
        JSONObject params = null;

        String paramsStr = StorageManager.getKeyValueStorage().getValue(HooksController.keyHookConfig(provider));

        if (!TextUtils.isEmpty(paramsStr)) {
            try {
                params = new JSONObject(paramsStr);
            } catch (JSONException e) {
                StoreUtils.LogError(TAG, "Couldn't parse fetched hook config for provider: " + provider);
            }
        }
        return params;
    }
}
