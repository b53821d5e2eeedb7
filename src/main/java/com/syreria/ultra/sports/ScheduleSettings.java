/*
 * Decides which sports the schedule may show, using a JSON policy fetched from a remote panel and
 * stored in private SharedPreferences. fetch downloads at most once every 45 s unless forced,
 * validates and stores the document with its check time, and on any failure returns the last
 * stored policy. cached reads only the stored copy, and read turns the policy into an enabled flag
 * plus a set of Sport values. allows is true only when the policy is enabled and the sport is in
 * that set.
 */
package com.syreria.ultra.sports;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScheduleSettings {
    private static final String PANEL =
            "https://sports-panel.example/4k_uhd/sports-settings";
    private static final String PREFS = "syreria_ultra_sports_settings";
    private static final long CHECK_INTERVAL = 45_000L;

    final boolean enabled; private final EnumSet<Sport> sports;
    private ScheduleSettings(boolean enabled, EnumSet<Sport> sports) { this.enabled = enabled; this.sports = sports; }
    boolean allows(Sport sport) { return enabled && sports.contains(sport); }

    static ScheduleSettings cached(Context context) {
        return read(preferences(context).getString("policy", ""));
    }

    static ScheduleSettings fetch(Context context, boolean force) {
        SharedPreferences preferences = preferences(context);
        long now = System.currentTimeMillis();
        long checked = preferences.getLong("checked", 0L);
        // The check time is written only after a successful fetch, so failed attempts retry on
        // every call. A wall clock earlier than the stored time also forces a fetch.
        if (!force && now >= checked && now - checked < CHECK_INTERVAL) return cached(context);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(PANEL).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5_000); connection.setReadTimeout(5_000);
            connection.setRequestProperty("Accept", "application/json");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Settings unavailable");
                try (InputStream input = connection.getInputStream();
                        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[1024]; int read;
                    while ((read = input.read(buffer)) >= 0) {
                        // Rejects a body over 8 KiB before writing the chunk that would exceed it.
                        if ((long) output.size() + read > 8 * 1024) throw new IOException("Settings exceed limit");
                        output.write(buffer, 0, read);
                    }
                    JSONObject value = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
                    // version must be exactly 1, enabled and all must be JSON booleans, and a
                    // sports array is required even when all is true.
                    if (value.optInt("version") != 1 || !(value.opt("enabled") instanceof Boolean)
                            || !(value.opt("all") instanceof Boolean) || value.optJSONArray("sports") == null)
                        throw new IOException("Invalid schedule settings");
                    // The re-serialized object is stored, so read later parses exactly what passed
                    // validation.
                    String policy = value.toString();
                    preferences.edit().putString("policy", policy).putLong("checked", now).apply();
                    return read(policy);
                }
            } finally { connection.disconnect(); }
        } catch (Exception ignored) { return cached(context); }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static ScheduleSettings read(String encoded) {
        try {
            JSONObject value = new JSONObject(encoded);
            // With all true, every Sport is allowed whatever the sports array lists.
            if (value.optBoolean("all"))
                return new ScheduleSettings(value.optBoolean("enabled"), EnumSet.allOf(Sport.class));
            EnumSet<Sport> selected = EnumSet.noneOf(Sport.class);
            JSONArray names = value.getJSONArray("sports");
            for (int i = 0; i < names.length(); i++) {
                // Names are matched to enum constant names after upper-casing with Locale.ROOT, so
                // case is ignored; unknown names and duplicates add nothing.
                String name = names.optString(i).toUpperCase(Locale.ROOT);
                for (Sport sport : Sport.values()) if (sport.name().equals(name)) selected.add(sport);
            }
            return new ScheduleSettings(value.optBoolean("enabled"), selected);
        } catch (Exception ignored) {
            // A policy that cannot be parsed, or one without a sports array, yields disabled
            // settings with no sports.
            return new ScheduleSettings(false, EnumSet.noneOf(Sport.class));
        }
    }
}
