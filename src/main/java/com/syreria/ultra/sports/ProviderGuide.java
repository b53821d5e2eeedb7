/*
 * Loads guide events for the stored provider account and keeps them in memory for five minutes per
 * account and locale. load checks the stored server URL and credentials, derives a SHA-256 key
 * from them, and returns the cached list while it is fresh. Otherwise it tries the XMLTV download
 * through loadXml within 7.5 s, then falls back to ShortGuide's JSON files under the app cache
 * directory within 9.5 s. Any list that is returned, even an empty one, replaces the shared cache
 * under the class lock. BoundedInputStream caps the XML body and stops reading at the deadline or
 * on thread interruption.
 */
package com.syreria.ultra.sports;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

final class ProviderGuide {
    /**
     * 64L << 20 is 67,108,864 bytes (64 MiB), counted after gzip decompression because the bound
     * wraps the decompressing stream.
     */
    private static final long MAX_XML_BYTES = 64L << 20;
    /**
     * Cache freshness in wall-clock ms (5 minutes); the two budgets below are offsets added to
     * SystemClock.elapsedRealtime().
     */
    private static final long CACHE_LIFETIME = 300_000L;
    private static final long XML_BUDGET = 7_500L;
    private static final long CHANNEL_BUDGET = 9_500L;
    /**
     * These three fields are read and written only while holding the ProviderGuide.class monitor,
     * so the key, time and list stay consistent with one another.
     */
    private static String cachedKey;
    private static long cachedAt;
    private static List<Guide.Event> cachedEvents;

    private ProviderGuide() {}

    /**
     * force skips the cache lookup but still stores the new result.
     */
    static List<Guide.Event> load(Context context, Locale locale, boolean force)
            throws Exception {
        String server = ExpiryReminder.server(context);
        String user = ExpiryReminder.username(context);
        String password = ExpiryReminder.password(context);
        if (server == null || user == null || password == null
                || user.isEmpty() || password.isEmpty()) {
            throw new IOException("TV guide account unavailable");
        }
        // The URL must be absolute http or https with a host and no query, fragment or user info,
        // because the credentials are later appended as the query after "/xmltv.php?".
        URI parsed = new URI(server);
        if ((!"https".equalsIgnoreCase(parsed.getScheme())
                && !"http".equalsIgnoreCase(parsed.getScheme()))
                || parsed.getHost() == null || parsed.getRawQuery() != null
                || parsed.getRawFragment() != null || parsed.getRawUserInfo() != null) {
            throw new IOException("Invalid TV guide host");
        }
        String source = catalogKey(server, user, password);
        String key = source + ':' + locale.toLanguageTag();
        long now = System.currentTimeMillis();
        synchronized (ProviderGuide.class) {
            // The now >= cachedAt test treats an entry as stale if the wall clock has moved
            // backwards.
            if (!force && key.equals(cachedKey) && now >= cachedAt
                    && now - cachedAt < CACHE_LIFETIME) return cachedEvents;
        }
        while (server.endsWith("/")) server = server.substring(0, server.length() - 1);
        // Encoding keeps an '&' or '=' inside a credential from splitting the query parameters.
        String auth = "username=" + URLEncoder.encode(user, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8");
        List<Guide.Event> events = null;
        try {
            events = loadXml(server, auth, locale, now,
                    SystemClock.elapsedRealtime() + XML_BUDGET);
            Log.i("SportsGuide", "XML schedules=" + events.size());
        } catch (Exception failure) {
            // An interrupted thread rethrows instead of falling back, so a cancelled load stops
            // here.
            if (Thread.currentThread().isInterrupted()) throw failure;
            Log.w("SportsGuide", "XML guide unavailable ("
                    + failure.getClass().getSimpleName() + ")");
        }
        // The fallback also runs when the XML load succeeded but found no events.
        if (events == null || events.isEmpty()) {
            File directory = new File(context.getCacheDir(), "flix-catalog-" + source);
            try {
                List<Guide.Event> shortGuide = ShortGuide.load(
                        new File(directory, "get_live_streams.json"),
                        new File(directory, "get_live_categories.json"), server, auth,
                        SystemClock.elapsedRealtime() + CHANNEL_BUDGET);
                // A failed XML load (events null) takes the short guide even if it is empty; an
                // empty XML result is replaced only by a non-empty short guide.
                if (events == null || !shortGuide.isEmpty()) events = shortGuide;
            } catch (Exception failure) {
                // If XML returned an empty list, a fallback failure is swallowed and the empty
                // list is cached. If XML failed too, the error propagates and the cache is left
                // unchanged.
                if (events == null || Thread.currentThread().isInterrupted()) throw failure;
            }
        }
        synchronized (ProviderGuide.class) {
            cachedKey = key;
            // Stores the time taken before the network work, so freshness counts from the start of
            // the request.
            cachedAt = now;
            cachedEvents = events;
        }
        return events;
    }

    static String catalogKey(String server, String user, String password) throws Exception {
        // The newline separators keep, for example, user "ab" with password "c" distinct from user
        // "a" with password "bc".
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                (server + '\n' + user + '\n' + password).getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder(digest.length * 2);
        for (byte value : digest) {
            // Each byte becomes two lowercase hex digits. Byte 0xAB (-85 as a signed byte) gives
            // high nibble 10, written 'a', and low nibble 11, written 'b', so the result is always
            // 64 characters.
            out.append(Character.forDigit((value >>> 4) & 15, 16));
            out.append(Character.forDigit(value & 15, 16));
        }
        return out.toString();
    }

    private static List<Guide.Event> loadXml(String server, String auth, Locale locale,
            long now, long deadline) throws Exception {
        HttpURLConnection connection =
                (HttpURLConnection) new URI(server + "/xmltv.php?" + auth).toURL().openConnection();
        // These timeouts apply to each connect and read; the overall deadline is enforced by
        // BoundedInputStream.
        connection.setConnectTimeout(2_500);
        connection.setReadTimeout(3_000);
        // Redirects are not followed, so a 3xx reply fails the HTTP_OK check below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "drydenting");
        connection.setRequestProperty("Accept", "application/xml, text/xml, application/gzip");
        try {
            int status = connection.getResponseCode();
            Log.i("SportsGuide", "XML HTTP " + status);
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException("TV guide request failed");
            try (BufferedInputStream buffered = new BufferedInputStream(connection.getInputStream())) {
                // Detect gzip by its magic bytes, then rewind.
                buffered.mark(2);
                // Because of the short-circuit, the second byte is read only when the first is
                // 0x1f; mark(2) covers both reads, and reset rewinds for the real parse.
                boolean gzip = buffered.read() == 0x1f && buffered.read() == 0x8b;
                buffered.reset();
                // Wrapping the decompressed stream makes the size limit apply to XML bytes, not to
                // compressed bytes.
                InputStream source = new BoundedInputStream(
                        gzip ? new GZIPInputStream(buffered) : buffered, deadline);
                try (InputStream body = source) {
                    return Guide.read(body, locale, now, Collections.emptyMap());
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Enforces the byte limit and the elapsedRealtime deadline before every read, so a slow or
     * endless body is cut off between reads.
     */
    private static final class BoundedInputStream extends FilterInputStream {
        private long remaining = MAX_XML_BYTES;
        private final long deadline;

        BoundedInputStream(InputStream source, long deadline) {
            super(source);
            this.deadline = deadline;
        }

        /**
         * The deadline check comes first and throws InterruptedIOException. load falls back after
         * this exception unless the thread's interrupt flag is set.
         */
        private void check() throws IOException {
            if (Thread.currentThread().isInterrupted()
                    || SystemClock.elapsedRealtime() >= deadline) {
                throw new InterruptedIOException("TV guide time limit reached");
            }
            // Once remaining reaches zero, every further read call fails.
            if (remaining <= 0L) throw new IOException("TV guide exceeds data limit");
        }

        @Override
        public int read() throws IOException {
            check();
            int value = super.read();
            if (value >= 0) remaining--;
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {
            check();
            // The request is clamped to remaining so one read cannot pass the limit; check()
            // ensures remaining is positive, so the cast to int keeps count or a smaller positive
            // value.
            int read = super.read(buffer, offset, (int) Math.min(count, remaining));
            if (read > 0) remaining -= read;
            return read;
        }
    }
}
