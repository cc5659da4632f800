package com.drasavio.mobile.session;

import com.drasavio.mobile.net.ApiException;

/** The viewer's side of a live session. */
public final class ViewerSession {

    public interface Listener {
        void onFrame(byte[] jpeg);

        void onEnded();

        void onControlAllowed(boolean allowed);
    }

    private final Listener listener;

    public ViewerSession(Listener listener) {
        this.listener = listener;
    }

    public void start(String server, String token) throws ApiException {
        throw new ApiException("connectionFailed");
    }

    public void send(String kind, double x, double y, int button, int wheelDelta, int virtualKey,
                     String text) {
    }

    public void close(boolean notifyDesktop) {
    }
}
