/*
 * Sends one blocking JSON request per call to a base URL stripped of trailing slashes, tagging
 * each with the device identity headers from Prefs, and maps the reply into small result objects.
 * Every call goes through send: a request that cannot be built, a network error or an unreadable
 * body becomes connectionFailed; an unsuccessful status becomes the body's errorCode or generic; a
 * successful status without a JSON object body becomes generic. The client reuses the shared Http
 * client but limits each whole call to 12 seconds. Calls block the calling thread until the reply
 * or that limit.
 */
package com.drasavio.mobile.net;

import com.drasavio.mobile.core.Prefs;
import com.drasavio.mobile.core.Times;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>The phone's REST calls: device registration, connections, support and
 * sessions.</p>
 *
 * <p>Errors come back as the server's {@code errorCode} inside an
 * {@link ApiException}.</p>
 */
public final class PhoneApi {
    /**
     * RequestBody.create encodes the body in this charset.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final String base;

    /**
     * newBuilder shares the connection pool and dispatcher with the base client and changes only
     * the call timeout.
     */
    private final OkHttpClient http;

    public PhoneApi(String server) {
        this.base = trimServer(server);
        // The base client has no read timeout, so this overall limit is what stops a stalled
        // reply.
        this.http = Http.client().newBuilder()
                .callTimeout(12, TimeUnit.SECONDS)
                .build();
    }

    public String server() {
        return base;
    }

    public static String validServer(String value) {
        String trimmed = trimServer(value);
        return HttpUrl.parse(trimmed) != null ? trimmed : null;
    }

    private static String trimServer(String value) {
        String trimmed = value == null ? "" : value.trim();
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    /** Register this device with the server. */
    public void ensureDevice() throws ApiException {
        // The reply body is discarded, but it must still be a JSON object or the call fails with
        // generic.
        send("GET", "api/devices/current", null);
    }

    /** Request a connection to a device; a blank password is sent as null. */
    public Connection connect(String targetDeviceId, String password) throws ApiException {
        JSONObject body = new JSONObject();
        try {
            body.put("targetDeviceId", targetDeviceId);
            // A password that is empty or only whitespace goes out as JSON null; any other value
            // is sent untrimmed.
            body.put("password", password == null || password.trim().isEmpty()
                    ? JSONObject.NULL : password);
        } catch (JSONException error) {
            throw new ApiException("generic");
        }
        return Connection.from(send("POST", "api/connections", body));
    }

    public Connection getRequest(String requestId) throws ApiException {
        return Connection.from(send("GET", "api/connections/" + requestId, null));
    }

    public SupportEnrollment getSupport() throws ApiException {
        return SupportEnrollment.from(send("GET", "api/devices/support", null));
    }

    public SupportEnrollment setSupport(String customerName, boolean enabled) throws ApiException {
        JSONObject body = new JSONObject();
        try {
            body.put("customerName", customerName);
            body.put("deviceType", "AndroidBox");
            body.put("enabled", enabled);
        } catch (JSONException error) {
            throw new ApiException("generic");
        }
        return SupportEnrollment.from(send("POST", "api/devices/support", body));
    }

    /** What a session token currently grants. */
    public SessionState inspect(String sessionToken) throws ApiException {
        JSONObject body = new JSONObject();
        try {
            body.put("sessionToken", sessionToken);
        } catch (JSONException error) {
            throw new ApiException("generic");
        }
        return SessionState.from(send("POST", "api/sessions/active", body));
    }

    private JSONObject send(String method, String path, JSONObject body) throws ApiException {
        Request.Builder builder;
        try {
            // The builder calls can throw IllegalArgumentException, so they sit inside this try.
            builder = new Request.Builder()
                    .url(base + "/" + path)
                    .header("Accept", "application/json")
                    .header("X-DrasaVio-Device", Prefs.deviceId())
                    .header("X-DrasaVio-Created-At", Times.formatUtcIso(Prefs.createdAt()))
                    .header("X-DrasaVio-Device-Name", Prefs.deviceName())
                    .header("X-DrasaVio-Os", Prefs.operatingSystem());
        } catch (IllegalArgumentException error) {
            // An unparseable server URL or a header value OkHttp refuses (non-ASCII) fails the call.
            throw new ApiException("connectionFailed");
        }

        if (body != null) {
            builder.method(method, RequestBody.create(body.toString(), JSON));
        } else {
            // GET requests carry no body.
            builder.method(method, null);
        }

        // try-with-resources closes the response on every path, including the throws below.
        try (Response response = http.newCall(builder.build()).execute()) {
            String text;
            try {
                ResponseBody responseBody = response.body();
                // Inside the outer try so a failure closes the call instead of leaking it.
                text = responseBody == null ? "" : responseBody.string();
            } catch (IOException error) {
                throw new ApiException("connectionFailed");
            }

            // Parsed before the status check so an error body can supply its errorCode.
            JSONObject payload = parse(text);
            if (!response.isSuccessful()) {
                String code = payload != null ? optString(payload, "errorCode") : null;
                // A 403 with {"errorCode":"denied"} throws "denied"; a 500 with an HTML body
                // parses to null and throws "generic".
                throw new ApiException(code != null ? code : "generic");
            }
            if (payload == null) throw new ApiException("generic");
            return payload;
        } catch (IOException | IllegalArgumentException error) {
            throw new ApiException("connectionFailed");
        }
    }

    private static JSONObject parse(String text) {
        // An empty body gives null, which send turns into generic or the status-based error.
        if (text == null || text.isEmpty()) return null;
        try {
            return new JSONObject(text);
        } catch (JSONException error) {
            return null;
        }
    }

    /** An absent, null or empty field is null; {@code optString} alone would give "null". */
    static String optString(JSONObject json, String name) {
        // {"x":null} and {"x":""} both give null; {"x":5} gives "5", since optString converts
        // non-strings.
        if (!json.has(name) || json.isNull(name)) return null;
        String value = json.optString(name, "");
        return value.isEmpty() ? null : value;
    }

    public static final class Connection {
        public String status = "";
        public String requestId;
        public String sessionToken;
        public String errorCode;

        static Connection from(JSONObject json) {
            Connection value = new Connection();
            // Always non-null; the other fields are null when missing.
            value.status = json.optString("status", "");
            value.requestId = optString(json, "requestId");
            value.sessionToken = optString(json, "sessionToken");
            value.errorCode = optString(json, "errorCode");
            return value;
        }
    }

    public static final class SupportEnrollment {
        public boolean supportEnabled;
        public String customerName = "";

        static SupportEnrollment from(JSONObject json) {
            SupportEnrollment value = new SupportEnrollment();
            // A missing flag reads as disabled.
            value.supportEnabled = json.optBoolean("supportEnabled", false);
            value.customerName = json.optString("customerName", "");
            return value;
        }
    }

    public static final class SessionState {
        public boolean active;
        public String sessionId = "";
        public long expiresAt;
        public String sourceDeviceId = "";
        public String targetDeviceId = "";
        public String grant = "";

        static SessionState from(JSONObject json) {
            SessionState value = new SessionState();
            value.active = json.optBoolean("active", false);
            value.sessionId = json.optString("sessionId", "");
            value.expiresAt = Times.parseUtcMillis(json.optString("expiresAt", ""));
            value.sourceDeviceId = json.optString("sourceDeviceId", "");
            value.targetDeviceId = json.optString("targetDeviceId", "");
            value.grant = json.optString("grant", "");
            return value;
        }
    }
}
