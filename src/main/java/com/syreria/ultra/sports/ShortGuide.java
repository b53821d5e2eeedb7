/*
 * The guide's fallback when the provider has no XMLTV guide. load reads the live streams and
 * categories from their cache files, downloading and storing them from player_api.php when a file
 * is missing, then asks get_short_epg for each sports channel (a channel whose category or name
 * speaks of sport) until the deadline. The panel sends listing titles and descriptions in Base64;
 * each decoded listing that names a Sport and has not ended becomes an event, in start order.
 */
package com.syreria.ultra.sports;

import android.os.SystemClock;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ShortGuide {
    private static final int LIMIT = 10;

    private ShortGuide() {}

    /** deadline is a SystemClock.elapsedRealtime() time; auth is the encoded credentials query. */
    static List<Guide.Event> load(File streamsFile, File categoriesFile, String server, String auth,
            long deadline) throws Exception {
        String api = server + "/player_api.php?" + auth + "&action=";
        JSONArray streams = cached(streamsFile, api + "get_live_streams");
        JSONArray categories = cached(categoriesFile, api + "get_live_categories");
        Map<String, String> categoryNames = new HashMap<>();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            categoryNames.put(category.optString("category_id"), category.optString("category_name"));
        }
        long now = System.currentTimeMillis();
        List<Guide.Event> events = new ArrayList<>();
        for (int i = 0; i < streams.length() && SystemClock.elapsedRealtime() < deadline; i++) {
            JSONObject stream = streams.getJSONObject(i);
            String name = stream.optString("name");
            String kind = (categoryNames.get(stream.optString("category_id")) + '\n' + name)
                    .toLowerCase(Locale.ROOT);
            if (!kind.contains("sport") && !kind.contains("رياض")) continue;
            JSONArray listings = new JSONObject(get(api + "get_short_epg&stream_id="
                    + stream.optString("stream_id") + "&limit=" + LIMIT)).getJSONArray("epg_listings");
            for (int j = 0; j < listings.length(); j++) {
                JSONObject listing = listings.getJSONObject(j);
                String title = decode(listing.optString("title"));
                Sport sport = Sport.of(title);
                if (sport == null) sport = Sport.of(decode(listing.optString("description")));
                long start = listing.optLong("start_timestamp") * 1000L;
                long stop = listing.optLong("stop_timestamp") * 1000L;
                if (sport != null && stop > now) events.add(new Guide.Event(sport, title, name, start, stop));
            }
        }
        events.sort(Comparator.comparingLong(event -> event.start));
        return events;
    }

    /** The reply is stored only once it parses, so a bad reply is asked for again next time. */
    private static JSONArray cached(File file, String url) throws Exception {
        if (file.isFile()) {
            try (InputStream input = new FileInputStream(file)) { return new JSONArray(read(input)); }
        }
        String text = get(url);
        JSONArray array = new JSONArray(text);
        file.getParentFile().mkdirs();
        try (OutputStream output = new FileOutputStream(file)) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return array;
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(2_500);
        connection.setReadTimeout(3_000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Channel guide request failed");
            try (InputStream input = connection.getInputStream()) { return read(input); }
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) >= 0; ) output.write(buffer, 0, read);
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String decode(String base64) {
        return new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
