/*
 * Plays the live stream in the "url" extra. The ijkplayer stand-in is put behind Playback's proxy,
 * so ExoPlayer plays the stream and the stand-in takes over when ExoPlayer cannot open it. The
 * video surface is a TextureView carrying LivePicture's clarity filter when LivePicture allows it,
 * otherwise a SurfaceView. Playback starts once prepared; an error closes the player. A missing URL
 * finishes at once.
 */
package com.zenvizo.xtreamproiptv.player

import android.graphics.SurfaceTexture
import android.os.Bundle
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.syreria.upgrade.LivePicture
import com.syreria.upgrade.Playback
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class StreamLivePlayerActivity : AppCompatActivity() {

    var url: String? = null

    /** The player Playback falls back to; it is also released through the proxy. */
    val ijkPlayer = IjkMediaPlayer()

    /** Playback's proxy in front of ijkPlayer (or ijkPlayer itself where Playback cannot wrap). */
    lateinit var player: IMediaPlayer

    /** The surface wrapping the TextureView's texture, released with the player. */
    private var surface: Surface? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val stream = intent.getStringExtra("url")
        if (stream == null) {
            finish()
            return
        }
        url = stream
        player = Playback.wrap(this, ijkPlayer) as IMediaPlayer
        player.setOnPreparedListener(IMediaPlayer.OnPreparedListener { mp -> mp.start() })
        player.setOnErrorListener(IMediaPlayer.OnErrorListener { _, _, _ ->
            finish()
            true
        })

        val video = if (LivePicture.surfaceType(this, 1) == 2) {
            TextureView(this).also { view ->
                LivePicture.configure(view)
                view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                        surface = Surface(texture)
                        player.setSurface(surface)
                    }

                    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
                    }

                    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean = true

                    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
                    }
                }
            }
        } else {
            SurfaceView(this).also { view ->
                view.holder.addCallback(object : SurfaceHolder.Callback {
                    override fun surfaceCreated(holder: SurfaceHolder) {
                        player.setDisplay(holder)
                    }

                    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                    }

                    override fun surfaceDestroyed(holder: SurfaceHolder) {
                    }
                })
            }
        }
        setContentView(FrameLayout(this).apply {
            addView(video, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        })

        player.setDataSource(stream)
        player.prepareAsync()
    }

    override fun onDestroy() {
        if (::player.isInitialized) {
            player.release()
        }
        surface?.release()
        super.onDestroy()
    }
}
