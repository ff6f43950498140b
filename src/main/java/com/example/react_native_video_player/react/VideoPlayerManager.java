/*
 * Exposes VideoPlayerView to React Native as the native component "RNTVideoPlayer". The src,
 * playState, rate, seek and volume props and the five named commands from JS are forwarded to the
 * view. The view's events are registered as direct events under the names held in VideoEvent. The
 * manager tracks only the most recently created view in mVideoPlayerView, which is cleared when
 * that same view is dropped and is the only view told to recover its player on host pause.
 */
package com.example.react_native_video_player.react;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.annotation.Nullable;
import android.util.Log;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class VideoPlayerManager extends SimpleViewManager<VideoPlayerView>
        implements LifecycleEventListener {

    /**
     * toString yields the JS event name. The same string is both registered in
     * getExportedCustomDirectEventTypeConstants and emitted by VideoPlayerView, so renaming a
     * value changes the handler prop JS must use.
     */
    public enum VideoEvent {
        EVENT_ON_PLAYING("onPlaying"),
        EVENT_ERROR("onError"),
        EVENT_ON_FINISH("onFinish"),
        EVENT_ON_BUFFER("onBuffer"),
        EVENT_ON_PUBLISH("onPublish"),
        EVENT_ON_SEEK_COMPLETE("onSeekComplete"),
        EVENT_ON_ON_LOAD("onLoad"),
        EVENT_ON_HOST_PAUSE("onHostPause");

        private String mName;

        VideoEvent(String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }

    }

    private static final String TAG = VideoPlayerManager.class.getSimpleName();
    /**
     * The component name JS uses to look up this native view; it is not declared final.
     */
    private static String REACT_CLASS = "RNTVideoPlayer";

    private static final String PROP_VOLUME = "volume";
    private static final String PROP_RATE = "rate";
    private static final String PROP_SEEK = "seek";
    private static final String PROP_SOURCE = "src";
    private static final String PROP_PLAY_STATE = "playState";
    private static final String PROP_STYLE = "style";
    private static final String MEDIA_TYPE = "video";

    /**
     * Each command name maps to an id in getCommandsMap, and receiveCommand switches on those ids,
     * so a name, its id and its case must change together.
     */
    private static final String COMMAND_PLAY_SRC_NAME = "playWithSrc";
    private static final String COMMAND_PLAY_OR_PAUSE = "playOrPause";
    private static final String COMMAND_PLAY = "play";
    private static final String COMMAND_PAUSE = "pause";
    private static final String COMMAND_STOP = "stop";
    private static final int COMMAND_PLAY_SRC_ID = 1;
    private static final int COMMAND_PLAY_OR_PAUSE_ID = 2;
    private static final int COMMAND_PLAY_ID = 3;
    private static final int COMMAND_PAUSE_ID = 4;
    private static final int COMMAND_STOP_ID = 5;

    private Context mContext;

    /**
     * Holds only the latest view from createViewInstance; earlier views are no longer reachable
     * from here.
     */
    private VideoPlayerView mVideoPlayerView;

    private MediaPlayer mediaPlayer;

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected VideoPlayerView createViewInstance(ThemedReactContext reactContext) {
        Log.e(TAG, "create view");
        // Registers this manager for host resume, pause and destroy on each created view. Resume
        // and destroy only log; pause asks the latest view to recover its player.
        reactContext.addLifecycleEventListener(this);
        return init(reactContext);
    }

    @Override
    public void onDropViewInstance(VideoPlayerView view) {
        Log.e(TAG, "drop view");
        view.onDropViewInstance();
        // Only clears the reference when the dropped view is the tracked one, so dropping an older
        // view keeps the latest one reachable for onHostPause.
        if (view == mVideoPlayerView) {
            mVideoPlayerView = null;
        }
        super.onDropViewInstance(view);
    }

    private VideoPlayerView init(ThemedReactContext context) {
        mContext = context;
        mVideoPlayerView = new VideoPlayerView(context);
        return mVideoPlayerView;
    }

    @Override
    public void onHostResume() {
        Log.e(TAG, "onHostResume");
    }

    @Override
    public void onHostPause() {
        Log.e(TAG, "onHostPause");
        if (mVideoPlayerView != null) {
            mVideoPlayerView.setRecoverPlay(true);
        }
    }

    @Override
    public void onHostDestroy() {
        Log.e(TAG, "onHostDestroy");
    }

    @Nullable
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Example: EVENT_ON_PLAYING becomes the entry "onPlaying" -> {registrationName:
        // "onPlaying"}, one entry for each VideoEvent value.
        MapBuilder.Builder<String, Object> builder = MapBuilder.builder();
        for (VideoEvent event : VideoEvent.values()) {
            builder.put(event.toString(), MapBuilder.of("registrationName", event.toString()));
        }
        return builder.build();
    }

    @ReactProp(name = PROP_SOURCE)
    public void setSource(final VideoPlayerView videoView, ReadableMap source) {
        Log.e(TAG, "setSource:" + source);
        // A null map or one without a "uri" key leaves the view's previous source unchanged.
        if (source != null && source.hasKey("uri")) {
            String uri = source.getString("uri");
            videoView.setSource(uri);
        }
    }

    @Override
    public Map<String, Integer> getCommandsMap() {
        // Five name/id pairs passed as ten alternating arguments.
        return MapBuilder.of(
                COMMAND_PLAY_SRC_NAME, COMMAND_PLAY_SRC_ID,
                COMMAND_PLAY_OR_PAUSE, COMMAND_PLAY_OR_PAUSE_ID,
                COMMAND_PLAY, COMMAND_PLAY_ID,
                COMMAND_PAUSE, COMMAND_PAUSE_ID,
                COMMAND_STOP, COMMAND_STOP_ID
        );
    }

    @Override
    public void receiveCommand(final VideoPlayerView root, final int commandId, @Nullable final ReadableArray args) {
        // Ids not listed here are ignored. playWithSrc reads a string at index 0 of args, so it
        // needs at least one argument even though args is marked nullable.
        switch (commandId) {
            case COMMAND_PLAY_SRC_ID:
                Log.e(TAG, "" + args.getString(0));
                root.setSourceAndAutoPlay(args.getString(0));
                break;
            case COMMAND_PLAY_OR_PAUSE_ID:
                root.playOrPause();
                Log.e(TAG, "播放或者暂停");
                break;
            case COMMAND_PLAY_ID:
                root.play();
                Log.e(TAG, "播放");
                break;
            case COMMAND_PAUSE_ID:
                root.pause();
                Log.e(TAG, "暂停");
                break;
            case COMMAND_STOP_ID:
                root.stop();
                Log.e(TAG, "停止播放");
                break;
        }
    }

    /**
     * The default 1 is PLAY_STATE.PLAY's ordinal, so a reset prop asks the view to start the
     * player once one exists.
     */
    @ReactProp(name = PROP_PLAY_STATE, defaultInt = 1)
    public void setPlayState(VideoPlayerView videoView, int playState) {
        videoView.setPlayState(playState);
    }

    @ReactProp(name = PROP_RATE, defaultFloat = 1f)
    public void setRate(VideoPlayerView videoView, float rate) {
        videoView.setRate(rate);
    }

    /**
     * JS gives seconds; the view takes milliseconds. Example: 2.5 becomes 2500, and 1.0004 becomes
     * 1000 because the cast truncates.
     */
    @ReactProp(name = PROP_SEEK, defaultFloat = 0f)
    public void setSeek(VideoPlayerView videoView, float seek) {
        Log.e(TAG, "seek:" + seek);
        videoView.setSeek((int) (seek * 1000));
    }

    @ReactProp(name = PROP_VOLUME, defaultFloat = 1f)
    public void setVolume(VideoPlayerView videoView, float volume) {
        videoView.setVolume(volume);
    }

}
