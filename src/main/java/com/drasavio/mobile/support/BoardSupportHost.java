package com.drasavio.mobile.support;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;

import com.drasavio.mobile.DrasaVioApp;
import com.drasavio.mobile.core.Async;
import com.drasavio.mobile.core.Prefs;
import com.drasavio.mobile.net.ApiException;
import com.drasavio.mobile.net.HubConnection;
import com.drasavio.mobile.net.PhoneApi;
import com.drasavio.mobile.net.Presence;
import com.drasavio.mobile.ui.AskActivity;

/**
 * Hosts a support session on this box. Once attached it listens on the device link: a
 * {@code SessionStarted} for this device, while support is on, joins {@code /hubs/sessions},
 * streams the projection service's frames to the desk and hands the session's remote input to the
 * accessibility service. {@code SessionEnded}, {@link #endSession()} and a server switch stop it.
 */
public final class BoardSupportHost implements Presence.Listener {

    private volatile PhoneApi api;
    private volatile HubConnection link;
    private volatile String sessionId;

    /** Points the host at a (new) server; a session on the old one ends. */
    public void attach(Presence presence, PhoneApi api) {
        endSession();
        this.api = api;
        presence.addListener(this);
    }

    /** Asks for screen-capture consent and starts the projection service with the answer. */
    public static void requestCapture() {
        Context context = DrasaVioApp.context();
        MediaProjectionManager projections =
                (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Async.io(() -> {
            try {
                Instrumentation.ActivityResult consent = AskActivity.result(projections.createScreenCaptureIntent());
                if (consent != null && consent.getResultCode() == Activity.RESULT_OK) {
                    SupportProjectionService.start(context, consent.getResultData());
                }
            } catch (InterruptedException ignored) {
            }
        });
    }

    @Override
    public void onSessionStarted(String id, String grant, String token) {
        // Off the link's thread: the checks below call the server.
        Async.io(() -> host(id, token));
    }

    private synchronized void host(String id, String token) {
        PhoneApi client = api;
        if (client == null || !Prefs.supportEnabled()) return;
        try {
            PhoneApi.SessionState state = client.inspect(token);
            if (!state.active || !Prefs.deviceId().equals(state.targetDeviceId)) return;
            endSession();
            HubConnection connection = new HubConnection(client.server() + "/hubs/sessions?deviceId="
                    + Uri.encode(Prefs.deviceId()));
            connection.on("SessionEnded", arguments -> endSession());
            connection.onClosed(error -> {
                if (link == connection) endSession();
            });
            connection.start();
            try {
                connection.invoke("Join", token);
            } catch (ApiException refused) {
                connection.stop();
                throw refused;
            }
            link = connection;
            sessionId = id;
            SupportProjectionService.setSink(jpeg -> connection.send("Frame", (Object) jpeg));
        } catch (ApiException ignored) {
            // Not this device's session, or the server refused it: nothing is hosted.
        }
    }

    @Override
    public void onRemoteInput(String id, String kind, double x, double y, int button, int wheelDelta,
                              int wheelDeltaX, String text) {
        if (id.equals(sessionId)) {
            SupportAccessibilityService.perform(kind, x, y, button, wheelDelta, wheelDeltaX, text);
        }
    }

    @Override
    public void onSessionEnded() {
        endSession();
    }

    /** Stops the frames and leaves the session, if one is hosted. */
    public void endSession() {
        HubConnection connection = link;
        link = null;
        sessionId = null;
        SupportProjectionService.setSink(null);
        if (connection != null) connection.stop();
    }
}
