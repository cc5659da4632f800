package com.drasavio.mobile.net;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * One {@link OkHttpClient} shared by HTTP calls and WebSocket/SignalR.
 */
public final class Http {
    /**
     * A read timeout of 0 disables it, so idle WebSockets are not cut off. HubConnection's ping
     * and stale check find dead sockets instead.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS) // sockets are long-lived
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    private Http() {
    }

    public static OkHttpClient client() {
        return CLIENT;
    }
}
