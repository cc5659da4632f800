package com.drasavio.mobile.ui;

import static com.drasavio.mobile.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasavio.mobile.AppState;
import com.drasavio.mobile.R;
import com.drasavio.mobile.StandIn;
import com.drasavio.mobile.core.Prefs;
import com.drasavio.mobile.core.Strings;
import com.drasavio.mobile.net.ApiException;
import com.drasavio.mobile.net.PhoneApi;
import com.drasavio.stubs.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Presence, connecting by id and the server address, through MainActivity and the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    private StandInServer server;
    private MainActivity activity;

    @Before
    public void openAgainstTheStandIn() throws Exception {
        // Also restores the server setting, in case an earlier test moved it.
        server = StandIn.server();
        Prefs.setLanguage("en");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void connect(String target, String password) {
        ((EditText) activity.findViewById(R.id.target_box)).setText(target);
        // A null password leaves the box as it is, so a connect without one sends whatever the box
        // holds.
        if (password != null) ((EditText) activity.findViewById(R.id.password_box)).setText(password);
        activity.findViewById(R.id.connect_button).performClick();
    }

    private static Intent awaitSession() {
        return StandIn.started(SessionActivity.class);
    }

    @Test
    public void goesOnlineAndRegisters() {
        until("Online", () -> "Online".equals(text(R.id.online_label)));
        assertTrue(server.isRegistered(Prefs.deviceId()));
    }

    @Test
    public void passwordPanelThenSessionAndTheListsItLeaves() {
        // The first attempt without a password is answered with the password panel and the
        // passwordRequired error.
        connect(server.desktopId, null);
        until("the password panel", () -> activity.findViewById(R.id.password_panel).getVisibility() == View.VISIBLE);
        assertEquals(Strings.error("passwordRequired"), text(R.id.notice));

        connect(server.desktopId, server.desktopPassword);
        Intent session = awaitSession();
        assertEquals(server.url(), session.getStringExtra(SessionActivity.EXTRA_SERVER));
        // The session gets a token of more than 16 characters and the server's address.
        assertTrue(session.getStringExtra(SessionActivity.EXTRA_TOKEN).length() > 16);
        assertEquals(View.GONE, activity.findViewById(R.id.password_panel).getVisibility());

        // Both lists put the newest first: the connected entry at 0 and the earlier
        // passwordRequired one at 1.
        assertEquals(server.desktopId, Prefs.recent().get(0));
        assertEquals(Strings.get("connected"), Prefs.history().get(0).status);
        assertEquals(Strings.error("passwordRequired"), Prefs.history().get(1).status);
        LinearLayout devices = activity.findViewById(R.id.devices_host);
        // The devices list shows the id in its formatted form.
        assertEquals(Prefs.formatId(server.desktopId), ((TextView) devices.getChildAt(0)).getText().toString());
        assertTrue(((LinearLayout) activity.findViewById(R.id.history_host)).getChildCount() >= 2);
    }

    @Test
    public void aPendingRequestOpensOnceAccepted() {
        connect(server.pendingDesktopId, null);
        until("the pending notice", () -> Strings.get("pending").equals(text(R.id.notice)));
        // The button stays disabled while the request is pending and is enabled again once the
        // session opens.
        assertFalse(activity.findViewById(R.id.connect_button).isEnabled());
        assertTrue(awaitSession().hasExtra(SessionActivity.EXTRA_TOKEN));
        assertTrue(activity.findViewById(R.id.connect_button).isEnabled());
    }

    @Test
    public void aWrongPasswordIsRefused() {
        connect(server.desktopId, null);
        until("the password panel", () -> activity.findViewById(R.id.password_panel).getVisibility() == View.VISIBLE);
        connect(server.desktopId, "wrong");
        until("the refusal", () -> Strings.error("invalidPassword").equals(text(R.id.notice)));
        assertEquals(Strings.error("invalidPassword"), Prefs.history().get(0).status);
    }

    @Test
    public void badIdsAndTheOwnIdMakeNoRequest() {
        int before = Prefs.history().size();
        // A short id and the device's own id are both refused in the app, so history does not
        // grow.
        connect("12345", null);
        assertEquals(Strings.error("deviceNotFound"), text(R.id.notice));
        connect(Prefs.formatId(Prefs.deviceId()), null);
        assertEquals(Strings.error("self"), text(R.id.notice));
        assertEquals(before, Prefs.history().size());
    }

    @Test
    public void applyChecksTheAddressAndMovesTheLink() throws Exception {
        EditText box = activity.findViewById(R.id.server_box);
        box.setText("not a server");
        activity.findViewById(R.id.apply_server_button).performClick();
        assertEquals(Strings.error("invalidServer"), text(R.id.notice));

        try (StandInServer other = new StandInServer().start(0)) {
            // The trailing slash is dropped, so the stored address equals other.url().
            box.setText(other.url() + "/");
            activity.findViewById(R.id.apply_server_button).performClick();
            assertEquals(other.url(), Prefs.serverUrl());
            until("the link on the new server", () -> other.url().equals(AppState.get().presence().server())
                    && AppState.get().presence().isOnline());
        }
        // The other server is closed by now, so this points the setting back at the shared one.
        StandIn.server();
    }

    @Test
    public void anUnusableServerFailsAsAnErrorAndKeepsOneClient() throws Exception {
        try {
            // An address that cannot be used fails as an ApiException with connectionFailed, not
            // as another exception.
            new PhoneApi("not a server").ensureDevice();
            fail("no error");
        } catch (ApiException expected) {
            assertEquals("connectionFailed", expected.errorCode());
        }
        // An unusable stored address falls back to DEFAULT_SERVER_URL, and the same client object
        // is returned on the next call.
        Prefs.setServerUrl("not a server");
        PhoneApi client = AppState.get().api();
        assertEquals(Prefs.DEFAULT_SERVER_URL, client.server());
        assertSame(client, AppState.get().api());
        StandIn.server();
    }
}
