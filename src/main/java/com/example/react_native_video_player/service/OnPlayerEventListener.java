package com.example.react_native_video_player.service;

import android.media.MediaPlayer;

import com.example.react_native_video_player.model.Music;

/**
 * Callbacks that AudioPlayer sends to each registered listener.
 */
public interface OnPlayerEventListener {

    /** A new source was handed to play. */
    void onChange(Music music);

    void onPlayerStart();

    void onPlayerPause();

    /** The position in ms, sent on a fixed interval while playing. */
    void onPublish(int progress);

    void onBufferingUpdate(int percent);

    /** Playback reached the end of the media. */
    void onFinish();

    /** The player is prepared; the listener starts it with AudioPlayer.startPlayer(mp). */
    void onPrepared(MediaPlayer mp);

    /** The player failed with MediaPlayer's what code. */
    void onError(int what);

    /** Sent with onPublish while playing. */
    void onPlaying(MediaPlayer mediaPlayer);

    void onSeekComplete();
}
