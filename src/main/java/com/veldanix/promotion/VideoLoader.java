/*
 * Wraps one MediaPlayer preparation and reports exactly one outcome. The finished flag makes
 * prepared, error and timeout exclusive: whichever comes first wins and the rest are ignored. The
 * timeout runs on a main-looper handler, the same thread as the player callbacks, so the flag
 * needs no locking. A static field points at the most recently started loader, so another screen
 * can pick up the prepared player.
 */
package com.veldanix.promotion;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

/**
 * Prepares a MediaPlayer for the video URL and tells the listener whether it was prepared in time,
 * failed, or timed out. A failed or timed-out loader releases its player. Start it on the UI thread,
 * where the player's callbacks arrive.
 */
public class VideoLoader implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    /**
     * Set by start and cleared by release only while it still points here, so an older loader's
     * release leaves a newer loader in place.
     */
    private static VideoLoader currentInstance;

    private final long timeout;
    private final String url;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private Listener listener;
    /**
     * Never reset, so a loader reports once; it is set before release and the listener call.
     */
    private boolean finished;

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!finished) {
                finished = true;
                release();
                listener.onVideoTimedOut(VideoLoader.this);
            }
        }
    };

    public VideoLoader(long timeout, String url) {
        this.timeout = timeout;
        this.url = url;
    }

    /**
     * The loader started last, until it is released.
     */
    public static VideoLoader getCurrentInstance() {
        return currentInstance;
    }

    /**
     * Must be set before start, since every outcome calls the listener without a null check.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void start() {
        currentInstance = this;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource(url);
        } catch (Exception ex) {
            ex.printStackTrace();
            // A setDataSource failure goes through the normal error path at once, so the listener
            // hears MEDIA_ERROR_UNKNOWN and no timeout is ever posted.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        // Posted before prepareAsync so the timeout covers the whole preparation; with a 1000 ms
        // timeout and a 5000 ms preparation the runnable wins.
        handler.postDelayed(timeoutRunnable, timeout);
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Unlike the other outcomes this keeps the player, which the listener or
        // getCurrentInstance's caller now uses.
        if (!finished) {
            finished = true;
            handler.removeCallbacks(timeoutRunnable);
            listener.onVideoPrepared(this);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (!finished) {
            finished = true;
            release();
            listener.onVideoError(this, what);
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call an
        // OnCompletionListener.
        return true;
    }

    /**
     * Can run more than once, since the player is nulled after its first release.
     */
    public void release() {
        handler.removeCallbacks(timeoutRunnable);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (currentInstance == this) {
            currentInstance = null;
        }
    }

    public interface Listener {
        void onVideoPrepared(VideoLoader loader);
        void onVideoError(VideoLoader loader, int error);
        void onVideoTimedOut(VideoLoader loader);
    }
}
