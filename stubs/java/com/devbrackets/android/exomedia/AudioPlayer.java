/*
 * Stand-in for ExoMedia's AudioPlayer (ExoPlayer is not served here), handing on to Android's
 * MediaPlayer. A failure of the media player, or an exception it throws, reaches the
 * OnErrorListener, never the caller.
 */
package com.devbrackets.android.exomedia;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

import java.io.IOException;

public class AudioPlayer {

    private final Context context;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private OnErrorListener errorListener;
    private OnPreparedListener preparedListener;
    private boolean active;

    public AudioPlayer(Context context) {
        this.context = context;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                active = true;
                if (preparedListener != null) {
                    preparedListener.onPrepared();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return reportError(new IOException("Media player error " + what + ", " + extra));
            }
        });
    }

    private boolean reportError(Exception e) {
        active = false;
        return errorListener != null && errorListener.onError(e);
    }

    public void setVolume(float left, float right) {
        mediaPlayer.setVolume(left, right);
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setDataSource(Uri uri) {
        try {
            mediaPlayer.setDataSource(context, uri);
        } catch (IOException | RuntimeException e) {
            reportError(e);
        }
    }

    public void prepareAsync() {
        try {
            mediaPlayer.prepareAsync();
        } catch (RuntimeException e) {
            reportError(e);
        }
    }

    public boolean isPlaying() {
        try {
            return mediaPlayer.isPlaying();
        } catch (RuntimeException e) {
            return false;
        }
    }

    public boolean isActive() {
        return active;
    }

    public void start() {
        try {
            mediaPlayer.start();
        } catch (RuntimeException e) {
            reportError(e);
        }
    }

    public void stopPlayback() {
        if (active) {
            active = false;
            mediaPlayer.stop();
        }
    }

    public void reset() {
        active = false;
        mediaPlayer.reset();
    }

    public void release() {
        active = false;
        mediaPlayer.release();
    }
}
