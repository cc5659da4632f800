package com.drasavio.mobile.core;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Device checks: television presentation, low-end hardware and display metrics.
 */
public final class Device {

    /** The shorter side of a television screen, in density-independent pixels. */
    private static final float TV_SHORT_SIDE_DP = 540f;

    /**
     * Detection results, cached for the process lifetime once computed; null means not yet
     * computed.
     */
    private static Boolean autoTv;
    private static Boolean lowEnd;

    private Device() {
    }

    /**
     * Whether the application presents a phone or a television. The user's own
     * display mode takes precedence; automatic selection consults the device.
     */
    public static boolean isTv(Context context) {
        // The user's choice is read on every call, ahead of the cache, so changing it takes effect
        // without a restart.
        String mode = Prefs.displayMode();
        if ("tv".equals(mode)) return true;
        if ("phone".equals(mode)) return false;
        return detectTv(context);
    }

    private static synchronized boolean detectTv(Context context) {
        if (autoTv != null) return autoTv;
        Context app = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        UiModeManager modes = (UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE);
        PackageManager packages = app.getPackageManager();
        boolean tv = modes != null
                && modes.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        tv = tv
                || packages.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || packages.hasSystemFeature(PackageManager.FEATURE_LEANBACK_ONLY)
                // A device without a touchscreen is treated as a TV.
                || !packages.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        if (!tv) {
            // A landscape screen without a battery also counts as a TV.
            DisplayMetrics metrics = realMetrics(app);
            tv = metrics.widthPixels > metrics.heightPixels && !hasBattery(app);
        }
        autoTv = tv;
        return autoTv;
    }

    /**
     * Whether the device has a battery installed; assumes one when the battery
     * state cannot be read.
     */
    private static boolean hasBattery(Context context) {
        try {
            Intent battery = context.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // No sticky broadcast, or no EXTRA_PRESENT extra, counts as having a battery, which
            // keeps the TV guess conservative.
            return battery == null || battery.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
        } catch (RuntimeException ignored) {
            return true;
        }
    }

    /**
     * Whether this is low-end hardware: low RAM, a small memory class, or few
     * processor cores.
     */
    public static synchronized boolean isLowEnd(Context context) {
        // Any one memory test decides; the core count is consulted only when the memory checks
        // pass or the service is unavailable.
        if (lowEnd != null) return lowEnd;
        ActivityManager activityManager = (ActivityManager)
                context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memory);
            if (activityManager.isLowRamDevice()
                    || memory.totalMem < 1887436800L
                    || activityManager.getMemoryClass() <= 128) {
                lowEnd = true;
                return lowEnd;
            }
        }
        lowEnd = Runtime.getRuntime().availableProcessors() <= 2;
        return lowEnd;
    }

    /** Full display size in pixels, falling back to the resource metrics. */
    public static DisplayMetrics realMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windows = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windows != null) windows.getDefaultDisplay().getRealMetrics(metrics);
        // Zero dimensions from the real display fall back to the resource metrics.
        if (metrics.widthPixels <= 0 || metrics.heightPixels <= 0) {
            metrics = context.getResources().getDisplayMetrics();
        }
        return metrics;
    }

    /**
     * Returns a television configuration with corrected density, or null when
     * the current one is already appropriate.
     */
    public static Configuration tvConfiguration(Context context) {
        if (!isTv(context)) return null;
        DisplayMetrics metrics = realMetrics(context);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        if (shortSide <= 0) return null;
        Configuration configuration = context.getResources().getConfiguration();
        // Scales density so the short side is 540dp, clamped to 120..640. Example: 1080 px gives
        // 1080*160/540 = 320 dpi; 720 px gives 213.
        int dpi = Math.max(120, Math.min(640,
                Math.round(shortSide * 160f / TV_SHORT_SIDE_DP)));
        // Differences under 8 dpi are ignored, so a nearly right density is left alone.
        if (Math.abs(dpi - configuration.densityDpi) < 8) return null;

        Configuration adjusted = new Configuration(configuration);
        adjusted.densityDpi = dpi;
        // Dimensions are recomputed from pixels at the new density; 1920x1080 at 320 dpi gives
        // 960x540 dp.
        adjusted.screenWidthDp = Math.round(metrics.widthPixels * 160f / dpi);
        adjusted.screenHeightDp = Math.round(metrics.heightPixels * 160f / dpi);
        adjusted.smallestScreenWidthDp = Math.round(shortSide * 160f / dpi);
        return adjusted;
    }
}
