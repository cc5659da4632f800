package com.drasavio.mobile;

import android.app.Application;
import android.content.Context;

import com.drasavio.mobile.core.Prefs;

/**
 * The app's start: opens the settings before any screen, service or receiver reads them, and
 * keeps the application context for the shared singletons.
 */
public final class DrasaVioApp extends Application {

    private static Context context;

    public static Context context() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        Prefs.init(this);
    }
}
