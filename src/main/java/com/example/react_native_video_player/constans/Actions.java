/*
 * String constants naming a play-video action and a stop action.
 */
package com.example.react_native_video_player.constans;

public interface Actions {
    String ACTION_PLAY_VIDEO = "com.caimi.miser.play_video";
    String ACTION_STOP = "com.caimi.miser.stop";
}
