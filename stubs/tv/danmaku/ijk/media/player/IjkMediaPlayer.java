/*
 * Stand-in for ijkplayer's native IjkMediaPlayer, which no registry serves: it renders nothing. It
 * keeps the source, surface and listeners it is given and its playing and released state;
 * prepareAsync posts onPrepared to the main looper when a source is set, or onError(1, 0) when not.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

public class IjkMediaPlayer implements IMediaPlayer {
    public String dataSource;
    /** Only one of display and surface is set at a time: the later call replaces the other. */
    public SurfaceHolder display;
    public Surface surface;
    public OnPreparedListener onPreparedListener;
    public OnErrorListener onErrorListener;
    public boolean playing;
    public boolean released;

    @Override
    public void setDataSource(String path) {
        dataSource = path;
    }

    @Override
    public void prepareAsync() {
        boolean hasSource = dataSource != null;
        // A player released before the post runs reports nothing.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (released) {
                return;
            }
            if (hasSource) {
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(this);
                }
            } else if (onErrorListener != null) {
                onErrorListener.onError(this, 1, 0);
            }
        });
    }

    @Override
    public void start() {
        playing = !released;
    }

    @Override
    public void release() {
        released = true;
        playing = false;
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        display = holder;
        surface = null;
    }

    @Override
    public void setSurface(Surface value) {
        surface = value;
        display = null;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }
}
