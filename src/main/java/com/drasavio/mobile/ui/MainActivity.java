/*
 * Runs the app's single home screen: it builds the navigation buttons, lays them out as a side
 * rail or a tab strip, and shows one content pane at a time. `applyText` writes every label and
 * every state-driven visibility from `Prefs`, `Strings` and the support services. It is called
 * again after any change that affects what is shown. A connect request goes through a fixed path.
 * `connect` validates the target and calls the API; it may then hand off to the `watchPending`
 * polling loop, and it ends in `openSession`, which checks the session claims before starting
 * `SessionActivity`. The `busy` flag and `pendingId` are shared state across that path. They keep
 * a second request from starting, and they let a background poll be stopped from the UI.
 */
package com.drasavio.mobile.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import com.drasavio.mobile.AppState;
import com.drasavio.mobile.BuildConfig;
import com.drasavio.mobile.R;
import com.drasavio.mobile.core.Async;
import com.drasavio.mobile.core.Prefs;
import com.drasavio.mobile.core.Strings;
import com.drasavio.mobile.files.FileAgent;
import com.drasavio.mobile.net.ApiException;
import com.drasavio.mobile.net.PhoneApi;
import com.drasavio.mobile.net.Presence;
import com.drasavio.mobile.support.BoardSupportHost;
import com.drasavio.mobile.support.SupportAccessibilityService;
import com.drasavio.mobile.support.SupportProjectionService;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen and its navigation.  Everything lives in this one activity and the panes
 * are shown and hidden in place.  The same code draws a side rail on a wide screen and a tab
 * strip on a narrow one.
 */
public final class MainActivity extends BaseActivity implements Presence.Listener, FileAgent.Listener {

    /**
     * Request code passed with the notification permission request, so a permission result can be
     * matched to this request.
     */
    private static final int NOTIFICATION_REQUEST = 4402;

    /**
     * The three nav arrays are parallel. Index i of `NAV_KEYS`, `NAV_ICONS` and `NAV_PANES`
     * describes the same button, and `buildNav` creates `navButtons` in the same order. Adding a
     * pane therefore needs an entry in each array at the same position.
     */
    private static final String[] NAV_KEYS = {
            "nav.home", "nav.connect", "nav.devices", "nav.history", "nav.files", "nav.settings", "nav.about",
    };
    private static final String[] NAV_ICONS = {"⌂", "→", "▢", "↻", "⧉", "⚙", "ⓘ"};
    /**
     * Panes that have a nav button. `pane_support` is deliberately absent and is reached only
     * through the support buttons wired in `wire`.
     */
    private static final int[] NAV_PANES = {
            R.id.pane_home, R.id.pane_connect, R.id.pane_devices,
            R.id.pane_history, R.id.pane_files, R.id.pane_settings, R.id.pane_about,
    };
    /**
     * Every pane that `show` toggles, including the support pane that has no nav button. A pane
     * missing from here would never be hidden.
     */
    private static final int[] ALL_PANES = {
            R.id.pane_home, R.id.pane_connect, R.id.pane_devices, R.id.pane_history, R.id.pane_files,
            R.id.pane_settings, R.id.pane_support, R.id.pane_about,
    };

    private TextView notice;
    private EditText targetBox;
    private EditText connectTarget;
    private EditText passwordBox;
    private EditText connectPasswordBox;
    private EditText serverBox;
    private Button connectButton;
    private Button connectPageButton;
    private LinearLayout nav;
    private Switch startupSwitch;

    /**
     * Filled once by `buildNav`. Its index matches `NAV_PANES`, which both `show` and `applyText`
     * rely on.
     */
    private final List<Button> navButtons = new ArrayList<>();

    /**
     * True from the start of a connect until it succeeds or fails. While it is set, `connect`
     * returns at once, so taps on device buttons or the Enter key cannot start a second request.
     */
    private boolean busy;
    /**
     * Set when the server answered `PasswordRequired`. While it is true, the password boxes are
     * shown and their text is sent with the next connect.
     */
    private boolean needsPassword;
    /** True while we are building the switch from a stored value, so the listener stays quiet. */
    private boolean ignoreStartup;

    /** The connection we are waiting on.  Cleared to stop the polling loop. */
    private volatile String pendingId;

    /**
     * Survives recreation through `onSaveInstanceState` and is restored in `onCreate`. It defaults
     * to the home pane.
     */
    private int currentPane = R.id.pane_home;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        // Restores the pane that was open before recreation, for example after a rotation that
        // rebuilt the activity.
        if (state != null) {
            currentPane = state.getInt("pane", R.id.pane_home);
        }

        notice = findViewById(R.id.notice);
        targetBox = findViewById(R.id.target_box);
        connectTarget = findViewById(R.id.connect_target);
        passwordBox = findViewById(R.id.password_box);
        connectPasswordBox = findViewById(R.id.connect_password_box);
        serverBox = findViewById(R.id.server_box);
        connectButton = findViewById(R.id.connect_button);
        connectPageButton = findViewById(R.id.connect_page_button);
        startupSwitch = findViewById(R.id.startup_switch);

        // The server box starts from the stored URL. `applyServer` later replaces it with the
        // normalised form.
        serverBox.setText(Prefs.serverUrl());

        // Order matters here. `buildNav` must create `nav` and the buttons before `applyText`
        // labels them and `applyShellLayout` places them. `show` runs last so visibility and
        // selection match `currentPane`.
        buildNav();
        wire();
        applyText();
        applyShellLayout();
        show(currentPane);

        // On a TV, focus goes to the nav button of the current pane. The support pane has no
        // button, so `indexOfPane` returns -1; `Math.max` turns that into 0 and focus lands on
        // Home.
        if (isTv()) {
            int index = Math.max(indexOfPane(currentPane), 0);
            navButtons.get(index).requestFocus();
        }
        requestNotificationPermission();
    }

    /**
     * Linear search of `NAV_PANES`. It returns the button index, or -1 for a pane with no nav
     * button, such as `pane_support`.
     */
    private int indexOfPane(int paneId) {
        for (int i = 0; i < NAV_PANES.length; i++) {
            if (NAV_PANES[i] == paneId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Saves only the visible pane. Typed text and the `busy` or `needsPassword` state are not
     * written here.
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("pane", currentPane);
    }

    /**
     * Registers for presence and file events while visible and refreshes everything that may have
     * changed while the screen was away: labels, lists, the online dot and the server-side support
     * state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppState app = AppState.get();
        // These two registrations are paired with the removals in `onPause`, so the listeners are
        // attached only between resume and pause.
        app.presence().addListener(this);
        FileAgent.current().addListener(this);
        applyText();
        fillLists();
        setOnline(app.presence().isOnline());
        // Called on every resume, not only the first, so the presence connection is retried
        // whenever the user comes back.
        app.ensureOnline();
        refreshSupport();
    }

    /**
     * Removes the listeners before `super.onPause`, mirroring the order in which `onResume` added
     * them.
     */
    @Override
    protected void onPause() {
        AppState.get().presence().removeListener(this);
        FileAgent.current().removeListener(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clearing `pendingId` makes any `watchPending` loop stop at its next check, so polling
        // does not continue after the screen is gone.
        pendingId = null;
        super.onDestroy();
    }

    /**
     * Called when a configuration change reaches the activity without recreating it. Only the
     * shell is rebuilt; for example, rotation pushing the width past 760dp turns the tab strip
     * into a rail.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyShellLayout();
    }

    /**
     * Back first returns to Home from any other pane, including the support pane. Only a back
     * press on Home goes to the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (currentPane != R.id.pane_home) {
            show(R.id.pane_home);
        } else {
            super.onBackPressed();
        }
    }

    // ------------------------------------------------------------------ layout

    private void buildNav() {
        // Each button captures its own pane id in the loop, so a click always opens the pane at
        // its own index. `nav` is created here but not attached; `applyShellLayout` decides where
        // it goes.
        nav = new LinearLayout(this);
        for (int i = 0; i < NAV_KEYS.length; i++) {
            final int pane = NAV_PANES[i];
            // Uses the four-argument `Button` constructor so the outline style comes from a style
            // resource instead of a theme attribute.
            Button button = new Button(this, null, 0, R.style.Arya_Button_Outline);
            button.setOnClickListener(v -> show(pane));
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            navButtons.add(button);
            nav.addView(button);
        }
    }

    /** Side rail on a wide screen, tab strip on a narrow one.  The buttons are the same either way. */
    private void applyShellLayout() {
        // A TV always counts as wide. Otherwise the 760dp width threshold decides: at
        // `screenWidthDp` 600 the result is a tab strip, and at 800 it is a side rail.
        boolean tv = isTv();
        boolean wide = tv || getResources().getConfiguration().screenWidthDp >= 760;

        LinearLayout shell = findViewById(R.id.shell);
        FrameLayout navHost = findViewById(R.id.nav_host);
        View body = findViewById(R.id.body);
        View root = findViewById(R.id.root);
        // Only a TV gets outer padding of 24dp left and right and 12dp top and bottom; phones and
        // tablets use none.
        root.setPadding(tv ? dp(24) : 0, tv ? dp(12) : 0,
                tv ? dp(24) : 0, tv ? dp(12) : 0);

        // Caps the readable content width, at 720dp on a TV and 760dp elsewhere, with matching
        // inner padding.
        MaxWidthLinearLayout content = findViewById(R.id.body_content);
        content.setMaxWidth(dp(tv ? 720 : 760));
        int pad = dp(tv ? 28 : 20);
        content.setPadding(pad, pad, pad, pad);

        // `nav` must be detached before it is added again, because a view that still has a parent
        // cannot be added to another one. Each call wraps `nav` in a fresh scroll view.
        navHost.removeAllViews();
        if (nav.getParent() instanceof ViewGroup) {
            ((ViewGroup) nav.getParent()).removeView(nav);
        }

        int padding = dp(6);
        nav.setPadding(padding, padding, padding, padding);

        // Wide layout: the shell runs horizontally, with a vertically scrolling rail 230dp wide
        // (260dp on a TV). The body takes the remaining width through weight 1 and zero width.
        if (wide) {
            shell.setOrientation(LinearLayout.HORIZONTAL);
            nav.setOrientation(LinearLayout.VERTICAL);
            ScrollView scroll = new ScrollView(this);
            scroll.addView(nav, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            navHost.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            navHost.setLayoutParams(new LinearLayout.LayoutParams(dp(tv ? 260 : 230), MATCH_PARENT));
            body.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        } else {
            // Narrow layout: the shell stacks vertically, with a horizontally scrolling strip
            // above. The body takes the remaining height through weight 1 and zero height, and the
            // scroll bar is hidden.
            shell.setOrientation(LinearLayout.VERTICAL);
            nav.setOrientation(LinearLayout.HORIZONTAL);
            HorizontalScrollView scroll = new HorizontalScrollView(this);
            scroll.setHorizontalScrollBarEnabled(false);
            scroll.addView(nav, new ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
            navHost.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            navHost.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            body.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        }

        // Both `setMinHeight` and `setMinimumHeight` are set, since `TextView` and `View` each
        // keep their own minimum. In a rail, buttons fill the width; in a strip, each button wraps
        // its text.
        for (Button button : navButtons) {
            button.setTextSize(tv ? 17 : 16);
            button.setMinHeight(dp(tv ? 48 : 52));
            button.setMinimumHeight(dp(tv ? 48 : 52));
            LinearLayout.LayoutParams params = wide
                    ? new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                    : new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            // Outside a TV, the margin around each button is half the nav padding, so neighbouring
            // buttons are spaced one full padding apart.
            int gap = tv ? dp(2) : padding / 2;
            params.setMargins(gap, gap, gap, gap);
            button.setLayoutParams(params);
        }
    }

    /**
     * Shows one pane and hides all the others. It also marks the matching nav button as selected;
     * on the support pane no button is selected.
     */
    private void show(int paneId) {
        currentPane = paneId;
        // Uses `GONE` rather than `INVISIBLE`, so hidden panes take no space in the body.
        for (int id : ALL_PANES) {
            findViewById(id).setVisibility(id == paneId ? View.VISIBLE : View.GONE);
        }
        for (int i = 0; i < navButtons.size(); i++) {
            navButtons.get(i).setSelected(NAV_PANES[i] == paneId);
        }
        // Lists are rebuilt on every pane switch, so recent devices and history reflect anything
        // added while another pane was open.
        fillLists();
        // Resets the scroll position so a newly shown pane starts at its top instead of where the
        // previous pane was scrolled.
        findViewById(R.id.body).scrollTo(0, 0);
    }

    // -------------------------------------------------------------------- text

    private void text(int view, String key) {
        ((TextView) findViewById(view)).setText(Strings.get(key));
    }

    /**
     * Rewrites every label from `Strings` and reapplies all state-driven visibility. It can be
     * called repeatedly; `onResume` and the support handlers call it after a language or state
     * change. The layout direction is applied first, so right-to-left languages mirror the layout.
     */
    private void applyText() {
        applyDirection(findViewById(R.id.root));

        // Each nav label is its icon followed by two spaces and the translated name.
        for (int i = 0; i < navButtons.size(); i++) {
            navButtons.get(i).setText(NAV_ICONS[i] + "  " + Strings.get(NAV_KEYS[i]));
        }

        // The same formatted device id is shown on both the home pane and the support pane.
        text(R.id.brand, "brand");
        ((TextView) findViewById(R.id.id_label)).setText(Prefs.formatId(Prefs.deviceId()));
        ((TextView) findViewById(R.id.support_device_id)).setText(Prefs.formatId(Prefs.deviceId()));
        text(R.id.id_caption, "home.id");
        text(R.id.copy_button, "home.copy");
        text(R.id.remote_label, "remote");
        text(R.id.connect_button, "connect");
        text(R.id.password_label, "password");
        text(R.id.recent_title, "home.recent");
        text(R.id.recent_empty, "home.recentEmpty");

        text(R.id.connect_title, "nav.connect");
        text(R.id.connect_remote_label, "remote");
        text(R.id.connect_page_button, "connect");
        text(R.id.connect_password_label, "password");

        text(R.id.devices_title, "nav.devices");
        text(R.id.devices_lead, "devices.lead");
        text(R.id.devices_empty, "devices.empty");
        text(R.id.history_title, "nav.history");
        text(R.id.history_lead, "history.lead");
        text(R.id.history_empty, "history.empty");

        text(R.id.files_title, "nav.files");
        text(R.id.file_send_button, "files.send");
        text(R.id.file_receive_button, "files.receive");
        text(R.id.file_pause_button, "files.pause");
        text(R.id.file_resume_button, "files.resume");
        text(R.id.file_cancel_button, "files.cancel");

        text(R.id.settings_title, "nav.settings");
        text(R.id.settings_display_label, "settings.display");
        text(R.id.settings_display_lead, "settings.displayLead");
        text(R.id.display_auto, "display.auto");
        text(R.id.display_tv, "display.tv");
        text(R.id.display_phone, "display.phone");
        text(R.id.settings_language_label, "settings.language");
        text(R.id.settings_theme_label, "theme");
        text(R.id.theme_system, "theme.system");
        text(R.id.theme_light, "theme.light");
        text(R.id.theme_dark, "theme.dark");
        text(R.id.startup_switch, "settings.startup");
        text(R.id.startup_lead, "settings.startupLead");
        text(R.id.open_support_button, "support.settings");
        text(R.id.permissions_title, "settings.permissions");
        text(R.id.permissions_lead, "settings.permissionsLead");
        text(R.id.settings_screen_help, "permit.screenHelp");
        text(R.id.settings_access_help, "permit.controlHelp");
        text(R.id.settings_screen_button, "support.screen");
        text(R.id.settings_access_button, "support.accessibility");

        text(R.id.server_label, "server");
        text(R.id.apply_server_button, "apply");
        text(R.id.support_title, "support.title");
        text(R.id.support_lead, "support.lead");
        text(R.id.support_customer_label, "support.customer");
        text(R.id.support_enable_button, "support.enable");
        text(R.id.support_later_button, "support.later");
        text(R.id.support_open_button, "support.settings");
        text(R.id.support_page_title, "support.title");
        text(R.id.support_page_lead, "support.lead");
        text(R.id.support_device_caption, "support.device");
        text(R.id.support_permissions, "permit.missing");
        text(R.id.support_screen_help, "permit.screenHelp");
        text(R.id.support_access_help, "permit.controlHelp");
        text(R.id.support_page_customer_label, "support.customer");
        text(R.id.support_page_enable, "support.enable");
        text(R.id.support_screen_button, "support.screen");
        text(R.id.support_access_button, "support.accessibility");
        text(R.id.support_disable_button, "support.disable");

        text(R.id.about_title, "nav.about");
        text(R.id.about_lead, "about.lead");
        ((TextView) findViewById(R.id.about_version))
                .setText(Strings.get("about.version") + BuildConfig.VERSION_NAME);

        serverBox.setHint("https://server.example");
        // The support card on Home stays visible only while support is off and the prompt has not
        // been answered. Enabling support or choosing Later hides it.
        boolean enrolled = Prefs.supportEnabled();
        String state = Strings.get("support.settings") + ": "
                + Strings.get(enrolled ? "support.on" : "support.off");
        ((TextView) findViewById(R.id.support_state)).setText(state);
        ((TextView) findViewById(R.id.support_page_state)).setText(state);
        findViewById(R.id.support_card).setVisibility(
                Prefs.supportPromptDone() || enrolled ? View.GONE : View.VISIBLE);
        // The enrolment inputs and the Disable button are mutually exclusive. Inputs show while
        // not enrolled; Disable shows only while enrolled.
        int enrollmentVisibility = enrolled ? View.GONE : View.VISIBLE;
        findViewById(R.id.support_page_customer_label).setVisibility(enrollmentVisibility);
        findViewById(R.id.support_page_customer_box).setVisibility(enrollmentVisibility);
        findViewById(R.id.support_page_enable).setVisibility(enrollmentVisibility);
        findViewById(R.id.support_disable_button).setVisibility(
                enrolled ? View.VISIBLE : View.GONE);
        // The saved customer name is filled in only when the box is empty, so text the user is
        // typing survives a later `applyText`.
        EditText supportCustomer = findViewById(R.id.support_page_customer_box);
        if (supportCustomer.getText().length() == 0) {
            supportCustomer.setText(Prefs.customerName());
        }
        // Remote control counts as ready only when screen projection is running and the
        // accessibility service is enabled.
        boolean projection = SupportProjectionService.isRunning();
        boolean control = SupportAccessibilityService.isEnabled();
        boolean ready = projection && control;
        String permissions = Strings.get(projection ? "support.screenOn" : "support.screenOff")
                + "\n"
                + Strings.get(control ? "support.controlOn" : "support.controlOff");
        ((TextView) findViewById(R.id.permissions_state)).setText(permissions);
        // `support_permissions` was already set to `permit.missing` above. It switches to
        // `permit.ready` only when both permissions are present.
        if (ready) {
            text(R.id.support_permissions, "permit.ready");
        }

        // Re-syncs the password panels with `needsPassword`, because `applyText` can run after
        // `showPassword` changed it.
        findViewById(R.id.password_panel).setVisibility(needsPassword ? View.VISIBLE : View.GONE);
        findViewById(R.id.connect_password_panel).setVisibility(needsPassword ? View.VISIBLE : View.GONE);

        // Setting the switch from the stored value would fire its change listener. `ignoreStartup`
        // suppresses the write-back for the length of this call.
        ignoreStartup = true;
        startupSwitch.setChecked(Prefs.autoStart());
        ignoreStartup = false;

        // Marks the chosen language, theme and display mode. A stored value that matches none of
        // the options leaves every button in that group unselected.
        findViewById(R.id.language_fa).setSelected("fa".equals(Prefs.language()));
        findViewById(R.id.language_en).setSelected("en".equals(Prefs.language()));
        findViewById(R.id.theme_system).setSelected("system".equals(Prefs.theme()));
        findViewById(R.id.theme_light).setSelected("light".equals(Prefs.theme()));
        findViewById(R.id.theme_dark).setSelected("dark".equals(Prefs.theme()));
        findViewById(R.id.display_auto).setSelected("auto".equals(Prefs.displayMode()));
        findViewById(R.id.display_tv).setSelected("tv".equals(Prefs.displayMode()));
        findViewById(R.id.display_phone).setSelected("phone".equals(Prefs.displayMode()));
        // Also refreshes the file status and the online indicator, so a single `applyText` call
        // brings the whole screen up to date.
        updateFilesStatus();

        setOnline(AppState.get().presence().isOnline());
    }

    /**
     * Shows `files.ready` or `files.needSession`, depending on whether the file agent has a
     * session to work with.
     */
    private void updateFilesStatus() {
        text(R.id.files_status, FileAgent.current().isReady() ? "files.ready" : "files.needSession");
    }

    /**
     * A null or empty message hides the notice bar entirely, so `setNotice(null)` clears a
     * previous message.
     */
    private void setNotice(String message) {
        notice.setText(message == null ? "" : message);
        notice.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Creates a new oval drawable on each call, coloured from the theme's accent attribute when
     * online and its border attribute when offline.
     */
    private void setOnline(boolean online) {
        text(R.id.online_label, online ? "online" : "offline");

        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(color(online ? R.attr.aryaAccent : R.attr.aryaBorder));
        findViewById(R.id.online_dot).setBackground(dot);
    }

    // ------------------------------------------------------------------ lists

    private void fillLists() {
        // The recent-device list feeds both the Home pane and the Devices pane, so both empty
        // states depend on the same list.
        List<String> recent = Prefs.recent();
        findViewById(R.id.recent_empty).setVisibility(recent.isEmpty() ? View.VISIBLE : View.GONE);
        findViewById(R.id.devices_empty).setVisibility(recent.isEmpty() ? View.VISIBLE : View.GONE);

        // Both hosts are cleared and rebuilt from scratch on each call, so repeated calls do not
        // stack duplicate rows.
        LinearLayout recentHost = findViewById(R.id.recent_host);
        LinearLayout deviceHost = findViewById(R.id.devices_host);
        recentHost.removeAllViews();
        deviceHost.removeAllViews();
        // Each id gets two separate buttons, because one view can only have one parent.
        for (String id : recent) {
            recentHost.addView(deviceButton(id));
            deviceHost.addView(deviceButton(id));
        }

        // Each history row reads time, formatted id and status, separated by three spaces.
        List<Prefs.HistoryEntry> history = Prefs.history();
        findViewById(R.id.history_empty).setVisibility(history.isEmpty() ? View.VISIBLE : View.GONE);
        LinearLayout historyHost = findViewById(R.id.history_host);
        historyHost.removeAllViews();
        for (Prefs.HistoryEntry entry : history) {
            TextView row = new TextView(this, null, 0, R.style.Arya_Body);
            row.setText(entry.at + "   " + Prefs.formatId(entry.deviceId) + "   " + entry.status);
            row.setPadding(0, dp(8), 0, dp(8));
            historyHost.addView(row);
        }
    }

    /**
     * Builds a full-width button for one stored device id. Tapping it copies the id into both
     * target boxes, switches to the Connect pane, and starts a connect at once.
     */
    private Button deviceButton(final String id) {
        Button button = new Button(this, null, 0, R.style.Arya_Button_Outline);
        button.setText(Prefs.formatId(id));
        // Forces left-to-right text so the digits keep their order when the layout is
        // right-to-left.
        button.setTextDirection(View.TEXT_DIRECTION_LTR);
        button.setMinHeight(dp(isTv() ? 56 : 52));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(8);
        button.setLayoutParams(params);
        button.setOnClickListener(v -> {
            targetBox.setText(id);
            connectTarget.setText(id);
            show(R.id.pane_connect);
            // The password comes from the Connect page box, because the tap has just switched to
            // that pane.
            connect(id, needsPassword ? connectPasswordBox.getText().toString() : null);
        });
        return button;
    }

    // --------------------------------------------------------------- behaviour

    private void wire() {
        // Home's Connect button sends the Home target and, only when needed, the Home password
        // box.
        connectButton.setOnClickListener(v -> connect(
                targetBox.getText().toString(),
                needsPassword ? passwordBox.getText().toString() : null));

        // The Connect page also copies its target into the Home box, so both boxes show the last
        // id that was tried.
        connectPageButton.setOnClickListener(v -> {
            targetBox.setText(connectTarget.getText());
            connect(connectTarget.getText().toString(),
                    needsPassword ? connectPasswordBox.getText().toString() : null);
        });

        // Accepts the IME Go action, or a hardware Enter on key-up. Key-down events and other keys
        // return false, so one Enter press clicks once. The click goes to the button on the same
        // pane as the box that fired.
        EditText.OnEditorActionListener enter = (view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_GO
                    && (event == null
                    || event.getKeyCode() != KeyEvent.KEYCODE_ENTER
                    || event.getAction() != KeyEvent.ACTION_UP)) {
                return false;
            }
            (view == connectTarget ? connectPageButton : connectButton).performClick();
            return true;
        };
        targetBox.setOnEditorActionListener(enter);
        connectTarget.setOnEditorActionListener(enter);

        // Copies the raw device id to the clipboard, without the formatting used on screen. The
        // confirmation notice appears even when the clipboard service was unavailable.
        findViewById(R.id.copy_button).setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText("DrasaVio", Prefs.deviceId()));
            }
            setNotice(Strings.get("home.copied"));
        });

        // Both enable buttons call the same `enableSupport`; each passes the customer box from its
        // own card.
        findViewById(R.id.support_enable_button).setOnClickListener(v ->
            enableSupport(((EditText) findViewById(R.id.support_customer_box)).getText().toString()));
        findViewById(R.id.support_page_enable).setOnClickListener(v ->
            enableSupport(((EditText) findViewById(R.id.support_page_customer_box)).getText().toString()));
        // Later only records that the prompt was answered. `applyText` then hides the Home support
        // card.
        findViewById(R.id.support_later_button).setOnClickListener(v -> {
            Prefs.setSupportPromptDone(true);
            applyText();
        });
        // Two entry points lead to the support pane, one on Home and one in Settings, since the
        // pane has no nav button.
        findViewById(R.id.support_open_button).setOnClickListener(v -> show(R.id.pane_support));
        findViewById(R.id.open_support_button).setOnClickListener(v -> show(R.id.pane_support));
        findViewById(R.id.support_disable_button).setOnClickListener(v -> disableSupport());
        findViewById(R.id.support_screen_button).setOnClickListener(v -> askScreen());
        findViewById(R.id.settings_screen_button).setOnClickListener(v -> askScreen());
        findViewById(R.id.support_access_button).setOnClickListener(v -> askControl());
        findViewById(R.id.settings_access_button).setOnClickListener(v -> askControl());

        // Send and Receive first check `requireFiles`. Send is started through `Async.io`, while
        // Pause, Resume and Cancel call the file agent directly without the check.
        findViewById(R.id.file_send_button).setOnClickListener(v -> {
            if (requireFiles()) {
                Async.io(() -> FileAgent.current().sendPicked());
            }
        });
        findViewById(R.id.file_receive_button).setOnClickListener(v -> {
            if (requireFiles()) {
                FileAgent.current().requestIncoming();
            }
        });
        findViewById(R.id.file_pause_button).setOnClickListener(v -> FileAgent.current().pause());
        findViewById(R.id.file_resume_button).setOnClickListener(v -> FileAgent.current().resume());
        findViewById(R.id.file_cancel_button).setOnClickListener(v -> FileAgent.current().cancel());

        // Each choice is stored and the look is refreshed through `refreshLook`.
        findViewById(R.id.language_fa).setOnClickListener(v -> setLanguage("fa"));
        findViewById(R.id.language_en).setOnClickListener(v -> setLanguage("en"));
        findViewById(R.id.theme_system).setOnClickListener(v -> setThemeChoice("system"));
        findViewById(R.id.theme_light).setOnClickListener(v -> setThemeChoice("light"));
        findViewById(R.id.theme_dark).setOnClickListener(v -> setThemeChoice("dark"));
        findViewById(R.id.display_auto).setOnClickListener(v -> setDisplayMode("auto"));
        findViewById(R.id.display_tv).setOnClickListener(v -> setDisplayMode("tv"));
        findViewById(R.id.display_phone).setOnClickListener(v -> setDisplayMode("phone"));

        // Writes the new value only for user changes. Changes made by `applyText` are skipped
        // through `ignoreStartup`.
        startupSwitch.setOnCheckedChangeListener((button, checked) -> {
            if (!ignoreStartup) {
                Prefs.setAutoStart(checked);
            }
        });

        findViewById(R.id.apply_server_button).setOnClickListener(v -> applyServer());
    }

    /**
     * Returns true when the file agent is ready. Otherwise it shows the `files.needSession` notice
     * and returns false.
     */
    private boolean requireFiles() {
        if (FileAgent.current().isReady()) {
            return true;
        }
        setNotice(Strings.get("files.needSession"));
        return false;
    }

    private void setLanguage(String language) {
        Prefs.setLanguage(language);
        refreshLook();
    }

    private void setThemeChoice(String theme) {
        Prefs.setTheme(theme);
        refreshLook();
    }

    private void setDisplayMode(String mode) {
        Prefs.setDisplayMode(mode);
        refreshLook();
    }

    /**
     * `PhoneApi.validServer` returns null for input it rejects, which shows an error and leaves
     * the server unchanged.
     */
    private void applyServer() {
        String url = PhoneApi.validServer(serverBox.getText().toString());
        if (url == null) {
            setNotice(Strings.error("invalidServer"));
            return;
        }
        // On success, the normalised URL replaces what was typed, and the app switches to it.
        serverBox.setText(url);
        AppState.get().switchServer(url);
        setNotice(Strings.get("server") + ": " + url);
    }

    /**
     * Both permission requests go through `explain`, so the system screen opens only after the
     * user confirms.
     */
    private void askScreen() {
        explain("support.screen", "permit.screenDialog", BoardSupportHost::requestCapture);
    }

    private void askControl() {
        explain("support.accessibility", "permit.controlDialog", this::openAccessibility);
    }

    /**
     * Shows a two-button dialog; only the positive button runs `after`. Later just dismisses it.
     */
    private void explain(String titleKey, String messageKey, Runnable after) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(Strings.get(titleKey))
                .setMessage(Strings.get(messageKey))
                .setPositiveButton(Strings.get("permit.continue"), (d, w) -> after.run())
                .setNegativeButton(Strings.get("permit.later"), null)
                .create();
        // Focus is moved to Continue once the dialog is shown, so a remote or keyboard can confirm
        // right away.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus());
        dialog.show();
    }

    /**
     * Tries the accessibility settings screen first. If starting it throws, it falls back to the
     * general settings screen. A second failure is swallowed, so the tap does nothing.
     */
    private void openAccessibility() {
        try {
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        } catch (RuntimeException e) {
            try {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Notifications are a runtime permission only from API level 33 (`TIRAMISU`). Older versions
     * skip the request, and so does a permission that is already granted.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_REQUEST);
        }
    }

    // ----------------------------------------------------------------- connect

    private void setBusy(boolean value) {
        // Disables both Connect buttons along with setting the flag, so the state on screen
        // matches what `connect` will accept.
        busy = value;
        connectButton.setEnabled(!value);
        connectPageButton.setEnabled(!value);
    }

    /**
     * Hiding the panels also clears both password boxes, so an old password is not sent with a
     * later connect.
     */
    private void showPassword(boolean needed) {
        needsPassword = needed;
        findViewById(R.id.password_panel).setVisibility(needed ? View.VISIBLE : View.GONE);
        findViewById(R.id.connect_password_panel).setVisibility(needed ? View.VISIBLE : View.GONE);
        if (!needed) {
            passwordBox.setText("");
            connectPasswordBox.setText("");
        }
    }

    private void connect(String target, String password) {
        // A second call while one is in flight is dropped silently, without any notice.
        if (busy) {
            return;
        }
        // Strips the target to digits first, so a formatted id is accepted. An id that fails
        // `Prefs.isAddress` is reported as `deviceNotFound`.
        String id = Prefs.digitsOnly(target);
        if (!Prefs.isAddress(id)) {
            setNotice(Strings.error("deviceNotFound"));
            return;
        }
        // Connecting to this device's own id is refused before any network call.
        if (id.equals(Prefs.deviceId())) {
            setNotice(Strings.error("self"));
            return;
        }

        // `busy` is set before the request and cleared in every branch except Pending and
        // Connected. Those two hand off to `watchPending` and `openSession`, which clear it
        // themselves.
        setBusy(true);
        setNotice(null);
        PhoneApi api = AppState.get().api();
        // The device is ensured before each connect. The password is sent only while
        // `needsPassword` is set, so the first attempt goes without one.
        Async.run(() -> {
            api.ensureDevice();
            return api.connect(id, needsPassword ? password : null);
        }, connection -> {
            String outcome;
            // `PasswordRequired` opens the password panels and clears `busy`. The retry then
            // includes the typed password, because `needsPassword` is now true.
            if ("PasswordRequired".equals(connection.status)) {
                showPassword(true);
                outcome = Strings.error("passwordRequired");
                setNotice(outcome);
                setBusy(false);
            } else if ("Pending".equals(connection.status) && connection.requestId != null) {
                // Pending needs a request id to poll. Without one, the response falls through to
                // the error branch.
                outcome = Strings.get("pending");
                setNotice(outcome);
                Prefs.remember(id);
                watchPending(api, connection.requestId);
            } else if ("Connected".equals(connection.status) && connection.sessionToken != null) {
                // Connected needs a session token. The id is remembered, and the notice is left to
                // `openSession`, which checks the claims first.
                outcome = Strings.get("connected");
                Prefs.remember(id);
                openSession(api, connection.sessionToken);
            } else {
                // Any other status shows the translated error for the server's error code.
                outcome = Strings.error(connection.errorCode);
                setNotice(outcome);
                setBusy(false);
            }
            // Every response, including errors, is added to history with the text shown to the
            // user, and the lists are refreshed to show it.
            Prefs.addHistory(id, outcome);
            fillLists();
        }, e -> {
            // A failed call is recorded the same way, with the translated error code taken from
            // the exception.
            String message = Strings.error(ApiException.codeOf(e));
            setNotice(message);
            Prefs.addHistory(id, message);
            fillLists();
            setBusy(false);
        });
    }

    /**
     * Polls the request every 2 seconds while `pendingId` still equals this request id. Starting
     * another watch, a terminal status, an error or `onDestroy` changes `pendingId` and ends the
     * loop.
     */
    private void watchPending(PhoneApi api, String requestId) {
        // Overwriting `pendingId` also stops any older loop at its next check, because its id no
        // longer matches.
        pendingId = requestId;
        Async.io(() -> {
            try {
                // `pendingId` is written by the UI and read by this background loop; the field's
                // `volatile` makes a clear visible here.
                while (requestId.equals(pendingId)) {
                    Thread.sleep(2000);
                    // Checked again after the sleep, so a cancel that arrives during the wait does
                    // not send one more request.
                    if (!requestId.equals(pendingId)) {
                        return;
                    }
                    PhoneApi.Connection current = api.getRequest(requestId);
                    // A connected answer stops polling and opens the session. View work is passed
                    // through `Async.main`.
                    if ("Connected".equals(current.status) && current.sessionToken != null) {
                        pendingId = null;
                        Async.main(() -> openSession(api, current.sessionToken));
                        return;
                    }
                    // Any status other than Pending ends the wait. For example, Connected with no
                    // token lands here, and a missing error code is shown as `requestRejected`.
                    if (!"Pending".equals(current.status)) {
                        pendingId = null;
                        // A missing error code falls back to the `requestRejected` key.
                        String key = current.errorCode == null ? "requestRejected" : current.errorCode;
                        Async.main(() -> {
                            setNotice(Strings.error(key));
                            setBusy(false);
                        });
                        return;
                    }
                }
            } catch (ApiException e) {
                // An API error ends polling and releases `busy`. An `InterruptedException` ends
                // the loop silently and leaves `busy` as it was.
                pendingId = null;
                Async.main(() -> {
                    setNotice(Strings.error(e.errorCode()));
                    setBusy(false);
                });
            } catch (InterruptedException ignored) {
            }
        });
    }

    /** Reads the claims, then hands the session to {@link SessionActivity}. */
    private void openSession(PhoneApi api, String token) {
        // Keeps the Connect buttons disabled while the claims are read, even when called from the
        // polling loop.
        setBusy(true);
        Async.run(() -> api.inspect(token), state -> {
            setBusy(false);
            // The session is opened only if all four checks pass: it is active, it was issued for
            // this device's id, it has not expired (`expiresAt` must be strictly later than now,
            // so equal to now fails), and the grant is `Accepted` or `Unattended`.
            if (!state.active || !Prefs.deviceId().equals(state.sourceDeviceId)
                    || state.expiresAt <= System.currentTimeMillis()
                    || (!"Accepted".equals(state.grant) && !"Unattended".equals(state.grant))) {
                setNotice(Strings.error("notAllowed"));
                return;
            }
            // Clears the password state before leaving, so a return to this screen starts without
            // a stale password.
            showPassword(false);
            setNotice(Strings.get("connected"));
            // Only the server address and the session token are passed to the session screen.
            startActivity(new Intent(this, SessionActivity.class)
                    .putExtra(SessionActivity.EXTRA_SERVER, api.server())
                    .putExtra(SessionActivity.EXTRA_TOKEN, token));
        }, e -> {
            setBusy(false);
            setNotice(Strings.error(ApiException.codeOf(e)));
        });
    }

    /**
     * The customer name is trimmed and must have at least 2 characters. For example, " A " trims
     * to "A" and is rejected before any call.
     */
    private void enableSupport(String customerName) {
        String customer = customerName == null ? "" : customerName.trim();
        // A null name becomes an empty string and fails this same length check.
        if (customer.length() < 2) {
            setNotice(Strings.error("customerName"));
            return;
        }
        PhoneApi api = AppState.get().api();
        Async.run(() -> {
            api.ensureDevice();
            return api.setSupport(customer, true);
        }, enrollment -> {
            // An empty name in the server's answer keeps the typed name, so a stored name is never
            // replaced by an empty one here.
            Prefs.setCustomerName(enrollment.customerName.isEmpty()
                    ? customer : enrollment.customerName);
            Prefs.setSupportEnabled(enrollment.supportEnabled);
            Prefs.setSupportPromptDone(true);
            applyText();
            AppState.get().ensureOnline();
            // After a successful enable, at most one permission dialog opens. Screen capture is
            // asked first; control is asked only when capture is already running.
            if (enrollment.supportEnabled) {
                if (!SupportProjectionService.isRunning()) {
                    askScreen();
                } else if (!SupportAccessibilityService.isEnabled()) {
                    askControl();
                }
            }
            setNotice(Strings.get(enrollment.supportEnabled
                    ? "support.on" : "support.off"));
        }, e -> setNotice(Strings.error(ApiException.codeOf(e))));
    }

    /**
     * Turns support off on the server. Only on success does it end the current support session,
     * stop projection and update the screen. On failure only the error is shown and the local
     * state is untouched.
     */
    private void disableSupport() {
        PhoneApi api = AppState.get().api();
        // Sends the stored customer name along with the disabled flag.
        Async.run(() -> api.setSupport(Prefs.customerName(), false), enrollment -> {
            Prefs.setSupportEnabled(false);
            AppState.get().support().endSession();
            SupportProjectionService.stop(this);
            applyText();
            setNotice(Strings.get("support.off"));
        }, e -> setNotice(Strings.error(ApiException.codeOf(e))));
    }

    /**
     * Reads the support state from the server on each resume and lets it overwrite the local
     * enabled flag.
     */
    private void refreshSupport() {
        Async.run(AppState.get().api()::getSupport, enrollment -> {
            Prefs.setSupportEnabled(enrollment.supportEnabled);
            // A blank name from the server does not replace the stored one.
            if (!enrollment.customerName.trim().isEmpty()) {
                Prefs.setCustomerName(enrollment.customerName);
            }
            // Only an enabled state marks the prompt done. A disabled answer leaves the Home
            // prompt as the user last left it.
            if (enrollment.supportEnabled) {
                Prefs.setSupportPromptDone(true);
            }
            applyText();
        }, ignored -> {
            // On failure the last stored state stays visible.
        });
    }

    // ----------------------------------------------------------------- presence

    @Override
    public void onOnline(boolean online) {
        // The dot and label are updated through `Async.main`, the same path the polling loop uses
        // to reach views.
        Async.main(() -> setOnline(online));
    }

    @Override
    public void onProgress(String line) {
        // Refreshes the ready or needs-session text, then shows the latest progress line. A null
        // line clears the progress text.
        updateFilesStatus();
        ((TextView) findViewById(R.id.files_progress)).setText(line == null ? "" : line);
    }
}
