package com.drasavio.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

import com.drasavio.mobile.R;
import com.drasavio.mobile.core.Device;
import com.drasavio.mobile.core.Prefs;
import com.drasavio.mobile.core.Strings;

/**
 * Theme-aware base that every screen derives from.
 *
 * <p>It remembers the theme, language and display mode it was built with and
 * on resume compares them against the current preferences; any change
 * recreates the activity in place. Also carries small shared helpers
 * (dp conversion, attribute colours, layout direction).
 */
public abstract class BaseActivity extends Activity {

    /** Remembered so a preference change triggers exactly one recreate. */
    private String appliedTheme;
    private String appliedLanguage;
    private String appliedDisplay;
    private boolean appliedDark;
    private boolean tv;

    @Override
    protected void attachBaseContext(Context context) {
        // applyOverrideConfiguration has to run here, before anything reads resources, or the
        // platform rejects it.
        super.attachBaseContext(context);
        // Apply the TV configuration override, if the device needs one.
        Configuration override = Device.tvConfiguration(context);
        if (override != null) {
            applyOverrideConfiguration(override);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        appliedTheme = Prefs.theme();
        appliedLanguage = Prefs.language();
        appliedDisplay = Prefs.displayMode();
        appliedDark = isDark();
        tv = Device.isTv(this);
        // The theme must be set before super.onCreate so the window and every inflated view pick
        // it up; the preferences read above are the baseline that refreshLook compares against.
        setTheme(appliedDark ? R.style.Theme_Arya_Dark : R.style.Theme_Arya_Light);
        super.onCreate(savedInstanceState);
        if (tv) {
            // Full screen on TV.
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshLook();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The system night mode flipped while following it: rebuild.
        if (isDark() != appliedDark) recreate();
    }

    /** Rebuilds the activity if any visual preference changed since last draw. */
    protected void refreshLook() {
        boolean dark = isDark();
        // The applied* fields are only reset by onCreate, so after recreate() the new instance
        // records the fresh values and a second resume does not loop.
        if (!Prefs.theme().equals(appliedTheme)
                || dark != appliedDark
                || !Prefs.language().equals(appliedLanguage)
                || !Prefs.displayMode().equals(appliedDisplay)) {
            recreate();
        }
    }

    /** True on a TV device. */
    protected boolean isTv() { return tv; }

    /**
     * Mirrors the whole tree for right-to-left languages so text and reading
     * order follow the language.
     */
    protected void applyDirection(View root) {
        root.setLayoutDirection(Strings.rtl()
                ? View.LAYOUT_DIRECTION_RTL
                : View.LAYOUT_DIRECTION_LTR);
    }

    /**
     * Any theme value other than "dark" or "light" means follow the system night mode.
     */
    protected boolean isDark() {
        String choice = Prefs.theme();
        if ("dark".equals(choice)) return true;
        if ("light".equals(choice)) return false;
        // Follow the system night mode.
        return (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Resolves a theme attribute to a colour without hard-coding either palette. */
    protected int color(int attr) {
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    protected int dp(float value) {
        // Rounds to the nearest pixel, e.g. 16dp at density 2.625 gives 42px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                value, getResources().getDisplayMetrics()));
    }
}
