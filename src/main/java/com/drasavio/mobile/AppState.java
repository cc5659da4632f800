package com.drasavio.mobile;

import com.drasavio.mobile.core.Async;
import com.drasavio.mobile.core.Prefs;
import com.drasavio.mobile.net.PhoneApi;
import com.drasavio.mobile.net.Presence;
import com.drasavio.mobile.support.BoardSupportHost;

/**
 * The one shared holder for the phone's connection state.
 *
 * The API is rebuilt — and support re-pointed — only when the server URL actually
 * changes.
 */
public final class AppState {

    private static final AppState INSTANCE = new AppState();

    private final Presence presence = new Presence();
    private final BoardSupportHost support = new BoardSupportHost();
    private volatile PhoneApi api;

    private AppState() {
    }

    public static AppState get() {
        return INSTANCE;
    }

    public Presence presence() {
        return presence;
    }

    public BoardSupportHost support() {
        return support;
    }

    /** The API client; re-attaches support when the configured server changes. */
    public synchronized PhoneApi api() {
        String valid = PhoneApi.validServer(Prefs.serverUrl());
        // An unusable server falls back to the default URL.
        if (valid == null) valid = Prefs.DEFAULT_SERVER_URL;
        // Rebuild when no client exists or the server to use differs from the current one;
        // synchronized so two callers never build two clients.
        if (api == null || !api.server().equals(valid)) {
            api = new PhoneApi(valid);
            support.attach(presence, api);
        }
        return api;
    }

    /** Best-effort start: register (or renew) this device and go online. */
    public void ensureOnline() {
        final PhoneApi client = api();
        Async.io(() -> {
            try {
                // Registration failures are swallowed so presence still starts.
                client.ensureDevice();
            } catch (Exception ignored) {
            }
            // A server switch meanwhile made this client stale; the switch starts the link itself.
            if (client == api) presence.start(client.server());
        });
    }

    /** Saves the new server, ends any support session and reconnects. */
    public void switchServer(String newServer) {
        // Saved first: ensureOnline calls api(), which reads the new URL and re-attaches support.
        Prefs.setServerUrl(newServer);
        support.endSession();
        ensureOnline();
    }
}
