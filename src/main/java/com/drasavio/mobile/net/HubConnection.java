/*
 * Speaks a JSON hub protocol over a WebSocket: on open it sends the protocol handshake, and start
 * blocks until the first reply frame or 15 seconds. Incoming text is cut at the separator into
 * frames; type 1 frames run registered handlers on the dispatcher thread, type 3 frames wake the
 * invoke waiting under that id, and type 7 closes the link. A timer pings every 15 seconds and
 * closes when the server has been silent for 30. close runs at most once: it releases every waiter
 * with connectionFailed, shuts both executors down for good and, only if start had finished, tells
 * the closed listener.
 */
package com.drasavio.mobile.net;

import android.util.Base64;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>A SignalR JSON protocol client over an OkHttp WebSocket.</p>
 *
 * <p>{@code byte[]} arguments travel as Base64 strings.</p>
 *
 * <p>Each message is closed with {@code 0x1E}.</p>
 *
 * <p>Handlers run one at a time on a dispatcher thread.</p>
 */
public final class HubConnection {
    /** The record separator that ends every message. */
    private static final char SEPARATOR = 0x1E;

    /**
     * Delay between keepAlive runs; the timer starts it only once start succeeds.
     */
    private static final long PING_MILLIS = 15_000;
    /**
     * Checked only on ping ticks, so silence beginning at time T is noticed at the first tick past
     * T + 30 s, at most T + 45 s.
     */
    private static final long SERVER_TIMEOUT_MILLIS = 30_000;
    /**
     * How long invoke waits for a completion before failing with connectionFailed.
     */
    private static final long INVOKE_TIMEOUT_MILLIS = 30_000;

    /** One handler per hub method. */
    public interface Handler {
        /**
         * Exceptions thrown here are swallowed by dispatch, so a failing handler does not stop
         * later ones.
         */
        void handle(JSONArray arguments) throws Exception;
    }

    public interface ClosedListener {
        /**
         * Runs on a fresh thread, only for a connection whose start completed; error is null after
         * a normal close or an error-free close frame.
         */
        void onClosed(Throwable error);
    }

    private final String url;

    /**
     * Keys are lowercased, so target lookup ignores case.
     */
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();

    /**
     * Invocation id to waiter; invoke adds its entry before writing and removes it in finally.
     */
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();

    /**
     * incrementAndGet makes the first id "1".
     */
    private final AtomicLong nextId = new AtomicLong();

    /**
     * Set once by close; never cleared, so a closed instance cannot be restarted.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    private volatile WebSocket socket;

    private volatile boolean connected;

    private volatile ClosedListener closedListener;

    /**
     * The first frame's error text, or null when it had none.
     */
    private volatile String handshakeError;

    /**
     * Refreshed by every received text message, pings included; keepAlive measures silence from
     * it.
     */
    private volatile long lastReceived;

    /** One thread keeps handlers in arrival order. */
    private final ExecutorService dispatcher =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "drasavio-hub");
                t.setDaemon(true);
                return t;
            });

    private final ScheduledExecutorService timer =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "drasavio-hub-timer");
                t.setDaemon(true);
                return t;
            });

    /**
     * Counted down by the first frame or by close, so start stops waiting as soon as the socket
     * fails.
     */
    private final CountDownLatch handshake = new CountDownLatch(1);

    /** Frames can straddle a WebSocket message; this holds the tail. */
    private final StringBuilder buffer = new StringBuilder();

    public HubConnection(String url) {
        this.url = url;
    }

    /** Register before {@link #start}; the transport starts reading on open. */
    public void on(String target, Handler handler) {
        // Lowercasing matches dispatch, so a handler for "SessionStarted" also receives frames
        // targeting "sessionstarted".
        handlers.put(target.toLowerCase(Locale.ROOT), handler);
    }

    public void onClosed(ClosedListener listener) {
        this.closedListener = listener;
    }

    public boolean isConnected() {
        return connected && !closed.get();
    }

    /** Connect and complete the handshake. Handlers must be registered first. */
    public void start() throws ApiException {
        String target = url.replaceFirst("(?i)^http", "ws");
        Request request = new Request.Builder().url(target).build();
        socket = Http.client().newWebSocket(request, new Listener());

        try {
            // On timeout the socket is closed first, so a late reply cannot leave a half-open
            // connection behind.
            if (!handshake.await(15, TimeUnit.SECONDS)) {
                close(new ApiException("connectionFailed"));
                throw new ApiException("connectionFailed");
            }
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            close(error);
            throw new ApiException("connectionFailed");
        }

        // Either the server rejected the handshake or close already ran, for example after
        // onFailure.
        if (handshakeError != null || closed.get()) {
            close(null);
            throw new ApiException("connectionFailed");
        }

        // Shares the lock with close's read of connected: if close ran first this throws, and if
        // close runs later it sees connected and notifies the listener.
        synchronized (this) {
            if (closed.get()) throw new ApiException("connectionFailed");
            connected = true;
        }
        // Reset so the time spent waiting for the handshake does not count as server silence.
        lastReceived = System.currentTimeMillis();
        timer.scheduleWithFixedDelay(this::keepAlive, PING_MILLIS, PING_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * Call a hub method and wait for its completion. A hub error fails with its
     * code, or with {@code notAllowed} when it carries none.
     */
    public Object invoke(String target, Object... arguments) throws ApiException {
        if (!isConnected()) throw new ApiException("connectionFailed");
        String id = Long.toString(nextId.incrementAndGet());
        Pending invocation = new Pending();
        // Registered before the write so a fast completion always finds its waiter.
        pending.put(id, invocation);

        try {
            JSONObject message = new JSONObject()
                    .put("type", 1)
                    .put("invocationId", id)
                    .put("target", target)
                    .put("arguments", toArguments(arguments));
            if (!write(message)) throw new ApiException("connectionFailed");

            // close also counts this latch down, so a dropped link wakes the caller at once rather
            // than after 30 s.
            if (!invocation.latch.await(INVOKE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
                throw new ApiException("connectionFailed");
            }
        } catch (JSONException error) {
            throw new ApiException("generic");
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new ApiException("connectionFailed");
        } finally {
            pending.remove(id);
        }

        // When close released the waiter the error is "connectionFailed", which passes
        // hubErrorCode's word check unchanged.
        if (invocation.error != null) throw new ApiException(hubErrorCode(invocation.error));
        return invocation.result;
    }

    /** A hub method with no result. Failures are swallowed. */
    public void send(String target, Object... arguments) {
        if (!isConnected()) return;
        try {
            // No invocationId, so the server sends no completion and nothing waits.
            write(new JSONObject()
                    .put("type", 1)
                    .put("target", target)
                    .put("arguments", toArguments(arguments)));
        } catch (JSONException ignored) {
        }
    }

    public void stop() {
        close(null);
    }

    /** Base64 arrives as a string when it arrives at all; an absent or null value is empty. */
    public static byte[] bytes(JSONArray arguments, int index) {
        // isNull is also true past the end of the array, so a missing argument gives an empty
        // array.
        String encoded = arguments.isNull(index) ? "" : arguments.optString(index, "");
        return encoded.isEmpty() ? new byte[0] : Base64.decode(encoded, Base64.DEFAULT);
    }

    private static JSONArray toArguments(Object[] arguments) throws JSONException {
        JSONArray array = new JSONArray();
        for (Object argument : arguments) {
            if (argument == null) {
                array.put(JSONObject.NULL);
            } else if (argument instanceof byte[]) {
                // NO_WRAP keeps line breaks out of the JSON string.
                array.put(Base64.encodeToString((byte[]) argument, Base64.NO_WRAP));
            } else if (argument instanceof Float || argument instanceof Double) {
                double value = ((Number) argument).doubleValue();
                // JSONArray rejects NaN and infinities with a JSONException, so they are sent as
                // 0.0.
                array.put(Double.isNaN(value) || Double.isInfinite(value) ? 0.0 : value);
            } else {
                array.put(argument);
            }
        }
        return array;
    }

    /**
     * The hub error as a code: the text after the last {@code "HubException: "}
     * if it is a plain word, otherwise {@code notAllowed}.
     */
    private static String hubErrorCode(String error) {
        String text = error;
        // "... HubException: busy" yields "busy"; "HubException: not now" has a space and yields
        // "notAllowed", as do one-letter or digit-bearing texts.
        int marker = text.lastIndexOf("HubException: ");
        if (marker >= 0) {
            text = text.substring(marker + "HubException: ".length());
        }
        String code = text.trim();
        return code.matches("[A-Za-z]{2,40}") ? code : "notAllowed";
    }

    private boolean write(JSONObject message) {
        WebSocket ws = socket;
        // False when close has cleared the socket or OkHttp refuses the message because the socket
        // is closing or its queue is full.
        return ws != null && ws.send(message.toString() + SEPARATOR);
    }

    private void keepAlive() {
        if (closed.get()) return;
        // The stale timeout: nothing has come back from the server for too long.
        if (System.currentTimeMillis() - lastReceived > SERVER_TIMEOUT_MILLIS) {
            close(new ApiException("connectionFailed"));
            return;
        }
        WebSocket ws = socket;
        // Type 6 is the ping frame; it needs no reply, but the server's own traffic refreshes
        // lastReceived.
        if (ws != null) ws.send("{\"type\":6}" + SEPARATOR);
    }

    private void receive(String text) {
        lastReceived = System.currentTimeMillis();
        synchronized (buffer) {
            buffer.append(text);
            for (int end; (end = buffer.indexOf(String.valueOf(SEPARATOR))) >= 0; ) {
                String frame = buffer.substring(0, end);
                buffer.delete(0, end + 1);
                handleFrame(frame);
            }
        }
    }

    private void handleFrame(String frame) {
        JSONObject message;
        try {
            message = new JSONObject(frame);
        } catch (JSONException e) {
            return; // one bad frame must not end the stream
        }

        // The first frame answers the handshake regardless of its shape.
        if (handshake.getCount() > 0) {
            String error = message.optString("error", "");
            handshakeError = error.isEmpty() ? null : error;
            handshake.countDown();
            return;
        }

        switch (message.optInt("type", 0)) {
            case 1:
                dispatch(message.optString("target", ""), message.optJSONArray("arguments"));
                break;
            case 3: {
                // A completion whose invoke already timed out finds no entry and is dropped.
                Pending invocation = pending.get(message.optString("invocationId", ""));
                if (invocation != null) {
                    // A JSON null error counts as success; optString alone would turn it into
                    // "null".
                    invocation.error =
                            message.has("error") && !message.isNull("error")
                                    ? message.optString("error")
                                    : null;
                    invocation.result = message.opt("result");
                    invocation.latch.countDown();
                }
                break;
            }
            // Other types only refresh lastReceived on entry.
            case 7:
                // A close frame with an error reports connectionFailed to the listener; without
                // one the close is clean.
                close(message.has("error") ? new ApiException("connectionFailed") : null);
                break;
            default:
                break;
        }
    }

    private void dispatch(String target, JSONArray arguments) {
        Handler handler = handlers.get(target.toLowerCase(Locale.ROOT));
        // Frames for unregistered targets, and any arriving after close, are dropped.
        if (handler == null || closed.get()) return;

        final JSONArray args = arguments != null ? arguments : new JSONArray();
        try {
            // The single-thread executor runs handlers in arrival order off the socket's reading
            // thread, so a slow handler delays only later handlers.
            dispatcher.execute(() -> {
                try {
                    handler.handle(args);
                } catch (Exception ignored) {
                }
            });
        } catch (RuntimeException ignored) {
            // Rejected because the connection is closing.
        }
    }

    private void close(Throwable error) {
        // Only the first caller proceeds; later calls from socket callbacks, the timer or stop
        // return at once.
        if (!closed.compareAndSet(false, true)) return;
        boolean wasConnected;
        synchronized (this) {
            wasConnected = connected;
            connected = false;
        }
        // Releases start if it is still waiting for the handshake.
        handshake.countDown();

        WebSocket ws = socket;
        // Cleared first so write and keepAlive see no socket once closing begins.
        socket = null;
        if (ws != null) ws.close(1000, null);

        // Marks every waiting invoke as failed and wakes it.
        for (Pending invocation : pending.values()) {
            invocation.error = "connectionFailed";
            invocation.latch.countDown();
        }

        // shutdownNow cancels the ping task; shutdown lets queued handlers finish but rejects new
        // ones, which dispatch catches.
        timer.shutdownNow();
        dispatcher.shutdown();

        ClosedListener listener = closedListener;
        if (listener != null && wasConnected) {
            // A separate thread keeps a listener that blocks, such as one that reconnects, from
            // holding up close's caller, which may be the socket or timer thread.
            new Thread(() -> listener.onClosed(error), "drasavio-hub-closed").start();
        }
    }

    private static final class Pending {
        final CountDownLatch latch = new CountDownLatch(1);
        volatile Object result;
        volatile String error;
    }

    private final class Listener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // The protocol handshake; its reply is the first frame handleFrame sees.
            webSocket.send("{\"protocol\":\"json\",\"version\":1}" + SEPARATOR);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            receive(text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the server's close with the normal code before marking this side closed.
            webSocket.close(1000, null);
            close(null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            close(null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable error, Response response) {
            close(error);
        }
    }
}
