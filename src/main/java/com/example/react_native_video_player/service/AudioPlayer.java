/*
 * A single AudioPlayer, reached through get(), wraps one MediaPlayer whose callbacks init wires to
 * fan out to the listeners in the order they were added. play resets the player, loads the source
 * and prepares it asynchronously. The prepared callback goes to the listeners, and a listener's
 * startPlayer call begins playback and a main-looper loop that publishes the position every 300
 * ms. The prepared, completion and error callbacks and the control calls all update the state
 * field, and the guards read it, so init must run before anything can play.
 */
package com.example.react_native_video_player.service;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.example.react_native_video_player.model.Music;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the one MediaPlayer and forwards its events to the registered listeners. There is no player
 * before init and after releasePlayer; then every player call does nothing. The player's state is
 * kept so that no call reaches MediaPlayer in a state where MediaPlayer would refuse it.
 */
public class AudioPlayer {

    private static final String TAG = AudioPlayer.class.getSimpleName();
    // 播放进度的发布间隔 (ms)
    private static final long TIME_UPDATE = 300L;

    /**
     * Mirrors MediaPlayer's own states as far as this class moves it; PREPARING is left only
     * through the prepared or error callback.
     */
    private enum State {
        IDLE,
        PREPARING,
        PREPARED,
        PLAYING,
        PAUSED,
        COMPLETED,
        STOPPED,
        ERROR
    }

    /**
     * Created lazily by get() and then kept; init gives it a player and releasePlayer takes the
     * player away, but the instance itself stays.
     */
    private static AudioPlayer instance;

    /**
     * Notified in the order they were added; a listener added twice is still called once.
     */
    private final List<OnPlayerEventListener> listeners = new ArrayList<>();
    private MediaPlayer mediaPlayer;
    /**
     * Set by init to the context's main looper, so the publish loop runs on the main thread.
     */
    private Handler handler;
    private State state = State.IDLE;

    /**
     * Started at 0 ms, it reports at 0, 300, 600 ms and so on. Once pause, completion, error or
     * release changes the state, the next run just returns and the chain ends.
     */
    private final Runnable publishRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself once playback is no longer running.
            if (state == State.PLAYING) {
                for (OnPlayerEventListener listener : listeners) {
                    listener.onPublish(mediaPlayer.getCurrentPosition());
                    listener.onPlaying(mediaPlayer);
                }
                handler.postDelayed(this, TIME_UPDATE);
            }
        }
    };

    public static AudioPlayer get() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    private AudioPlayer() {
    }

    /**
     * Creates a new player and handler and wires MediaPlayer's callbacks to the listeners; the
     * prepared, completion and error callbacks also move the state so later guards see it.
     */
    public void init(Context context) {
        handler = new Handler(context.getMainLooper());
        mediaPlayer = new MediaPlayer();
        state = State.IDLE;
        mediaPlayer.setOnPreparedListener(mp -> {
            state = State.PREPARED;
            for (OnPlayerEventListener listener : listeners) {
                listener.onPrepared(mp);
            }
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            // COMPLETED still counts as prepared, so a completed player can be started again or
            // sought.
            state = State.COMPLETED;
            for (OnPlayerEventListener listener : listeners) {
                listener.onFinish();
            }
        });
        // Buffering and seek callbacks pass through without touching the state.
        mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> {
            for (OnPlayerEventListener listener : listeners) {
                listener.onBufferingUpdate(percent);
            }
        });
        mediaPlayer.setOnSeekCompleteListener(mp -> {
            for (OnPlayerEventListener listener : listeners) {
                listener.onSeekComplete();
            }
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            // ERROR fails every guard, so start, pause, stop and seek do nothing until play resets
            // the player.
            state = State.ERROR;
            for (OnPlayerEventListener listener : listeners) {
                listener.onError(what);
            }
            // Handled: MediaPlayer sends no completion after the error.
            return true;
        });
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void addOnPlayEventListener(OnPlayerEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeOnPlayEventListener(OnPlayerEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Resets first, since setDataSource is refused unless the player is idle. If setDataSource or
     * prepareAsync throws, the error is logged, the state stays IDLE and no listener hears
     * onChange; otherwise PREPARING holds until the prepared or error callback.
     */
    public void play(String source) {
        if (mediaPlayer == null) {
            return;
        }
        Music music = new Music(source);
        try {
            mediaPlayer.reset();
            state = State.IDLE;
            mediaPlayer.setDataSource(source);
            mediaPlayer.prepareAsync();
            state = State.PREPARING;
            for (OnPlayerEventListener listener : listeners) {
                listener.onChange(music);
            }
        } catch (Exception e) {
            Log.e(TAG, "play " + source, e);
        }
    }

    /**
     * The guard reads this class's state, not mp's, so from IDLE, PREPARING, STOPPED or ERROR the
     * call is ignored. Removing before posting keeps a single publish chain, and the post runs the
     * first publish on the next main-loop turn.
     */
    public void startPlayer(MediaPlayer mp) {
        // MediaPlayer starts from prepared, paused or completed.
        if (state == State.PREPARED || state == State.PAUSED || state == State.COMPLETED) {
            mp.start();
            state = State.PLAYING;
            handler.removeCallbacks(publishRunnable);
            handler.post(publishRunnable);
            for (OnPlayerEventListener listener : listeners) {
                listener.onPlayerStart();
            }
        }
    }

    public void startPlayer() {
        startPlayer(mediaPlayer);
    }

    /**
     * A queued publish then finds PAUSED and stops the loop.
     */
    public void pausePlayer() {
        if (state == State.PLAYING) {
            mediaPlayer.pause();
            state = State.PAUSED;
            for (OnPlayerEventListener listener : listeners) {
                listener.onPlayerPause();
            }
        }
    }

    /**
     * Any state other than PLAYING tries to start, which startPlayer ignores unless the player is
     * prepared, paused or completed.
     */
    public void playPause() {
        if (state == State.PLAYING) {
            pausePlayer();
        } else {
            startPlayer();
        }
    }

    /**
     * STOPPED is outside isPrepared and outside startPlayer's guard, so after a stop, seek, stop
     * and start all do nothing until play prepares again.
     */
    public void stopPlayer() {
        if (isPrepared()) {
            mediaPlayer.stop();
            state = State.STOPPED;
        }
    }

    /**
     * Setting IDLE also makes a publish still queued skip the now-null player, and makes every
     * guard fail until init runs again.
     */
    public void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            state = State.IDLE;
        }
    }

    /**
     * msec is in milliseconds; the call is ignored while idle, preparing, stopped or in error.
     */
    public void seekTo(int msec) {
        if (isPrepared()) {
            mediaPlayer.seekTo(msec);
        }
    }

    /** Whether the player holds prepared media that MediaPlayer may stop or seek. */
    private boolean isPrepared() {
        return state == State.PREPARED || state == State.PLAYING || state == State.PAUSED
                || state == State.COMPLETED;
    }
}
