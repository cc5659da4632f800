/*
 * Keeps the phone's settings in one private SharedPreferences file, which init opens once; every
 * getter and setter reads the static store, so init must run before any of them. init also loads
 * or creates the nine-digit identity and caches it with its creation time in static fields. Simple
 * settings are read with fallbacks that turn unknown stored values into a default. Recent targets,
 * history and transfers are stored as JSON array strings, read through readArray and rewritten
 * whole by synchronized methods that prepend and trim.
 */
package com.drasavio.mobile.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone's persisted settings: its permanent nine-digit identity and the
 * small amount of user configuration.
 * <p>
 * The identity is a random number generated the first time the application
 * runs and kept in the preferences from then on.
 * </p>
 */
public final class Prefs {

    private static final String FILE = "drasavio";

    private static final String DEVICE_ID = "deviceId";
    private static final String CREATED_AT = "createdAt";
    private static final String SERVER = "server";
    private static final String LANGUAGE = "language";
    private static final String THEME = "theme";
    private static final String DISPLAY_MODE = "display";
    private static final String SUPPORT_PROMPT = "support.prompt";
    private static final String SUPPORT_ENABLED = "support.enabled";
    private static final String SUPPORT_CUSTOMER = "support.customer";

    private static final String RECENT = "recent";
    private static final String HISTORY = "history";
    private static final String TRANSFERS = "transfers";
    private static final String AUTO_START = "autostart";

    public static final String DEFAULT_SERVER_URL = "https://desk-server.example";

    private static SharedPreferences store;
    private static String deviceId;
    private static long createdAt;

    private Prefs() {
    }

    /**
     * Opens the store and produces the identity on first use. Safe to call more
     * than once; only the first call does the work.
     */
    public static synchronized void init(Context context) {
        // Repeated calls return here, so the identity is created at most once per process; the
        // method is synchronized so two first callers cannot both open the store and create
        // identities.
        if (store != null) return;
        store = context.getApplicationContext()
                .getSharedPreferences(FILE, Context.MODE_PRIVATE);

        String existing = store.getString(DEVICE_ID, "");
        long existingCreated = store.getLong(CREATED_AT, 0L);
        // A stored identity is reused only when it passes isAddress and has a positive creation
        // time; an identity saved without a timestamp is replaced by a new one.
        if (isAddress(existing) && existingCreated > 0) {
            deviceId = existing;
            createdAt = existingCreated;
            return;
        }

        // nextInt(900000000) gives 0 to 899999999, and adding 100000000 shifts that to 100000000
        // to 999999999, so the result always has nine digits and no leading zero, which isAddress
        // accepts.
        deviceId = String.valueOf(new SecureRandom().nextInt(900000000) + 100000000);
        createdAt = System.currentTimeMillis();
        // apply writes in the background, but the static fields already hold the new values, so
        // later calls in this process see them at once.
        store.edit().putString(DEVICE_ID, deviceId).putLong(CREATED_AT, createdAt).apply();
    }

    /** True for a nine-digit identity that does not start with a zero. */
    public static boolean isAddress(String value) {
        // Null, any length other than nine and a leading zero are rejected before the digit scan;
        // for example "012345678" fails here.
        if (value == null || value.length() != 9 || value.charAt(0) == '0') return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }

    /** Formats a nine-digit identity as {@code 123 456 789} for display. */
    public static String formatId(String id) {
        // Null or any other length is returned unchanged rather than grouped.
        if (id == null || id.length() != 9) return id;
        return id.substring(0, 3) + " " + id.substring(3, 6) + " " + id.substring(6);
    }

    /** Keeps only the digits, normalised to ASCII. */
    public static String digitsOnly(String text) {
        StringBuilder sb = new StringBuilder();
        if (text == null) return sb.toString();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // isDigit also accepts digits from other scripts; digit gives each one's value and
            // forDigit maps it back to an ASCII character, so letters and spaces are dropped and
            // only ASCII digits remain.
            if (Character.isDigit(c)) sb.append(Character.forDigit(Character.digit(c, 10), 10));
        }
        return sb.toString();
    }

    public static String deviceId() {
        return deviceId;
    }

    public static long createdAt() {
        return createdAt;
    }

    public static String deviceName() {
        return "Android";
    }

    public static String operatingSystem() {
        return "Android";
    }

    /** The saved server; blank or retired addresses are reset to the default. */
    public static String serverUrl() {
        String server = DEFAULT_SERVER_URL;
        // A missing value falls back to the default; a blank value or either listed address,
        // compared ignoring case and outer spaces, is replaced in the store by the default so
        // later reads take the first branch.
        String stored = store.getString(SERVER, DEFAULT_SERVER_URL);
        if (stored != null && !stored.trim().isEmpty()
                && !"https://api.desk-server.example".equalsIgnoreCase(stored.trim())
                && !"http://localhost:5080".equalsIgnoreCase(stored.trim())) {
            server = stored;
        } else {
            store.edit().putString(SERVER, DEFAULT_SERVER_URL).apply();
        }
        // The stored text is kept as saved, but callers always get it trimmed.
        return server.trim();
    }

    public static void setServerUrl(String value) {
        // The value is trimmed before saving, so a null value throws a NullPointerException here.
        store.edit().putString(SERVER, value.trim()).apply();
    }

    public static String language() {
        // Any stored value other than "en", including a missing one, reads as "fa".
        return "en".equals(store.getString(LANGUAGE, "fa")) ? "en" : "fa";
    }

    public static void setLanguage(String value) {
        store.edit().putString(LANGUAGE, "en".equals(value) ? "en" : "fa").apply();
    }

    public static String theme() {
        String value = store.getString(THEME, "system");
        // The setter stores any string, so the check happens on reading: anything but "light" or
        // "dark" reads as "system".
        return "light".equals(value) || "dark".equals(value) ? value : "system";
    }

    public static void setTheme(String value) {
        store.edit().putString(THEME, value).apply();
    }

    public static String displayMode() {
        String value = store.getString(DISPLAY_MODE, "auto");
        // As with the theme, unknown or missing values read as "auto", which makes Device.isTv
        // fall through to its own detection.
        return "tv".equals(value) || "phone".equals(value) ? value : "auto";
    }

    public static void setDisplayMode(String value) {
        store.edit().putString(DISPLAY_MODE, value).apply();
    }

    public static boolean supportPromptDone() {
        return store.getBoolean(SUPPORT_PROMPT, false);
    }

    public static void setSupportPromptDone(boolean value) {
        store.edit().putBoolean(SUPPORT_PROMPT, value).apply();
    }

    public static boolean supportEnabled() {
        return store.getBoolean(SUPPORT_ENABLED, false);
    }

    public static void setSupportEnabled(boolean value) {
        store.edit().putBoolean(SUPPORT_ENABLED, value).apply();
    }

    public static String customerName() {
        return store.getString(SUPPORT_CUSTOMER, "");
    }

    public static void setCustomerName(String value) {
        store.edit().putString(SUPPORT_CUSTOMER, value != null ? value : "").apply();
    }

    public static boolean autoStart() {
        // Defaults to true when the user has never set it.
        return store.getBoolean(AUTO_START, true);
    }

    public static void setAutoStart(boolean value) {
        store.edit().putBoolean(AUTO_START, value).apply();
    }

    // Recently connected targets -------------------------------------------------

    public static List<String> recent() {
        List<String> list = new ArrayList<>();
        // Entries that fail isAddress are skipped, so damaged stored data never reaches callers.
        JSONArray array = readArray(RECENT);
        for (int i = 0; i < array.length(); i++) {
            String id = array.optString(i, "");
            if (isAddress(id)) list.add(id);
        }
        return list;
    }

    /** Moves the identity to the front of the list, keeping it short and unique. */
    public static synchronized void remember(String id) {
        // Removing before inserting keeps each identity once: with [A, B, C], remember(B) gives
        // [B, A, C]; only the first eight are written back.
        List<String> list = recent();
        list.remove(id);
        list.add(0, id);
        JSONArray array = new JSONArray();
        for (int i = 0; i < Math.min(8, list.size()); i++) array.put(list.get(i));
        store.edit().putString(RECENT, array.toString()).apply();
    }

    // History -------------------------------------------------------------------

    public static List<HistoryEntry> history() {
        List<HistoryEntry> list = new ArrayList<>();
        JSONArray array = readArray(HISTORY);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            // Elements that are not objects are skipped, and missing fields come back from
            // optString as empty strings.
            if (object == null) continue;
            list.add(new HistoryEntry(object.optString("at"), object.optString("deviceId"),
                    object.optString("status")));
        }
        return list;
    }

    /** Prepends an entry, keeping the thirty most recent. */
    public static synchronized void addHistory(String targetId, String status) {
        // The new entry goes in first and older ones are copied after it, so the newest entry is
        // always at index zero.
        JSONArray old = readArray(HISTORY);
        JSONArray updated = new JSONArray();
        try {
            updated.put(new JSONObject()
                    .put("at", Times.formatLocal(System.currentTimeMillis()))
                    .put("deviceId", targetId)
                    .put("status", status));
        } catch (JSONException ignored) {
            // If building the entry fails, nothing is written and the stored history stays as it
            // was.
            return;
        }
        // Copying stops at thirty entries: with thirty already stored, the new entry and the first
        // twenty-nine old ones are kept and the oldest falls off.
        for (int i = 0; i < old.length() && updated.length() < 30; i++) updated.put(old.opt(i));
        store.edit().putString(HISTORY, updated.toString()).apply();
    }

    /** Prepends a transfer record, keeping the fifty most recent. */
    public static synchronized void addTransfer(String fileName, String direction,
                                                long bytes, String status) {
        JSONArray old = readArray(TRANSFERS);
        JSONArray updated = new JSONArray();
        try {
            updated.put(new JSONObject()
                    .put("name", fileName)
                    .put("direction", direction)
                    .put("size", bytes)
                    .put("status", status)
                    .put("at", Times.formatLocal(System.currentTimeMillis())));
        } catch (JSONException ignored) {
            return;
        }
        // Same trimming as history, with a limit of fifty records, so the oldest record is dropped
        // once fifty are stored.
        for (int index = 0; index < old.length() && updated.length() < 50; index++)
            updated.put(old.opt(index));
        store.edit().putString(TRANSFERS, updated.toString()).apply();
    }

    private static JSONArray readArray(String key) {
        String raw = store.getString(key, "");
        // A missing, empty or unparsable value all give an empty array, so the list readers never
        // see a parse exception.
        if (raw == null || raw.isEmpty()) return new JSONArray();
        try {
            return new JSONArray(raw);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /** One attempt in the connection history. */
    public static final class HistoryEntry {
        /**
         * The three fields hold the stored strings as read, each empty when the stored object
         * lacked that field.
         */
        public final String at;
        public final String deviceId;
        public final String status;

        HistoryEntry(String at, String deviceId, String status) {
            this.at = at;
            this.deviceId = deviceId;
            this.status = status;
        }
    }
}
