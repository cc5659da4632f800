/*
 * Checks MainActivity through an ActivityController kept in a field; helpers read the activity
 * through the controller on every call, because theme and display choices make the screen recreate
 * itself. Before each test a StandInServer is started and language, theme and display mode are
 * reset in Prefs, so a choice stored by an earlier test does not change what is shown. click()
 * idles the main looper, so posted work such as a recreation has run before the next assertion.
 */
package com.drasavio.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.drasavio.mobile.R;
import com.drasavio.mobile.StandIn;
import com.drasavio.mobile.core.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The home screen as the app starts it: identity, navigation, settings and About. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Must stay in the order of the nav buttons: navButton(i) is expected to show PANES[i], and
     * index 6 is About.
     */
    private static final int[] PANES = {
            R.id.pane_home, R.id.pane_connect, R.id.pane_devices, R.id.pane_history,
            R.id.pane_files, R.id.pane_settings, R.id.pane_about,
    };

    private ActivityController<MainActivity> controller;

    @Before
    public void openInEnglish() throws Exception {
        StandIn.server();
        Prefs.setLanguage("en");
        Prefs.setTheme("system");
        Prefs.setDisplayMode("phone");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private MainActivity activity() {
        return controller.get();
    }

    private String text(int id) {
        return ((TextView) activity().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The nav buttons, built in code in the order of the panes. */
    static View navButton(MainActivity activity, int index) {
        // Walks from nav_host to its first child (the scroll), then to that child's first child,
        // whose children are the buttons.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.nav_host)).getChildAt(0);
        return ((ViewGroup) scroll.getChildAt(0)).getChildAt(index);
    }

    @Test
    public void showsTheFormattedIdAndCopiesTheRawOne() {
        String id = Prefs.deviceId();
        assertTrue(Prefs.isAddress(id));
        // The label splits the raw id after the third and sixth characters, so 123456789 would
        // read "123 456 789", while the clipboard gets the id without spaces.
        assertEquals(id.substring(0, 3) + " " + id.substring(3, 6) + " " + id.substring(6), text(R.id.id_label));

        click(R.id.copy_button);
        ClipboardManager clipboard = (ClipboardManager) activity().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Device ID copied.", text(R.id.notice));
    }

    @Test
    public void eachNavButtonShowsOnePaneAndBackReturnsHome() {
        // For each button exactly one pane is visible and that button is selected. The loop ends
        // on About, so back is checked from a pane other than home.
        for (int i = 0; i < PANES.length; i++) {
            navButton(activity(), i).performClick();
            for (int pane : PANES) {
                assertEquals(pane == PANES[i], activity().findViewById(pane).getVisibility() == View.VISIBLE);
            }
            assertTrue(navButton(activity(), i).isSelected());
        }
        activity().onBackPressed();
        assertEquals(View.VISIBLE, activity().findViewById(R.id.pane_home).getVisibility());
        assertEquals(View.GONE, activity().findViewById(R.id.pane_about).getVisibility());
    }

    @Test
    public void languageFlipsTextsAndDirection() {
        assertEquals("Copy", text(R.id.copy_button));
        assertEquals(View.LAYOUT_DIRECTION_LTR, activity().findViewById(R.id.root).getLayoutDirection());

        click(R.id.language_fa);
        assertEquals("fa", Prefs.language());
        // Switching to Persian must translate the copy button and turn the root right-to-left;
        // switching back below restores both.
        assertEquals("کپی", text(R.id.copy_button));
        assertEquals(View.LAYOUT_DIRECTION_RTL, activity().findViewById(R.id.root).getLayoutDirection());
        assertTrue(activity().findViewById(R.id.language_fa).isSelected());

        click(R.id.language_en);
        assertEquals("Copy", text(R.id.copy_button));
        assertEquals(View.LAYOUT_DIRECTION_LTR, activity().findViewById(R.id.root).getLayoutDirection());
    }

    @Test
    public void themeAndDisplayChoicesAreStoredAndRecreateTheScreen() {
        MainActivity first = activity();
        click(R.id.theme_dark);
        assertEquals("dark", Prefs.theme());
        // A different instance shows the choice recreated the activity, and the new one must show
        // that choice as selected.
        assertNotSame(first, activity());
        assertTrue(activity().findViewById(R.id.theme_dark).isSelected());

        MainActivity second = activity();
        click(R.id.display_tv);
        assertEquals("tv", Prefs.displayMode());
        assertNotSame(second, activity());
        assertTrue(activity().findViewById(R.id.display_tv).isSelected());
    }

    @Test
    public void startAutomaticallyIsStored() {
        // Stored as true first, so reading false after unchecking shows the switch writes to Prefs
        // rather than leaving the stored value alone.
        Prefs.setAutoStart(true);
        Switch startup = activity().findViewById(R.id.startup_switch);
        startup.setChecked(false);
        assertFalse(Prefs.autoStart());
        startup.setChecked(true);
        assertTrue(Prefs.autoStart());
    }

    @Test
    public void aboutShowsTheVersion() {
        navButton(activity(), 6).performClick();
        // The version text is pinned here, so this must change whenever the shown version does.
        assertEquals("Version 1.1.3", text(R.id.about_version));
    }
}
