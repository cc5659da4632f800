package com.drasavio.stubs;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN, not the product: a small loopback replacement for the project's server, the Windows
 * desktop the phone connects to, and the support desk. It keeps real state (devices from the
 * X-DrasaVio-* headers, connection requests, sessions with tokens and expiry, support enrolment),
 * speaks SignalR's JSON protocol on the device, session and file hubs, and relays between them.
 * Its desktop (id and password of its own) streams JPEG frames that show the last input it got,
 * logs input, and takes and offers files; a second desktop accepts requests a moment later; its
 * support desk starts, drives and ends support sessions and keeps the frames it gets.
 * OkHttp's MockWebServer does the HTTP and WebSocket work.
 */
public final class StandInServer implements Closeable {

    private static final char SEPARATOR = 0x1E;
    private static final int CHUNK = 64 * 1024;

    /** Settings (system properties); their defaults are in the README. */
    public final String desktopId = System.getProperty("standin.desktopId", "555000111");
    public final String desktopPassword = System.getProperty("standin.password", "desk-1234");
    public final String pendingDesktopId = System.getProperty("standin.pendingId", "555000222");
    public final String deskId = System.getProperty("standin.deskId", "555000999");
    public final boolean control = Boolean.parseBoolean(System.getProperty("standin.control", "true"));

    /** What the desktop logged, received and offers; what the desk received. */
    public final List<String> inputLog = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, byte[]> desktopFiles = new ConcurrentHashMap<>();
    public final byte[] desktopFile = sampleFile();
    public final List<byte[]> deskFrames = Collections.synchronizedList(new ArrayList<>());
    /** Set by a test: the next packet the desktop sends is altered on the way. */
    public volatile boolean alterNextPacket;

    private final MockWebServer web = new MockWebServer();
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, r -> {
        Thread thread = new Thread(r, "standin-timer");
        thread.setDaemon(true);
        return thread;
    });
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> requests = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Peer> deviceLinks = new ConcurrentHashMap<>();
    private volatile Session deskSession;

    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** One session between a viewer (source) and a host (target). */
    private static final class Session {
        final String id = UUID.randomUUID().toString();
        String token;
        String source;
        String target;
        String grant;
        long expiresAt;
        volatile boolean active = true;
        volatile Peer viewer;
        volatile Peer host;
        volatile String lastInput = "no input yet";
        final Map<String, Transfer> transfers = new ConcurrentHashMap<>();
    }

    /** A file on its way to or from the desktop. */
    private static final class Transfer {
        final String name;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        volatile boolean paused;
        volatile boolean cancelled;

        Transfer(String name) {
            this.name = name;
        }
    }

    /** A refused call; a hub client sees {@code HubException: code}. */
    public static final class Refused extends Exception {
        Refused(String code) {
            super(code);
        }
    }

    public StandInServer start(int port) throws IOException {
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return route(request);
            }
        });
        web.start(InetAddress.getLoopbackAddress(), port);
        return this;
    }

    public String url() {
        return "http://" + web.getHostName() + ":" + web.getPort();
    }

    @Override
    public void close() throws IOException {
        timer.shutdownNow();
        web.shutdown();
    }

    // ------------------------------------------------------------------ REST

    private MockResponse route(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        String device = request.getHeader("X-DrasaVio-Device");
        try {
            // Any path under /hubs/ is upgraded to a WebSocket at once, a negotiate request
            // included. An ASP.NET Core SignalR server answers the hub's negotiate POST with
            // connection details instead, so a client reaches these hubs only when it skips
            // negotiation and opens the WebSocket directly.
            if (path.startsWith("/hubs/")) {
                return new MockResponse().withWebSocketUpgrade(
                        new Peer(path.substring(6), url.queryParameter("deviceId")));
            }
            if (path.startsWith("/desk/")) return answer(200, desk(path.substring(6), url));
            if (device == null || device.isEmpty()) return error(400, "deviceRequired");
            JSONObject self = register(device, request);
            String body = request.getBody().readUtf8();
            JSONObject json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            String method = request.getMethod();
            if (path.equals("/api/devices/current")) return answer(200, self);
            if (path.equals("/api/connections") && method.equals("POST")) {
                return answer(200, connect(device, json.optString("targetDeviceId"),
                        json.isNull("password") ? null : json.optString("password")));
            }
            if (path.startsWith("/api/connections/")) {
                JSONObject found = requests.get(path.substring("/api/connections/".length()));
                return found == null ? error(404, "requestNotFound") : answer(200, found);
            }
            if (path.equals("/api/devices/support")) {
                if (method.equals("POST")) {
                    self.put("supportEnabled", json.optBoolean("enabled"))
                            .put("customerName", json.optString("customerName"))
                            .put("deviceType", json.optString("deviceType"));
                }
                return answer(200, new JSONObject()
                        .put("supportEnabled", self.optBoolean("supportEnabled"))
                        .put("customerName", self.optString("customerName")));
            }
            if (path.equals("/api/sessions/active")) return answer(200, inspect(json.optString("sessionToken")));
            return error(404, "notFound");
        } catch (JSONException | Refused e) {
            return error(400, e instanceof Refused ? e.getMessage() : "badRequest");
        }
    }

    private JSONObject register(String id, RecordedRequest request) throws JSONException {
        JSONObject device = devices.computeIfAbsent(id, key -> new JSONObject());
        synchronized (device) {
            device.put("deviceId", id)
                    .put("name", request.getHeader("X-DrasaVio-Device-Name"))
                    .put("os", request.getHeader("X-DrasaVio-Os"))
                    .put("createdAt", request.getHeader("X-DrasaVio-Created-At"));
        }
        return device;
    }

    public boolean isRegistered(String deviceId) {
        return devices.containsKey(deviceId);
    }

    private JSONObject connect(String source, String target, String password) throws JSONException {
        JSONObject request = new JSONObject().put("requestId", UUID.randomUUID().toString());
        if (target.equals(desktopId)) {
            if (password == null) return request.put("status", "PasswordRequired");
            if (!password.equals(desktopPassword)) {
                return request.put("status", "Rejected").put("errorCode", "invalidPassword");
            }
            return request.put("status", "Connected")
                    .put("sessionToken", open(source, target, "Unattended").token);
        }
        if (target.equals(pendingDesktopId)) {
            requests.put(request.getString("requestId"), request.put("status", "Pending"));
            timer.schedule(() -> {
                synchronized (request) {
                    request.put("status", "Connected")
                            .put("sessionToken", open(source, target, "Accepted").token);
                }
                return null;
            }, 1500, TimeUnit.MILLISECONDS);
            return request;
        }
        return request.put("status", "Rejected").put("errorCode", "deviceNotFound");
    }

    private Session open(String source, String target, String grant) {
        byte[] secret = new byte[24];
        random.nextBytes(secret);
        Session session = new Session();
        session.token = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
        session.source = source;
        session.target = target;
        session.grant = grant;
        session.expiresAt = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(2);
        sessions.put(session.token, session);
        return session;
    }

    private JSONObject inspect(String token) throws JSONException {
        Session session = live(token);
        if (session == null) return new JSONObject().put("active", false);
        return new JSONObject().put("active", true)
                .put("sessionId", session.id)
                .put("expiresAt", Instant.ofEpochMilli(session.expiresAt).toString())
                .put("sourceDeviceId", session.source)
                .put("targetDeviceId", session.target)
                .put("grant", session.grant);
    }

    private Session live(String token) {
        Session session = token == null ? null : sessions.get(token);
        return session != null && session.active && session.expiresAt > System.currentTimeMillis()
                ? session : null;
    }

    private static MockResponse answer(int code, JSONObject json) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json").setBody(json.toString());
    }

    private static MockResponse error(int code, String errorCode) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json")
                .setBody("{\"errorCode\":\"" + errorCode + "\"}");
    }

    // ------------------------------------------------------------ the desk

    /** The desk over HTTP: POST /desk/support?deviceId=, /desk/input?kind=&x=&y=&text=, /desk/end. */
    private JSONObject desk(String action, HttpUrl url) throws JSONException, Refused {
        switch (action) {
            case "support":
                return new JSONObject().put("sessionToken", startSupport(url.queryParameter("deviceId")));
            case "input":
                deskInput(url.queryParameter("kind"), number(url, "x"), number(url, "y"),
                        (int) number(url, "button"), (int) number(url, "wheelDelta"), url.queryParameter("text"));
                return new JSONObject();
            case "end":
                endSupport();
                return new JSONObject();
            default:
                throw new Refused("notFound");
        }
    }

    private static double number(HttpUrl url, String name) {
        String value = url.queryParameter(name);
        return value == null ? 0 : Double.parseDouble(value);
    }

    /** Starts a support session to an enrolled device; answers its token. */
    public String startSupport(String deviceId) throws Refused {
        JSONObject device = deviceId == null ? null : devices.get(deviceId);
        if (device == null || !device.optBoolean("supportEnabled")) throw new Refused("notEnrolled");
        Peer link = deviceLinks.get(deviceId);
        if (link == null) throw new Refused("deviceOffline");
        Session session = open(deskId, deviceId, "Unattended");
        deskSession = session;
        link.call("SessionStarted", session.id, session.grant, session.token);
        return session.token;
    }

    public void deskInput(String kind, double x, double y, int button, int wheelDelta, String text) {
        Session session = deskSession;
        Peer link = session == null ? null : deviceLinks.get(session.target);
        if (link != null && session.active) {
            link.call("RemoteInput", session.id, kind, x, y, button, wheelDelta, 0, text == null ? "" : text);
        }
    }

    public void endSupport() {
        Session session = deskSession;
        if (session != null) end(session);
    }

    /** The desktop (or the desk) ends the session of this token for both ends. */
    public void end(String token) {
        Session session = sessions.get(token);
        if (session != null) end(session);
    }

    private void end(Session session) {
        if (!session.active) return;
        session.active = false;
        for (Peer peer : new Peer[]{session.viewer, session.host, deviceLinks.get(session.target)}) {
            if (peer != null) peer.call("SessionEnded");
        }
    }

    // ----------------------------------------------------------------- hubs

    /** One hub connection: SignalR's JSON protocol, separator-ended frames. */
    private final class Peer extends WebSocketListener {
        final String hub;
        final String deviceId;
        final StringBuilder buffer = new StringBuilder();
        volatile WebSocket socket;
        volatile Session session;
        boolean handshaken;

        Peer(String hub, String deviceId) {
            this.hub = hub;
            this.deviceId = deviceId;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
            if (hub.equals("devices") && deviceId != null) deviceLinks.put(deviceId, this);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            synchronized (buffer) {
                buffer.append(text);
                for (int end; (end = buffer.indexOf(String.valueOf(SEPARATOR))) >= 0; ) {
                    String frame = buffer.substring(0, end);
                    buffer.delete(0, end + 1);
                    receive(frame);
                }
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            deviceLinks.remove(String.valueOf(deviceId), this);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable error, Response response) {
            deviceLinks.remove(String.valueOf(deviceId), this);
        }

        private void receive(String frame) {
            // The first frame is taken as the handshake without being read and always gets the
            // empty success reply. A SignalR server parses the handshake request and replies with
            // an error for a protocol it does not support.
            if (!handshaken) {
                handshaken = true;
                socket.send("{}" + SEPARATOR);
                return;
            }
            try {
                JSONObject message = new JSONObject(frame);
                int type = message.optInt("type");
                // Each ping is echoed back at once. A SignalR server does not reply to a client's
                // pings; it sends its own on a keep-alive interval.
                if (type == 6) {
                    socket.send("{\"type\":6}" + SEPARATOR);
                } else if (type == 1) {
                    String id = message.optString("invocationId", "");
                    JSONObject completion = new JSONObject().put("type", 3).put("invocationId", id);
                    try {
                        invoke(this, message.getString("target"), message.optJSONArray("arguments"));
                    } catch (Refused refused) {
                        completion.put("error", "HubException: " + refused.getMessage());
                    }
                    if (!id.isEmpty()) socket.send(completion.toString() + SEPARATOR);
                }
            } catch (JSONException | GeneralSecurityException ignored) {
            }
        }

        void call(String target, Object... arguments) {
            JSONArray array = new JSONArray();
            for (Object argument : arguments) {
                array.put(argument instanceof byte[]
                        ? Base64.getEncoder().encodeToString((byte[]) argument) : argument);
            }
            WebSocket ws = socket;
            try {
                if (ws != null) {
                    ws.send(new JSONObject().put("type", 1).put("target", target)
                            .put("arguments", array).toString() + SEPARATOR);
                }
            } catch (JSONException ignored) {
            }
        }
    }

    private void invoke(Peer peer, String target, JSONArray args)
            throws Refused, JSONException, GeneralSecurityException {
        JSONArray a = args == null ? new JSONArray() : args;
        if (target.equals("Heartbeat")) return;
        if (target.equals("Join")) {
            Session session = live(a.optString(0));
            if (session == null || !(session.source.equals(peer.deviceId) || session.target.equals(peer.deviceId))) {
                throw new Refused("notAllowed");
            }
            peer.session = session;
            if (peer.hub.equals("files")) return;
            if (session.source.equals(peer.deviceId)) {
                session.viewer = peer;
                if (isDesktop(session.target)) stream(session, peer);
            } else {
                session.host = peer;
            }
            return;
        }
        Session session = peer.session;
        // The desk keeps every frame a host sends, so a host that goes on after the end shows.
        if (session == null || !session.active && !target.equals("Frame")) throw new Refused("notAllowed");
        if (peer.hub.equals("files")) {
            files(session, peer, target, a);
            return;
        }
        switch (target) {
            case "Input": {
                String line = a.optString(0) + " " + a.optDouble(1) + "," + a.optDouble(2)
                        + " button " + a.optInt(3) + " wheel " + a.optInt(4)
                        + " key " + a.optInt(5) + " text " + a.optString(6);
                if (isDesktop(session.target)) {
                    session.lastInput = line;
                    inputLog.add(line);
                }
                break;
            }
            case "Frame":
                if (session.source.equals(deskId)) deskFrames.add(Base64.getDecoder().decode(a.optString(0)));
                break;
            case "EndSession":
                end(session);
                break;
            default:
                throw new Refused("unknownMethod");
        }
    }

    private boolean isDesktop(String id) {
        return id.equals(desktopId) || id.equals(pendingDesktopId);
    }

    // -------------------------------------------------------- the desktop

    /** Control on (unless the setting turns it off), then a few frames a second while the session lasts. */
    private void stream(Session session, Peer viewer) {
        viewer.call("ControlAllowed", control);
        timer.schedule(new Runnable() {
            @Override
            public void run() {
                if (!session.active || session.viewer != viewer) return;
                viewer.call("Frame", (Object) frame(session.lastInput));
                timer.schedule(this, 300, TimeUnit.MILLISECONDS);
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    /** A solid picture that shows the last input as text. */
    private static byte[] frame(String text) {
        BufferedImage image = new BufferedImage(480, 270, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x1B4F72));
        g.fillRect(0, 0, 480, 270);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
        g.drawString("Stand-in desktop", 16, 32);
        g.drawString(text, 16, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private void files(Session session, Peer phone, String target, JSONArray a)
            throws GeneralSecurityException {
        String id = a.optString(0);
        Transfer transfer = session.transfers.get(id);
        byte[] key = key(session.token);
        switch (target) {
            case "Offer":
                session.transfers.put(id, new Transfer(a.optString(1)));
                phone.call("Accept", id);
                break;
            case "Chunk":
                if (transfer == null) break;
                try {
                    byte[] plain = open(key, Base64.getDecoder().decode(a.optString(2)));
                    transfer.data.write(plain, 0, plain.length);
                } catch (GeneralSecurityException altered) {
                    session.transfers.remove(id);
                    phone.call("Cancel", id);
                }
                break;
            case "Done":
                if (transfer != null) desktopFiles.put(transfer.name, transfer.data.toByteArray());
                session.transfers.remove(id);
                break;
            case "Cancel":
                if (transfer != null) transfer.cancelled = true;
                session.transfers.remove(id);
                break;
            case "Pause":
            case "Resume":
                if (transfer != null) transfer.paused = target.equals("Pause");
                break;
            case "Request": {
                String offered = UUID.randomUUID().toString();
                session.transfers.put(offered, new Transfer("desktop-report.txt"));
                phone.call("Offer", offered, "desktop-report.txt", desktopFile.length);
                break;
            }
            case "Accept":
                if (transfer != null) timer.execute(() -> send(session, phone, id, transfer, key));
                break;
            default:
                break;
        }
    }

    /** Sends the desktop's file in sealed chunks, honouring pause and cancel. */
    private void send(Session session, Peer phone, String id, Transfer transfer, byte[] key) {
        try {
            for (int index = 0, at = 0; at < desktopFile.length; index++, at += CHUNK) {
                while (transfer.paused && !transfer.cancelled) Thread.sleep(20);
                if (transfer.cancelled || !session.active) return;
                byte[] packet = seal(key, desktopFile, at, Math.min(CHUNK, desktopFile.length - at));
                if (alterNextPacket) {
                    alterNextPacket = false;
                    packet[packet.length - 1] ^= 0x5A;
                }
                phone.call("Chunk", id, index, packet);
                Thread.sleep(200);
            }
            phone.call("Done", id);
            session.transfers.remove(id);
        } catch (InterruptedException | GeneralSecurityException ignored) {
        }
    }

    private static byte[] sampleFile() {
        StringBuilder text = new StringBuilder();
        for (int line = 1; text.length() < 200_000; line++) {
            text.append("Stand-in desktop report, line ").append(line).append('\n');
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    // The file packet format: [12-byte nonce][16-byte tag][ciphertext], AES-256-GCM under
    // SHA-256(token + "|DrasaVio.File.v1").

    static byte[] key(String token) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256")
                .digest((token + "|DrasaVio.File.v1").getBytes(StandardCharsets.UTF_8));
    }

    private byte[] seal(byte[] key, byte[] data, int offset, int length) throws GeneralSecurityException {
        byte[] nonce = new byte[12];
        random.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        byte[] sealed = cipher.doFinal(data, offset, length);
        byte[] packet = new byte[sealed.length + 12];
        System.arraycopy(nonce, 0, packet, 0, 12);
        System.arraycopy(sealed, length, packet, 12, 16);
        System.arraycopy(sealed, 0, packet, 28, length);
        return packet;
    }

    private static byte[] open(byte[] key, byte[] packet) throws GeneralSecurityException {
        if (packet.length < 28) throw new GeneralSecurityException("short packet");
        int length = packet.length - 28;
        byte[] sealed = new byte[length + 16];
        System.arraycopy(packet, 28, sealed, 0, length);
        System.arraycopy(packet, 12, sealed, length, 16);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, packet, 0, 12));
        return cipher.doFinal(sealed);
    }
}
