/*
 * Shows video from a shared AudioPlayer on a SurfaceView and reports the player's callbacks to JS
 * as events. On creation the view binds to PlayService; once connected, onServiceBound creates the
 * shared player if none exists and runs any play request made before binding. Commands call
 * AudioPlayer directly, while onPrepared attaches the player to this view's surface or sets
 * recoverPlay so a later surfaceCreated attaches it. Player callbacks reach the view only after
 * setSource or setSourceAndAutoPlay registers it as a listener; each is turned into a WritableMap
 * and sent through RCTEventEmitter targeted at getId().
 */
package com.example.react_native_video_player.react;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.example.react_native_video_player.model.Music;
import com.example.react_native_video_player.service.AudioPlayer;
import com.example.react_native_video_player.service.OnPlayerEventListener;
import com.example.react_native_video_player.service.PlayService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class VideoPlayerView extends SurfaceView implements OnPlayerEventListener, SurfaceHolder.Callback {

    private static final String TAG = VideoPlayerView.class.getSimpleName();
    // 播放服务连接
    private PlayServiceConnection serviceConnection;
    // 播放服务
    private PlayService mPlayService;

    /**
     * Set when setSourceAndAutoPlay runs before the service connects; consumed once in
     * onServiceBound.
     */
    private boolean pendingToPlay;

    private Context mContext;
    private AudioManager mAudioManager;

    // 事件触发
    private RCTEventEmitter mEventEmitter;
    /**
     * Player captured in onServiceBound. It is null before binding, which makes setPlayState and
     * stop do nothing and makes onFinish send no event.
     */
    private MediaPlayer mediaPlayer;

    private float volume;
    private float rate;
    private float seek;
    private int playState;
    private String source;
    /**
     * Duration in milliseconds from onPrepared; while it is 0, setSeek never clears isCompleted.
     */
    private int mVideoDuration = 0;
    private boolean isCompleted = false;
    private boolean mIsSurfaceCreated;
    /**
     * Set by host pause or by onPrepared arriving before the surface exists; surfaceCreated
     * consumes it.
     */
    private boolean recoverPlay;

    /**
     * The ordinals PAUSE=0, PLAY=1, STOP=2 are the int values of the playState prop, so reordering
     * changes what JS values mean.
     */
    enum PLAY_STATE {
        PAUSE,
        PLAY,
        STOP;
    }

    private int relatedId;

    public VideoPlayerView(ThemedReactContext context) {
        super(context);
        mContext = context;
        init(context);
    }

    public VideoPlayerView(ThemedReactContext context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(context);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mIsSurfaceCreated = true;
        Log.e(TAG, "surfaceCreated");
        // The flag is cleared first so reattachment happens once per request; the display is set
        // on whatever player AudioPlayer holds at this moment.
        if (recoverPlay) {
            recoverPlay = false;
            if (AudioPlayer.get().getMediaPlayer() != null) {
                AudioPlayer.get().getMediaPlayer().setDisplay(holder);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.e(TAG, "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.e(TAG, "surfaceDestroyed");
        // While false, onPrepared defers attaching the display through recoverPlay.
        mIsSurfaceCreated = false;
    }

    /*
     * js 调用接口
     */
    public void setSource(String source) {
        // Only stores the source and subscribes to events; playback does not start here.
        this.source = source;
        AudioPlayer.get().addOnPlayEventListener(this);
    }

    public void setSourceAndAutoPlay(String source) {
        if (source != null) {
            this.source = source;
            AudioPlayer.get().addOnPlayEventListener(this);
            // A non-null mPlayService means the connection has completed.
            if (mPlayService != null) {
                AudioPlayer.get().play(source);
            } else {
                Log.e(TAG, "setSourceAndAutoPlay mPlayService null");
                // Example: JS sends playWithSrc right after mount, before the service connects, so
                // the source is kept and onServiceBound plays it later.
                pendingToPlay = true;
            }
        }
    }

    public void playOrPause() {
        // Unlike setSourceAndAutoPlay, a toggle before binding is dropped rather than queued.
        if (mPlayService != null) {
            AudioPlayer.get().playPause();
        } else {
            Log.e(TAG, "setSourceAndAutoPlay mPlayService null");
        }
    }

    /**
     * play and pause call AudioPlayer without checking whether the service is bound.
     */
    public void play() {
        Log.e(TAG, "url:" + this.source);
        AudioPlayer.get().startPlayer();
    }

    public void pause() {
        AudioPlayer.get().pausePlayer();
    }

    public void stop() {
        try {
            // Acts only once onServiceBound has set mediaPlayer; it then releases the shared
            // player and unbinds.
            if (mediaPlayer != null) {
                unBindService();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the player to be reattached to the surface when it is recreated
     * and notifies JS with an onHostPause event.
     */
    public void setRecoverPlay(boolean recoverPlay) {
        this.recoverPlay = recoverPlay;
        // The onHostPause event is sent with an empty map whatever value is passed.
        WritableMap event = Arguments.createMap();
        mEventEmitter.receiveEvent(getId(), VideoPlayerManager.VideoEvent.EVENT_ON_HOST_PAUSE.toString(), event);
    }

    public void bindService() {
        // Guards against binding twice from this view. The connection is never reset to null, so
        // after an unbind this method does nothing.
        if (serviceConnection == null) {
            Intent intent = new Intent();
            intent.setClass(mContext, PlayService.class);
            serviceConnection = new PlayServiceConnection();
            mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void unBindService() {
        // Releases the shared player only if this view captured one at bind time.
        if (mediaPlayer != null) {
            AudioPlayer.get().releasePlayer();
        }
        try {
            // Unbinds only after the connection completed; any exception from unbindService is
            // swallowed.
            if (serviceConnection != null && mPlayService != null) {
                mContext.unbindService(serviceConnection);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called when the view is dropped: it stops receiving player events and undoes the binding
     * made at creation. The player stays for other views; PlayService releases it when destroyed.
     */
    public void onDropViewInstance() {
        AudioPlayer.get().removeOnPlayEventListener(this);
        try {
            // Unlike unBindService, this unbinds whenever a connection object exists, even if
            // onServiceConnected has not run yet.
            if (serviceConnection != null) {
                mContext.unbindService(serviceConnection);
            }
        } catch (Exception e) {
        }
    }

    private void onServiceBound() {
        Log.e(TAG, "onServiceBound!!");
        // mediaPlayer holds the player that existed at bind time. If there was none, init creates
        // the player that this field then holds.
        mediaPlayer = AudioPlayer.get().getMediaPlayer();
        if (mediaPlayer == null) {
            AudioPlayer.get().init(mContext);
            mediaPlayer = AudioPlayer.get().getMediaPlayer();
        }
        // Plays the latest stored source, so a second playWithSrc before binding replaces the
        // first.
        if (pendingToPlay) {
            pendingToPlay = false;
            AudioPlayer.get().play(source);
        }
    }

    private class PlayServiceConnection implements ServiceConnection {


        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Assumes PlayService's onBind returns a PlayBinder; any other binder type throws
            // ClassCastException here.
            mPlayService = ((PlayService.PlayBinder) service).getService();
            onServiceBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only logs; mPlayService keeps its old reference, so later checks still treat the
            // service as bound.
            Log.e(this.getClass().getSimpleName(), "service disconnected");
        }
    }

    private void init(ThemedReactContext context) {
        // Obtained once; every event below is sent through it with this view's id.
        mEventEmitter = context.getJSModule(RCTEventEmitter.class);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        bindService();

        SurfaceHolder holder = getHolder();
        // This callback registration drives mIsSurfaceCreated and the recoverPlay reattachment.
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * 按 PLAY_STATE 的序号暂停、播放或停止
     */
    public void setPlayState(int playState) {
        // The value is stored even with no player, but it is not applied later when the player
        // appears. Values other than 0, 1 and 2 do nothing; example: 2 calls stopPlayer.
        this.playState = playState;
        if (mediaPlayer != null) {
            if (playState == PLAY_STATE.PAUSE.ordinal()) {
                AudioPlayer.get().pausePlayer();
            } else if (playState == PLAY_STATE.PLAY.ordinal()) {
                AudioPlayer.get().startPlayer();
            } else if (playState == PLAY_STATE.STOP.ordinal()) {
                AudioPlayer.get().stopPlayer();
            }
        }
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    /**
     * 快进、快退
     */
    public void setSeek(int seek) {
        this.seek = seek;
        // Milliseconds are passed straight to the shared player.
        AudioPlayer.get().seekTo(seek);

        // Example: duration 60000 ms after finishing; a seek to 30000 clears isCompleted, while a
        // seek to 60000 leaves it set.
        if (isCompleted && mVideoDuration != 0 && seek < mVideoDuration) {
            isCompleted = false;
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    // AudioPlayer 的回调接口
    @Override
    public void onChange(Music music) {

    }

    /**
     * Start and pause callbacks are not forwarded to JS.
     */
    @Override
    public void onPlayerStart() {
    }

    @Override
    public void onPlayerPause() {
    }

    @Override
    public void onPublish(int progress) {
        WritableMap event = Arguments.createMap();
        // The progress value is passed through unchanged.
        event.putInt("progress", progress);
        mEventEmitter.receiveEvent(getId(), VideoPlayerManager.VideoEvent.EVENT_ON_PUBLISH.toString(), event);
    }

    @Override
    public void onBufferingUpdate(int percent) {
        WritableMap event = Arguments.createMap();
        event.putInt("buffer", percent);
        mEventEmitter.receiveEvent(getId(), VideoPlayerManager.VideoEvent.EVENT_ON_BUFFER.toString(), event);
    }

    @Override
    public void onFinish() {
        // Set before the null check, so playback is marked completed even when no event is sent.
        isCompleted = true;
        try {
            if (mediaPlayer != null) {
                WritableMap event = Arguments.createMap();
                // onFinish reports position and length as integer milliseconds, while onPlaying
                // reports seconds as doubles.
                event.putInt("current", mediaPlayer.getCurrentPosition());
                event.putInt("length", mediaPlayer.getDuration());
                WritableMap writableVolumeMap = Arguments.createMap();
                writableVolumeMap.putInt("currentVolume", getMediaVolume());
                writableVolumeMap.putInt("maxVolume", getMediaMaxVolume());
                event.putMap("volume", writableVolumeMap);
                event.putString("source", source);
                mEventEmitter.receiveEvent(getId(), VideoPlayerManager.VideoEvent.EVENT_ON_FINISH.toString(), event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            SurfaceHolder holder = getHolder();
            if (holder != null && mp != null) {
                // Duration in milliseconds, kept for setSeek's completion reset.
                mVideoDuration = mp.getDuration();
                // If the surface is not created yet, the player starts without a display and the
                // next surfaceCreated attaches it through recoverPlay.
                if (mIsSurfaceCreated) {
                    mp.setDisplay(holder);
                } else {
                    recoverPlay = true;
                }

                // Starts playback on every prepare, whatever the playState prop holds.
                AudioPlayer.get().startPlayer(mp);
            } else {
                Log.e(TAG, "onPrepared:" + holder + ",mp:" + mp);
            }
            // onLoad is sent whenever mp is non-null, even if the holder was null and playback was
            // not started.
            if (mp != null) {
                WritableMap event = Arguments.createMap();
                event.putInt("duration", mp.getDuration());
                mEventEmitter.receiveEvent(getId(), VideoPlayerManager.VideoEvent.EVENT_ON_ON_LOAD.toString(), event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(final int what) {
        WritableMap event = Arguments.createMap();
        // The player's error code is passed as-is under "error".
        event.putInt("error", what);
        mEventEmitter.receiveEvent(getId(), VideoPlayerManager.VideoEvent.EVENT_ERROR.toString(), event);
    }

    @Override
    public void onPlaying(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            try {
                WritableMap event = Arguments.createMap();
                // Converts milliseconds to seconds: 12345 ms becomes 12.345.
                event.putDouble("current", mediaPlayer.getCurrentPosition() / 1000.0);
                event.putDouble("length", mediaPlayer.getDuration() / 1000.0);
                WritableMap writableVolumeMap = Arguments.createMap();
                writableVolumeMap.putInt("currentVolume", getMediaVolume());
                writableVolumeMap.putInt("maxVolume", getMediaMaxVolume());
                event.putMap("volume", writableVolumeMap);
                event.putString("source", source);
                mEventEmitter.receiveEvent(getId(), VideoPlayerManager.VideoEvent.EVENT_ON_PLAYING.toString(), event);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSeekComplete() {
        // Sent with no payload.
        mEventEmitter.receiveEvent(getId(), VideoPlayerManager.VideoEvent.EVENT_ON_SEEK_COMPLETE.toString(), null);
    }


    public int getMediaVolume() {
        // Reads the system music stream volume, not the volume prop stored on this view.
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getMediaMaxVolume() {
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }


}
