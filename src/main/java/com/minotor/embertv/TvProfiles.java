/*
 * Keeps every saved profile in one JSON array, with the active profile's id under a separate key.
 * Each public method is synchronized on the singleton, reads the array fresh from preferences,
 * edits that copy and writes the whole array back together with the active id. The generation
 * counter rises on sign-in and sign-out, and on activating or removing a known profile. A caller
 * that kept an earlier value can compare it to tell that the session may have changed.
 */
package com.minotor.embertv;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The accounts saved on this device, kept as JSON in the "ember_session" preferences. The active
 * profile is the one last chosen; it has a session only while its token is non-empty.
 */
final class TvProfiles {
    /**
     * Checked only when signIn adds a new server and username pair, so replacing an existing pair
     * works even at the limit.
     */
    private static final int MAX_PROFILES = 10;
    /**
     * Built lazily by get. The tests clear this field by reflection under the name "instance", so
     * the name must stay.
     */
    private static TvProfiles instance;
    private final SharedPreferences preferences;
    private final SecureRandom random = new SecureRandom();
    /**
     * Kept only in memory, so it starts at 0 with each new instance.
     */
    private int generation;

    private TvProfiles(Context context) {
        preferences = context.getSharedPreferences("ember_session", Context.MODE_PRIVATE);
    }

    static synchronized TvProfiles get(Context context) {
        // The application context is kept instead of the caller's, so the singleton never holds an
        // activity.
        if (instance == null) instance = new TvProfiles(context.getApplicationContext());
        return instance;
    }

    private JSONArray profiles() {
        // Unparseable text reads as an empty list, and the next store then writes that empty list
        // over it.
        try { return new JSONArray(preferences.getString("profiles", "[]")); }
        catch (Exception corrupt) { return new JSONArray(); }
    }

    private void store(JSONArray profiles, String activeId) {
        // apply writes to disk in the background, but it updates the in-memory preferences at
        // once, so the next read in this process sees the change.
        preferences.edit().putString("profiles", profiles.toString()).putString("active", activeId).apply();
    }

    private int index(JSONArray profiles, String id) {
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.optJSONObject(i);
            // Entries that are not objects are skipped, and the first matching id wins.
            if (profile != null && profile.optString("id").equals(id)) return i;
        }
        return -1;
    }

    private JSONObject profile(String id) {
        JSONArray profiles = profiles(); int index = index(profiles, id);
        return index < 0 ? null : profiles.optJSONObject(index);
    }

    synchronized JSONObject active() {
        // With no active id, or with an id whose profile has been removed, this gives an empty
        // object, so callers' optString reads return "" rather than failing.
        JSONObject profile = profile(preferences.getString("active", ""));
        return profile == null ? new JSONObject() : profile;
    }

    synchronized JSONObject appearance() {
        JSONObject active = active(), result = new JSONObject();
        try {
            // Only keys the profile actually has are copied. Unlike list, no luna or purple
            // defaults are filled in here.
            if (active.has("avatarId")) result.put("avatarId", active.getString("avatarId"));
            if (active.has("themeId")) result.put("themeId", active.getString("themeId"));
        } catch (Exception ignored) {}
        return result;
    }

    synchronized int generation() { return generation; }

    synchronized JSONArray list() {
        JSONArray profiles = profiles(), result = new JSONArray();
        String activeId = preferences.getString("active", "");
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.optJSONObject(i); if (profile == null) continue;
            try {
                // Exposes id, username, appearance and flags only; the server, role and token stay
                // inside.
                result.put(new JSONObject().put("id", profile.optString("id")).put("username", profile.optString("username"))
                    .put("avatarId", profile.optString("avatarId", "luna")).put("themeId", profile.optString("themeId", "purple"))
                    .put("active", profile.optString("id").equals(activeId))
                    .put("hasSession", !profile.optString("token").isEmpty()));
            } catch (Exception ignored) {}
        }
        return result;
    }

    /** Lowercase hex SHA-256 of the profile's server and username; "" for an unknown id. */
    synchronized String photoBinding(String id) {
        JSONObject profile = profile(id);
        if (profile == null) return "";
        try {
            // The newline keeps ("a", "bc") and ("ab", "c") from hashing the same text.
            return hex(MessageDigest.getInstance("SHA-256").digest((profile.optString("server") + "\n"
                + profile.optString("username")).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception unavailable) { return ""; }
    }

    synchronized void updateAppearance(String id, String avatarId, String themeId) throws Exception {
        JSONArray profiles = profiles(); int index = index(profiles, id);
        if (index < 0) throw new Exception("Unknown profile");
        // The active id is written back unchanged, and generation does not move.
        profiles.getJSONObject(index).put("avatarId", avatarId).put("themeId", themeId);
        store(profiles, preferences.getString("active", ""));
    }

    /**
     * Saves a sign-in and makes it active. The same server and username replace their profile,
     * keeping its id and appearance; a new one is refused past ten profiles.
     */
    synchronized String signIn(String server, String username, String role, String token) throws Exception {
        JSONArray profiles = profiles(); JSONObject profile = null;
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject item = profiles.optJSONObject(i);
            // The loop does not break, so if two entries matched, the later one would be reused.
            if (item != null && item.optString("server").equals(server) && item.optString("username").equals(username)) profile = item;
        }
        if (profile == null) {
            if (profiles.length() >= MAX_PROFILES) throw new Exception("Too many profiles");
            // 16 random bytes give a 32-character hex id.
            byte[] id = new byte[16]; random.nextBytes(id);
            profile = new JSONObject().put("id", hex(id)).put("server", server).put("username", username)
                .put("avatarId", "luna").put("themeId", "purple");
            profiles.put(profile);
        }
        // This edits the object held inside profiles, so the store below saves the new role and
        // token for new and existing profiles alike.
        profile.put("role", role).put("token", token);
        generation++; store(profiles, profile.getString("id"));
        return profile.getString("id");
    }

    synchronized void activate(String id) {
        // Unknown ids are ignored, and generation stays the same.
        if (profile(id) == null) return;
        generation++; preferences.edit().putString("active", id).apply();
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        // Masking with 0xff prints a byte of -1 as "ff" instead of a sign-extended value.
        for (byte value : bytes) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return hex.toString();
    }

    /** Drops the active profile's token and keeps the profile. */
    synchronized void signOut() {
        JSONArray profiles = profiles(); String activeId = preferences.getString("active", "");
        int index = index(profiles, activeId);
        // With the token empty the profile stays listed, but it has no session until the next
        // sign-in.
        if (index >= 0) try { profiles.getJSONObject(index).put("token", ""); } catch (Exception ignored) {}
        // This runs even when no profile is active, and generation still rises.
        generation++; store(profiles, activeId);
    }

    synchronized void remove(String id) {
        JSONArray profiles = profiles(); int index = index(profiles, id);
        if (index < 0) return;
        profiles.remove(index);
        String activeId = preferences.getString("active", "");
        // Removing the active profile clears the active id, so active() then returns an empty
        // object.
        generation++; store(profiles, activeId.equals(id) ? "" : activeId);
    }
}
