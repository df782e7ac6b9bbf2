package com.dralatec.store;

import android.app.Application;
import android.content.Context;

/**
 * The application class named in the manifest; keeps the application context for the library.
 */
public class DralatecApp extends Application {

    private static DralatecApp sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static Context getAppContext() {
        return sInstance;
    }
}
