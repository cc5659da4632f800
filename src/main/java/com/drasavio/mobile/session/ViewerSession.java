package com.drasavio.mobile.session;

import android.net.Uri;

import com.drasavio.mobile.core.Prefs;
import com.drasavio.mobile.net.ApiException;
import com.drasavio.mobile.net.HubConnection;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The viewer's side of a live session on {@code /hubs/sessions}: frames and control state in,
 * input out.
 */
public final class ViewerSession {

    public interface Listener {
        void onFrame(byte[] jpeg);

        void onEnded();

        void onControlAllowed(boolean allowed);
    }

    private final Listener listener;

    private final AtomicBoolean closed = new AtomicBoolean();

    private volatile HubConnection hub;

    public ViewerSession(Listener listener) {
        this.listener = listener;
    }

    /** Opens the link and joins the session; a refusal fails with the hub's code. */
    public void start(String server, String token) throws ApiException {
        HubConnection connection = new HubConnection(server + "/hubs/sessions?deviceId="
                + Uri.encode(Prefs.deviceId()));
        connection.on("Frame", arguments -> listener.onFrame(HubConnection.bytes(arguments, 0)));
        connection.on("ControlAllowed", arguments -> listener.onControlAllowed(arguments.optBoolean(0, false)));
        connection.on("SessionEnded", arguments -> ended());
        connection.onClosed(error -> ended());
        connection.start();
        hub = connection;
        try {
            connection.invoke("Join", token);
        } catch (ApiException refused) {
            closed.set(true);
            connection.stop();
            throw refused;
        }
        // Closed while joining: the link is not kept.
        if (closed.get()) connection.stop();
    }

    public void send(String kind, double x, double y, int button, int wheelDelta, int virtualKey,
                     String text) {
        HubConnection connection = hub;
        if (connection != null) connection.send("Input", kind, x, y, button, wheelDelta, virtualKey, text);
    }

    /** Stops the link, first telling the desktop when asked to; a second close does nothing. */
    public void close(boolean notifyDesktop) {
        if (!closed.compareAndSet(false, true)) return;
        HubConnection connection = hub;
        if (connection == null) return;
        if (notifyDesktop) {
            try {
                connection.invoke("EndSession");
            } catch (ApiException ignored) {
            }
        }
        connection.stop();
    }

    /** The desktop ended the session or the link dropped. */
    private void ended() {
        if (!closed.compareAndSet(false, true)) return;
        HubConnection connection = hub;
        if (connection != null) connection.stop();
        listener.onEnded();
    }
}
