package com.drasavio.mobile.support;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** Turns the screen into JPEG frames for a support session. */
public final class SupportProjectionService extends Service {

    public static boolean isRunning() {
        return false;
    }

    public static void stop(Context context) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
