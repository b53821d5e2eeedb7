/*
 * Stand-in for ijkplayer's IMediaPlayer, which no registry serves: only the members the live player
 * activity calls, each one Playback's proxy maps onto ExoPlayer, and the listeners it registers.
 */
package tv.danmaku.ijk.media.player;

import android.view.Surface;
import android.view.SurfaceHolder;

public interface IMediaPlayer {
    void setDataSource(String path);

    void prepareAsync();

    void start();

    void release();

    void setDisplay(SurfaceHolder holder);

    void setSurface(Surface surface);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnErrorListener(OnErrorListener listener);

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }
}
