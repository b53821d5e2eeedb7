/*
 * Restyles catalog rows by fitting titles to one auto-sized line and binding artwork into an
 * ImageView found near the text. Category rows take their icon from a bundled JSON asset, which is
 * read once into two static maps: one keyed by id plus name and one keyed by name. Channel rows
 * use their own icon URL, with the first icon of the same category id as a backup. Binding shows a
 * memory-cached bitmap at once, or else the logo drawable, then downloads on a four-thread pool
 * and posts the result back to the main looper. A per-view request key drops results that arrive
 * after the view was rebound, and URLs that failed are skipped for one minute.
 */
package com.syreria.upgrade;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Applies category and channel artwork and long-title sizing to catalog rows; artwork loads off the main thread. */
public final class CatalogUi {
    /**
     * Upper bound in bytes on any one download, enforced by read while streaming, so at most 4 MiB
     * of a body is ever buffered.
     */
    private static final int MAX_DOWNLOAD = 4 * 1024 * 1024;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService ARTWORK = Executors.newFixedThreadPool(4);
    /**
     * Holds the last request key given to each ImageView, with weak keys so detached views can be
     * collected. A posted result is applied only if its key still matches, so a row rebound during
     * a download keeps its new art.
     */
    private static final Map<View, String> REQUESTS = new WeakHashMap<>();
    /**
     * Decoded artwork keyed by the cleaned URL, sized by bitmap allocation bytes so the total
     * stays near 20 MiB whatever the entry count.
     */
    private static final LruCache<String, Bitmap> ART =
            new LruCache<String, Bitmap>(20 * 1024 * 1024) {
                @Override protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getAllocationByteCount();
                }
            };
    /**
     * Maps a failed URL to the elapsed-realtime millisecond before which fetch will not retry it;
     * it keeps up to 256 entries and evicts the least recently used.
     */
    private static final LruCache<String, Long> FAILURES = new LruCache<>(256);

    /**
     * Both maps stay null until loadCategoryMap first runs and are never rebuilt afterwards; an
     * unreadable asset leaves them empty rather than null.
     */
    private static Map<String, String> categories;
    private static Map<String, String> categoryNames;

    private CatalogUi() {
    }

    /**
     * Shared canonical form so asset names and on-screen text match: NFKC folds compatibility
     * characters, whitespace runs collapse to one space, and case is lowered with the root locale.
     * Null becomes the empty string.
     */
    private static String normalized(String value) {
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFKC)
                .trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    /**
     * Each row with a non-empty name and an accepted URL is stored under id|name and under name
     * alone; on a duplicate name the later row wins. Any failure is swallowed, including an asset
     * over 128 KiB, and the maps keep whatever rows were added before it.
     */
    private static void loadCategoryMap(Context context) {
        if (categories != null) {
            return;
        }
        Map<String, String> byId = new HashMap<>();
        Map<String, String> byName = new HashMap<>();
        try (InputStream input = context.getAssets().open("syreria-live-category-artwork.json")) {
            JSONArray rows = new JSONArray(new String(read(input, 128 * 1024), "UTF-8"));
            for (int row = 0; row < rows.length(); row++) {
                JSONObject item = rows.getJSONObject(row);
                String name = normalized(item.optString("category_name"));
                String icon = validUrl(item.optString("category_icon"));
                if (!name.isEmpty() && !icon.isEmpty()) {
                    byId.put(item.optString("category_id") + "|" + name, icon);
                    byName.put(name, icon);
                }
            }
        } catch (Exception ignored) {
        }
        categories = byId;
        categoryNames = byName;
    }

    /**
     * Looks up a view by resource name at runtime and returns null when the name has no id in this
     * package or no such view lies under root.
     */
    private static View named(View root, String name) {
        Context context = root.getContext();
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        return id == 0 ? null : root.findViewById(id);
    }

    /**
     * Returns 0 when the drawable is absent, which bind treats as meaning no placeholder.
     */
    private static int logo(Context context) {
        return context.getResources().getIdentifier(
                "ic_app_logo", "drawable", context.getPackageName());
    }

    /**
     * Screens 600dp wide or wider get larger text and icon sizes throughout.
     */
    private static boolean big(Context context) {
        return context.getResources().getConfiguration().screenWidthDp >= 600;
    }

    /**
     * Forces one line with a trailing ellipsis. From API 26 the text shrinks in 1 sp steps between
     * minimum and maximum to fit, while older versions simply use the maximum.
     */
    private static void fit(TextView view, int minimum, int maximum) {
        if (view == null) {
            return;
        }
        view.setSingleLine(true);
        view.setHorizontallyScrolling(false);
        view.setEllipsize(TextUtils.TruncateAt.END);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.setAutoSizeTextTypeUniformWithConfiguration(
                    minimum, maximum, 1, TypedValue.COMPLEX_UNIT_SP);
        } else {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, maximum);
        }
    }

    public static void category(TextView textView, String categoryId, String contentType) {
        if (textView == null || textView.getText() == null) {
            return;
        }
        Context context = textView.getContext();
        loadCategoryMap(context);
        // The label text itself, normalized, selects the icon: first by id|name, then by name
        // alone.
        String name = normalized(textView.getText().toString());
        String icon = categories.get(categoryId + "|" + name);
        if (icon == null) {
            icon = categoryNames.get(name);
        }
        // Movie and series rows are never touched, and other non-live types are skipped only when
        // no icon matched. Null, empty, live and Live TV types continue even without an icon, so
        // bind then shows the logo.
        if ("movie".equals(contentType) || "series".equals(contentType)
                || (icon == null && contentType != null && !contentType.isEmpty()
                && !"live".equals(contentType) && !"Live TV".equals(contentType))) {
            return;
        }
        fit(textView, big(context) ? 12 : 11, big(context) ? 17 : 15);
        ViewParent parent = textView.getParent();
        // Climbs at most three ViewGroup ancestors, searching each subtree for a view named icon;
        // the first ImageView found is resized and bound, and the search ends.
        for (int depth = 0; depth < 3 && parent instanceof ViewGroup; depth++) {
            View found = named((View) parent, "icon");
            if (found instanceof ImageView) {
                ImageView image = (ImageView) found;
                ViewGroup.LayoutParams params = image.getLayoutParams();
                if (params != null) {
                    float density = context.getResources().getDisplayMetrics().density;
                    // For example, at density 2.0 a phone gets 96 by 68 px and a wide screen gets
                    // 128 by 86 px.
                    params.width = Math.round((big(context) ? 64 : 48) * density);
                    params.height = Math.round((big(context) ? 43 : 34) * density);
                    image.setLayoutParams(params);
                }
                image.setAdjustViewBounds(false);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // icon may be null here, in which case bind just shows the logo and starts no
                // download.
                bind(image, icon, null, logo(context));
                return;
            }
            parent = parent.getParent();
        }
    }

    /**
     * Styles a channel row's name, current program and number text, then binds its logo; an
     * explicit nameView takes precedence over the tv_title and tvChannelName lookups.
     */
    public static void channel(View row, String channelIcon, String categoryId,
                               TextView nameView) {
        if (row == null) {
            return;
        }
        Context context = row.getContext();
        TextView name = nameView;
        if (name == null) {
            Object found = named(row, "tv_title");
            if (!(found instanceof TextView)) {
                found = named(row, "tvChannelName");
            }
            if (found instanceof TextView) {
                name = (TextView) found;
            }
        }
        fit(name, big(context) ? 11 : 10, big(context) ? 16 : 14);
        View programFound = named(row, "textViewCurrentProgramName");
        if (programFound instanceof TextView) {
            fit((TextView) programFound, 10, big(context) ? 14 : 12);
        }
        View channelNumberFound = named(row, "textViewChannelNumber");
        if (!(channelNumberFound instanceof TextView)) {
            channelNumberFound = named(row, "tvChannelNumber");
        }
        if (channelNumberFound instanceof TextView) {
            ((TextView) channelNumberFound).setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    big(context) ? 15 : 13);
        }
        View imageFound = named(row, "iv_image");
        if (!(imageFound instanceof ImageView)) {
            imageFound = named(row, "ivChannelLogo");
        }
        if (!(imageFound instanceof ImageView)) {
            return;
        }
        ImageView image = (ImageView) imageFound;
        image.setVisibility(View.VISIBLE);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The text placeholder is hidden because the image view is now always visible.
        if (named(row, "tvLogo") instanceof TextView) {
            named(row, "tvLogo").setVisibility(View.GONE);
        }
        loadCategoryMap(context);
        // The backup is the first icon whose key starts with categoryId|, so HashMap iteration
        // order decides which one when the category has several names.
        String fallback = null;
        if (categoryId != null && !categoryId.isEmpty()) {
            String prefix = categoryId + "|";
            for (Map.Entry<String, String> entry : categories.entrySet()) {
                if (entry.getKey().startsWith(prefix)) {
                    fallback = entry.getValue();
                    break;
                }
            }
        }
        bind(image, channelIcon, fallback, logo(context));
    }

    /**
     * Accepts only http or https URLs of at most 2048 characters that have a host and no user
     * info. A scheme-relative // prefix gets https: prepended, and spaces become %20. Anything
     * else, including null, yields the empty string, which callers treat as no URL.
     */
    private static String validUrl(String value) {
        if (value == null) {
            return "";
        }
        String text = value.trim();
        if (text.startsWith("//")) {
            text = "https:" + text;
        }
        if (text.length() > 2048) {
            return "";
        }
        Uri uri = Uri.parse(text);
        boolean httpsUrl = "https".equalsIgnoreCase(uri.getScheme())
                || "http".equalsIgnoreCase(uri.getScheme());
        return httpsUrl && uri.getHost() != null && uri.getUserInfo() == null
                ? text.replace(" ", "%20") : "";
    }

    /**
     * The request key is registered before anything else so a newer bind on the same view
     * supersedes older pending loads. The backup's cache entry is checked here only when there is
     * no primary URL.
     */
    private static void bind(ImageView view, String primary, String backup, int fallback) {
        String first = validUrl(primary);
        String second = validUrl(backup);
        String request = first + "|" + second;
        REQUESTS.put(view, request);
        Bitmap cached = ART.get(first);
        if (cached == null && first.isEmpty()) {
            cached = ART.get(second);
        }
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        // The placeholder shows while loading and remains if both downloads fail.
        if (fallback != 0) {
            view.setImageResource(fallback);
        }
        if (first.isEmpty() && second.isEmpty()) {
            return;
        }
        // The worker holds the view only weakly so a pending download does not keep a discarded
        // row alive.
        WeakReference<ImageView> reference = new WeakReference<>(view);
        ARTWORK.execute(() -> {
            // The backup is fetched only when the primary is empty or fails.
            Bitmap loaded = fetch(first, 320);
            if (loaded == null) {
                loaded = fetch(second, 320);
            }
            if (loaded != null) {
                final Bitmap finalLoaded = loaded;
                MAIN.post(() -> {
                    ImageView current = reference.get();
                    // Runs on the main thread and skips views that were collected or rebound to a
                    // different key in the meantime.
                    if (current != null && request.equals(REQUESTS.get(current))) {
                        current.setImageBitmap(finalLoaded);
                    }
                });
            }
        });
    }

    /**
     * Returns a cached bitmap if present, or null while the URL is inside its failure window;
     * otherwise it downloads and decodes. Any exception or linkage error, such as a non-200
     * response, an oversized body or undecodable data, records a retry time 60 s ahead and returns
     * null.
     */
    private static Bitmap fetch(String url, int size) {
        if (url.isEmpty()) {
            return null;
        }
        Bitmap cached = ART.get(url);
        if (cached != null) {
            return cached;
        }
        Long failedUntil = FAILURES.get(url);
        if (failedUntil != null && failedUntil > SystemClock.elapsedRealtime()) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(4500);
            connection.setReadTimeout(5500);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) Syreria4K");
            connection.setInstanceFollowRedirects(true);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException();
            }
            byte[] bytes;
            try (InputStream input = connection.getInputStream()) {
                bytes = read(input, MAX_DOWNLOAD);
            }
            // The first pass reads only the dimensions. Raster data reports them, while data that
            // reports no size goes to the SVG branch only if the URL or content type mentions svg.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            Bitmap bitmap;
            if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // Doubles the sample size until the longer side is at most twice size. With size
                // 320 and a 3000 px side: 3000, 1500 and 750 all exceed 640, so inSampleSize ends
                // at 8, giving 375.
                while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > size * 2) {
                    options.inSampleSize *= 2;
                }
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            } else if (url.toLowerCase(Locale.ROOT).contains(".svg")
                    || String.valueOf(connection.getContentType()).contains("svg")) {
                bitmap = svg(bytes, size);
            } else {
                bitmap = null;
            }
            if (bitmap == null) {
                throw new IOException();
            }
            ART.put(url, bitmap);
            return bitmap;
        } catch (Exception | LinkageError ignored) {
            FAILURES.put(url, SystemClock.elapsedRealtime() + 60_000L);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Renders the document into a size by size picture and rasterizes it at ARGB_8888, so the
     * result is always square, for example 320 by 320.
     */
    private static Bitmap svg(byte[] bytes, int size) throws Exception {
        Picture picture = SVG.getFromInputStream(new ByteArrayInputStream(bytes))
                .renderToPicture(size, size);
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        new Canvas(output).drawPicture(picture);
        return output;
    }

    /**
     * Buffers the whole stream but fails as soon as the running total would pass limit, so
     * oversized bodies are never fully held.
     */
    private static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (output.size() + count > limit) {
                throw new IOException("Artwork exceeds size limit");
            }
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }
}
