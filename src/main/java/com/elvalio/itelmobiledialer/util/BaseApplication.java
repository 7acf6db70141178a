/*
 * At process start it runs AppInitializer first, then sets up Singleton, ResourcesHolder and
 * StringResources with the application. onTerminate clears StringResources.
 */
package com.elvalio.itelmobiledialer.util;

import androidx.multidex.MultiDexApplication;

import startup.AppInitializer;

public class BaseApplication extends MultiDexApplication {
    @Override
    public final void onCreate() {
        super.onCreate();

        AppInitializer.initialize(this);

        Singleton.getInstance();
        ResourcesHolder.init(this);

        StringResources.init(this);
    }

    @Override
    public final void onTerminate() {
        Singleton.getInstance();
        StringResources.clear();

        super.onTerminate();
    }
}
