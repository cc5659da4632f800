package com.drasavio.mobile.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drasavio.mobile.core.Prefs;
import com.drasavio.mobile.ui.MainActivity;

/** Opens the app after boot when support is on and the start-automatically switch is on. */
public final class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && Prefs.autoStart() && Prefs.supportEnabled()) {
            context.startActivity(new Intent(context, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
