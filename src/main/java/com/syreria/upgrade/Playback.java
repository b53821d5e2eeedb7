/*
 * Puts a dynamic proxy of the IMediaPlayer interface in front of an existing player object and
 * sends its calls to a Media3 ExoPlayer. wrap builds the proxy. invoke records listener
 * registrations and setter calls and maps each interface method onto the ExoPlayer. The
 * Player.Listener callbacks turn ExoPlayer state changes into calls on the registered listeners,
 * made by reflection. If the data source is not a Uri or String, if prepareAsync arrives with no
 * stream, or if ExoPlayer fails before its first frame, usePrevious releases ExoPlayer and replays
 * the recorded calls on the previous player, which then receives every later call directly.
 */
package com.syreria.upgrade;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class Playback implements InvocationHandler, Player.Listener {
    /**
     * Loaded by name through the previous player's class loader without initializing it, so the
     * proxy implements the same interface type the caller holds.
     */
    private static final String API = "tv.danmaku.ijk.media.player.IMediaPlayer";
    private static final String TAG = "LumenPlayback";

    private final Class<?> contract;
    /**
     * The wrapped player: it receives every call once fallback is set, and always receives
     * release.
     */
    private final Object previous;
    private final ExoPlayer player;
    private final DefaultHttpDataSource.Factory http;
    /**
     * Keyed by the setOn... method name, so a later registration replaces an earlier one; callback
     * reads listeners from here.
     */
    private final Map<String, Object> listeners = new HashMap<>();
    /**
     * Insertion order is kept, so replay follows the order in which each setter was first called;
     * putting an existing key again replaces its call but keeps its place.
     */
    private final Map<String, Call> properties = new LinkedHashMap<>();
    /**
     * Set by wrap after construction and passed as the first callback argument, so listeners see
     * the proxy rather than this handler.
     */
    private Object proxy;
    private Uri stream;
    /**
     * The last setDataSource and prepareAsync calls, replayed after the properties in usePrevious
     * and cleared by reset.
     */
    private Call source;
    private Call prepare;
    private SurfaceHolder screen;
    private boolean keepScreenOn;
    private boolean ready;
    private boolean buffering;
    /**
     * Once true, player errors go to the error listener instead of triggering fallback.
     */
    private boolean frameRendered;
    /**
     * One-way switch: nothing sets it back to false.
     */
    private boolean fallback;

    /**
     * Throws ClassNotFoundException when the interface is not visible to that loader; wrap catches
     * it.
     */
    private Playback(Context context, Object previous) throws ClassNotFoundException {
        this.previous = previous;
        contract = Class.forName(API, false, previous.getClass().getClassLoader());
        // Kept as a field because setDataSource later replaces its default request properties, so
        // headers reach requests made through this factory.
        http = new DefaultHttpDataSource.Factory()
            .setUserAgent("Lumen 4K")
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(20000)
            .setAllowCrossProtocolRedirects(true);
        Context application = context.getApplicationContext();
        // Media is read through a DefaultDataSource that wraps the HTTP factory, so HTTP requests
        // use the timeouts and user agent above.
        player = new ExoPlayer.Builder(
            application,
            new DefaultRenderersFactory(application).setEnableDecoderFallback(true),
            new DefaultMediaSourceFactory(new DefaultDataSource.Factory(application, http))
        ).build();
        // The false argument leaves audio focus unmanaged by ExoPlayer.
        player.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build(), false);
        player.addListener(this);
    }

    public static Object wrap(Context context, Object previous) {
        // A null player or an API level below 23 gets the original object back unchanged.
        if (previous == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return previous;
        try {
            Playback playback = new Playback(context, previous);
            // The proxy is stored before it is returned because callbacks pass it to listeners.
            playback.proxy = Proxy.newProxyInstance(
                playback.contract.getClassLoader(), new Class<?>[]{playback.contract}, playback);
            return playback.proxy;
        } catch (RuntimeException | ClassNotFoundException | LinkageError failure) {
            Log.w(TAG, "Media3 unavailable on this device");
            return previous;
        }
    }

    @Override
    public Object invoke(Object target, Method method, Object[] arguments) throws Throwable {
        String name = method.getName();
        // Object methods never reach either player: equals compares proxy identity, hashCode is
        // the identity hash, and any other Object method, such as toString, gets a fixed label.
        if (method.getDeclaringClass() == Object.class) {
            switch (name) {
                case "equals":
                    return target == arguments[0];
                case "hashCode":
                    return System.identityHashCode(target);
                default:
                    return "Lumen Media3 1.11.1";
            }
        }

        // Once switched to the previous player, every call goes straight to it.
        Call call = new Call(method, arguments);
        if (fallback) return call.on(previous);

        // Registrations are stored for callbacks and for replay, but are not forwarded to the
        // previous player until fallback.
        if (name.startsWith("setOn")) {
            listeners.put(name, arguments[0]);
            properties.put(name, call);
            return null;
        }

        switch (name) {
            case "setDataSource":
                // Stored before the type check, so a fallback right here still replays this call
                // on the previous player.
                source = call;
                // With a Context first, as in (Context, Uri, headers), the source is at index 1;
                // otherwise it is at index 0.
                Object data = arguments[arguments[0] instanceof Context ? 1 : 0];
                if (!(data instanceof Uri) && !(data instanceof String)) {
                    usePrevious();
                    return null;
                }
                stream = data instanceof Uri ? (Uri) data : Uri.parse((String) data);
                Map<String, String> headers = new HashMap<>();
                // Headers are read only from a three-argument call; entries whose key or value is
                // not a String are dropped.
                if (arguments.length == 3 && arguments[2] instanceof Map) {
                    for (Map.Entry<?, ?> item : ((Map<?, ?>) arguments[2]).entrySet()) {
                        if (item.getKey() instanceof String && item.getValue() instanceof String) {
                            headers.put((String) item.getKey(), (String) item.getValue());
                        }
                    }
                }
                // An empty map is still applied, so a call without headers clears those from an
                // earlier source.
                http.setDefaultRequestProperties(headers);
                return null;
            case "prepareAsync":
                // Stored before the stream check so usePrevious can replay it; the flags are reset
                // so the next STATE_READY fires onPrepared again and an early error can still fall
                // back.
                prepare = call;
                if (stream == null) {
                    usePrevious();
                    return null;
                }
                frameRendered = false;
                ready = false;
                buffering = false;
                player.setMediaItem(MediaItem.fromUri(stream));
                player.prepare();
                return null;
            case "setDisplay":
                properties.remove("setSurface");
                properties.put(name, call);
                screen = (SurfaceHolder) arguments[0];
                player.setVideoSurfaceHolder(screen);
                // Keep-screen-on takes effect only through a SurfaceHolder; a plain Surface from
                // setSurface never gets it.
                updateScreen();
                return null;
            case "setSurface":
                properties.remove("setDisplay");
                properties.put(name, call);
                player.setVideoSurface((Surface) arguments[0]);
                return null;
            case "setScreenOnWhilePlaying":
                properties.put(name, call);
                keepScreenOn = (Boolean) arguments[0];
                updateScreen();
                return null;
            case "setVolume":
                properties.put(name, call);
                // The two channel volumes are averaged, e.g. 1.0 and 0.5 give 0.75.
                player.setVolume((((Float) arguments[0]) + ((Float) arguments[1])) / 2f);
                return null;
            case "setLooping":
                properties.put(name, call);
                player.setRepeatMode((Boolean) arguments[0] ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
                return null;
            case "setAudioStreamType":
            case "setWakeMode":
            case "setKeepInBackground":
            case "setLogEnabled":
                // Recorded only for replay on the previous player; ExoPlayer ignores them.
                properties.put(name, call);
                return null;
            case "getDataSource":
                return stream == null ? null : stream.toString();
            case "getCurrentPosition":
                return player.getCurrentPosition();
            case "getDuration":
                // An unknown duration is reported as 0 instead of C.TIME_UNSET.
                return player.getDuration() == C.TIME_UNSET ? 0L : player.getDuration();
            case "getVideoWidth":
                return Math.max(0, player.getVideoSize().width);
            case "getVideoHeight":
                return Math.max(0, player.getVideoSize().height);
            case "getVideoSarNum":
                // The pixel aspect ratio becomes a fraction over 1000, e.g. 1.333 gives 1333/1000
                // with getVideoSarDen.
                return Math.round(player.getVideoSize().pixelWidthHeightRatio * 1000f);
            case "getVideoSarDen":
                return 1000;
            case "getAudioSessionId":
                return player.getAudioSessionId();
            case "getMediaInfo":
                return null;
            case "getTrackInfo":
                // An empty array of the declared element type, so the caller gets a correctly
                // typed result.
                return Array.newInstance(method.getReturnType().getComponentType(), 0);
            case "isLooping":
                return player.getRepeatMode() == Player.REPEAT_MODE_ONE;
            case "isPlayable":
                return ready;
            case "isPlaying":
                return player.isPlaying();
            case "start":
                player.play();
                return null;
            case "pause":
                player.pause();
                return null;
            case "seekTo":
                // onSeekComplete fires right after the seek is issued, without waiting for
                // ExoPlayer to finish it.
                player.seekTo((Long) arguments[0]);
                callback("setOnSeekCompleteListener", "onSeekComplete", proxy);
                return null;
            case "stop":
                player.stop();
                return null;
            case "reset":
                // Listeners, recorded properties and fallback survive reset; with stream cleared,
                // a prepareAsync before a new setDataSource falls back.
                player.stop();
                player.clearMediaItems();
                source = null;
                prepare = null;
                stream = null;
                ready = false;
                return null;
            case "release":
                // The previous player is released as well, since nothing else releases it while
                // the proxy is in use.
                player.release();
                call.on(previous);
                return null;
            default:
                // Interface methods not handled above throw to the caller.
                throw new UnsupportedOperationException(name);
        }
    }

    private void updateScreen() {
        if (screen != null) screen.setKeepScreenOn(keepScreenOn);
    }

    /**
     * Calls the first public method on the listener whose name and argument count match, without
     * checking parameter types, and returns null when no listener is registered.
     */
    private Object callback(String registration, String name, Object... values) {
        Object listener = listeners.get(registration);
        if (listener == null) return null;
        try {
            for (Method candidate : listener.getClass().getMethods()) {
                if (candidate.getName().equals(name)
                    && candidate.getParameterTypes().length == values.length) {
                    candidate.setAccessible(true);
                    return candidate.invoke(listener, values);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException failure) {
            Log.w(TAG, "Player callback failed: " + name);
        }
        return null;
    }

    // Hands playback to the previous player and replays the recorded calls on it.
    private void usePrevious() throws Throwable {
        // The flag is set before ExoPlayer is released so that its late state callbacks are
        // ignored; properties replay before the source, and the source before prepare, which the
        // previous player needs to prepare.
        fallback = true;
        player.release();
        for (Call property : properties.values()) property.on(previous);
        if (source != null) source.on(previous);
        if (prepare != null) prepare.on(previous);
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // After fallback the previous player reports state itself, so ExoPlayer events are
        // dropped.
        if (fallback) return;
        if (state == Player.STATE_BUFFERING) {
            buffering = true;
            // Entering buffering sends MEDIA_INFO_BUFFERING_START, and leaving it on ready sends
            // MEDIA_INFO_BUFFERING_END.
            callback("setOnInfoListener", "onInfo", proxy, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        } else if (state == Player.STATE_READY) {
            // onPrepared fires only on the first ready state after each prepareAsync.
            if (!ready) {
                ready = true;
                callback("setOnPreparedListener", "onPrepared", proxy);
            }
            if (buffering) {
                buffering = false;
                callback("setOnInfoListener", "onInfo", proxy, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
            }
            callback("setOnBufferingUpdateListener", "onBufferingUpdate", proxy,
                player.getBufferedPercentage());
        } else if (state == Player.STATE_ENDED && ready) {
            callback("setOnCompletionListener", "onCompletion", proxy);
        }
    }

    @Override
    public void onVideoSizeChanged(VideoSize size) {
        // The aspect ratio is passed as a numerator over 1000, as getVideoSarNum returns it.
        callback("setOnVideoSizeChangedListener", "onVideoSizeChanged", proxy, size.width,
            size.height, Math.round(size.pixelWidthHeightRatio * 1000f), 1000);
    }

    @Override
    public void onRenderedFirstFrame() {
        // From here on, errors are reported instead of causing fallback; listeners get
        // MEDIA_INFO_VIDEO_RENDERING_START.
        frameRendered = true;
        Log.i(TAG, "Media3 1.11.1 rendered the first frame");
        callback("setOnInfoListener", "onInfo", proxy, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // An error before the first frame hands playback to the previous player; if the replay
        // itself throws, the error goes to the error listener with MEDIA_ERROR_UNKNOWN and the
        // Media3 error code.
        if (!frameRendered && !fallback) {
            Log.w(TAG, "Media3 could not open the media: " + error.getErrorCodeName());
            try {
                usePrevious();
                return;
            } catch (Throwable failure) {
                Log.w(TAG, "The compatibility player could not open the media");
            }
        }
        callback("setOnErrorListener", "onError", proxy, MediaPlayer.MEDIA_ERROR_UNKNOWN, error.errorCode);
    }

    /**
     * One recorded interface call that can be invoked again on another object; on rethrows the
     * target's own exception instead of the reflection wrapper.
     */
    private static final class Call {
        final Method method;
        final Object[] values;

        Call(Method method, Object[] values) {
            this.method = method;
            this.values = values;
        }

        Object on(Object target) throws Throwable {
            try {
                return method.invoke(target, values);
            } catch (InvocationTargetException failure) {
                throw failure.getCause();
            }
        }
    }
}
