/*
 * The MediaPlayer and the Surface come and go independently: prepare() attaches an existing
 * surface to the new player, and onSurfaceTextureAvailable attaches a new surface to an existing
 * player. The prepared and playWhenPrepared fields let start, pause and isPlaying work before
 * preparation ends. setVideoFilePath must come before prepare, and detaching from the window
 * releases the player.
 */
package com.calculator.calculatorplus.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.ox.component.log.Logger;

import java.io.IOException;

/**
 * Plays a video file on a TextureView with a MediaPlayer. start() before the player is prepared
 * plays as soon as it is.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = "TextureVideoView";

    private MediaPlayer mediaPlayer;
    private Surface surface;
    private String videoPath;
    private boolean looping;
    private ScaleManager.ScaleType scaleType;
    /**
     * Guards every call that needs a prepared player; release clears it together with the player.
     */
    private boolean prepared;
    /**
     * The wish to play, kept apart from the player's state so that a start() made before
     * preparation is honoured in onPrepared.
     */
    private boolean playWhenPrepared;

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setPlayLooping(boolean looping) {
        this.looping = looping;
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(looping);
        }
    }

    public void setScaleType(ScaleManager.ScaleType scaleType) {
        this.scaleType = scaleType;
        applyScale();
    }

    public void setVideoFilePath(String path) {
        videoPath = path;
    }

    public void prepare() {
        // Any earlier player is released first, so calling prepare again starts over with a fresh
        // player.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setLooping(looping);
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                applyScale();
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                applyScale();
                if (playWhenPrepared) {
                    mp.start();
                }
            }
        });
        try {
            mediaPlayer.setDataSource(videoPath);
            // prepareAsync returns at once; playback begins in onPrepared if start() was already
            // called.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Logger.warn(TAG, "cannot play " + videoPath + ": " + e);
            // On failure the player is released and prepared stays false, so later start() calls
            // only record the wish.
            release();
        }
    }

    public void start() {
        playWhenPrepared = true;
        if (prepared && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        playWhenPrepared = false;
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /** True while playing, and while waiting to play once prepared. */
    public boolean isPlaying() {
        // Before preparation this reports the wish instead, so isPlaying() answers true right
        // after a start().
        return prepared ? mediaPlayer.isPlaying() : playWhenPrepared;
    }

    private void release() {
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void applyScale() {
        // The video's size is unknown until preparation, so scaling waits; onPrepared runs it
        // again.
        if (!prepared) {
            return;
        }
        Matrix matrix = ScaleManager.getScaleMatrix(scaleType, getWidth(), getHeight(),
                mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        if (matrix != null) {
            setTransform(matrix);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Each texture gets its own Surface wrapper, which is released in
        // onSurfaceTextureDestroyed.
        surface = new Surface(surfaceTexture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
        applyScale();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        applyScale();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
        }
        surface.release();
        surface = null;
        // Returning true tells TextureView it may release the SurfaceTexture now, since nothing
        // here keeps drawing to it.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared so a later prepare after reattaching does not start playing without a new
        // start() call.
        playWhenPrepared = false;
        release();
        super.onDetachedFromWindow();
    }
}
