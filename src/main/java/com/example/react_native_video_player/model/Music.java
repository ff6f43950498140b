package com.example.react_native_video_player.model;

/**
 * The item being played: the source that AudioPlayer.play was given.
 */
public class Music {
    public final String path;

    public Music(String path) {
        this.path = path;
    }
}
