/*
 * Drives the RNTVideoPlayer view the way React Native does, through property updates, commands and
 * host lifecycle calls. Robolectric's MediaPlayer shadow plays media of the length it was told,
 * and ReactHost records each event sent to JS. setUp resets the AudioPlayer singleton and makes
 * the shadow fail on any call made in a wrong state. It then creates PlayService so AudioPlayer
 * has a player and routes bindService to that service before making the manager and a view with
 * tag 7. Nothing runs until the main looper's clock is advanced with idle, so tests idle for
 * binding, preparing and playback before reading the last matching event.
 */
package com.example.react_native_video_player.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.media.MediaPlayer;
import android.os.Looper;

import com.example.react_native_video_player.ReactHost;
import com.example.react_native_video_player.service.AudioPlayer;
import com.example.react_native_video_player.service.PlayService;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

/** Each job of the view, through VideoPlayerPackage as the React Native host joins it. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    /**
     * Registered in setUp as 3000 ms long, so each command or prop meant to play it must pass this
     * exact string.
     */
    private static final String SRC = "file:///sdcard/a.mp4";
    /**
     * The tag carried by events from the main view; last(name) matches on it.
     */
    private static final int VIEW_ID = 7;

    private final Application app = RuntimeEnvironment.getApplication();
    private ReactHost host;
    private VideoPlayerManager manager;
    private VideoPlayerView view;

    @Before
    public void setUp() {
        // AudioPlayer is a singleton, and Robolectric keeps statics from one test to the next.
        ReflectionHelpers.setStaticField(AudioPlayer.class, "instance", null);
        // Any call that MediaPlayer would refuse fails the test.
        ShadowMediaPlayer.setCreateListener(
                (player, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.ASSERT));
        // 3000 ms of media that takes 100 ms to prepare once prepareAsync is called.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SRC), new MediaInfo(3000, 100));
        host = new ReactHost(app);
        // onCreate here gives AudioPlayer its player before any view binds.
        PlayService service = Robolectric.buildService(PlayService.class).create().get();
        // Any bindService for PlayService gets this service's PlayBinder; the connection arrives
        // only when the main looper runs, hence the idle(0) calls before checks that need it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayService.class), service.onBind(null));
        // The package returns a single manager, so index 0 is it.
        manager = (VideoPlayerManager) new VideoPlayerPackage().createViewManagers(host.context).get(0);
        view = createView(VIEW_ID);
    }

    @After
    public void tearDown() {
        // Closes the static mock of Arguments; Mockito refuses a second static mock of the same
        // class on one thread, so the next setUp would fail without it.
        host.close();
    }

    private VideoPlayerView createView(int id) {
        VideoPlayerView created = manager.createView(new ThemedReactContext(host.context, app), null);
        created.setId(id);
        return created;
    }

    /**
     * Advances the main looper's clock, running due posts such as the service connection, prepare
     * completion, publish ticks, end of media and scheduled errors.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Always targets the main view; id is the command number from getCommandsMap.
     */
    private void command(int id, Object... args) {
        manager.receiveCommand(view, id, JavaOnlyArray.of(args));
    }

    /**
     * Arguments alternate key and value, as in props("rate", 1.5, "volume", 0.5).
     */
    private void props(Object... keysAndValues) {
        ViewManagerPropertyUpdater.updateProps(manager, view,
                new ReactStylesDiffMap(JavaOnlyMap.of(keysAndValues)));
    }

    private ReactHost.Event last(String name) {
        return last(VIEW_ID, name);
    }

    /**
     * Keeps the latest match by scanning every event, and fails with the whole event list when
     * none matches.
     */
    private ReactHost.Event last(int viewId, String name) {
        ReactHost.Event found = null;
        for (ReactHost.Event event : host.events) {
            if (event.viewId == viewId && event.name.equals(name)) {
                found = event;
            }
        }
        assertNotNull(name + " in " + host.events, found);
        return found;
    }

    /**
     * Example: connection at 0 ms, prepared at 100 ms; if playback begins then, publishes fall at
     * 100 and 400 ms (positions 0 and 300), and the next at 700 ms lies past the 500 ms idle.
     */
    private MediaPlayer startPlaying() {
        idle(0);
        command(1, SRC);
        idle(500);
        return AudioPlayer.get().getMediaPlayer();
    }

    /**
     * Exact match on the whole message, not a substring.
     */
    private boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void packageRegistersManagerWithEventsAndCommands() {
        assertTrue(new VideoPlayerPackage().createNativeModules(host.context).isEmpty());
        assertEquals("RNTVideoPlayer", manager.getName());
        Map<String, Object> events = manager.getExportedCustomDirectEventTypeConstants();
        // Exactly eight direct events, each registered under its own name; commands are numbered 1
        // to 5 in the order below.
        assertEquals(8, events.size());
        for (String name : new String[] {"onPlaying", "onError", "onFinish", "onBuffer",
                "onPublish", "onSeekComplete", "onLoad", "onHostPause"}) {
            assertEquals(MapBuilder.of("registrationName", name), events.get(name));
        }
        assertEquals(MapBuilder.of("playWithSrc", 1, "playOrPause", 2, "play", 3, "pause", 4,
                "stop", 5), manager.getCommandsMap());
    }

    @Test
    public void createdViewBindsServiceAndHoldsPlayer() {
        idle(0);
        // One connection, for the one view created in setUp.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertNotNull(AudioPlayer.get().getMediaPlayer());
        assertSame(AudioPlayer.get().getMediaPlayer(), ReflectionHelpers.getField(view, "mediaPlayer"));
        // A view bound while the player is released holds the player that binding creates.
        AudioPlayer.get().releasePlayer();
        VideoPlayerView later = createView(8);
        idle(0);
        assertNotNull(ReflectionHelpers.getField(later, "mediaPlayer"));
    }

    @Test
    public void srcPropSetsSourceAndSubscribesWhileIncompleteMapsChangeNothing() {
        idle(0);
        // The first complete src sets the source; a map without uri and a null src leave it as
        // first.mp4.
        props("src", JavaOnlyMap.of("uri", "first.mp4"));
        props("src", JavaOnlyMap.of("type", "video"));
        props("src", null);
        VideoPlayerView other = createView(8);
        // Another view plays SRC, yet view 7's onPlaying still names first.mp4, so the subscribed
        // view reports the shared player with its own source.
        manager.receiveCommand(other, 1, JavaOnlyArray.of(SRC));
        idle(500);
        assertEquals("first.mp4", last("onPlaying").payload.getString("source"));
    }

    @Test
    public void playWithSrcLoadsPlaysAndReportsProgressAndBuffering() {
        // Creating then destroying the surface before playing leaves no surface when the player
        // prepares.
        view.surfaceCreated(view.getHolder());
        view.surfaceDestroyed(view.getHolder());
        MediaPlayer player = startPlaying();
        // Prepared with no surface, the player gets the display once the surface is created.
        assertNull(ReflectionHelpers.getField(player, "mSurfaceHolder"));
        view.surfaceCreated(view.getHolder());
        assertSame(view.getHolder(), ReflectionHelpers.getField(player, "mSurfaceHolder"));
        assertEquals(3000, last("onLoad").payload.getInt("duration"));
        assertTrue(player.isPlaying());
        ReactHost.Event playing = last("onPlaying");
        // 0.3 s from the publish at 400 ms traced in startPlaying; length is the 3000 ms in
        // seconds.
        assertEquals(0.3, playing.payload.getDouble("current"), 0.05);
        assertEquals(3.0, playing.payload.getDouble("length"), 0);
        assertEquals(SRC, playing.payload.getString("source"));
        assertTrue(playing.payload.getMap("volume").getInt("maxVolume") > 0);
        // The same tick, in milliseconds rather than seconds.
        assertEquals(300, last("onPublish").payload.getInt("progress"), 50);
        MediaPlayer.OnBufferingUpdateListener buffering =
                ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
        // Fires the buffering listener that AudioPlayer.init registered, as the player would, with
        // 40 percent.
        buffering.onBufferingUpdate(player, 40);
        assertEquals(40, last("onBuffer").payload.getInt("buffer"));
    }

    @Test
    public void playWithSrcBeforeBindingPlaysLatestSourceOnceBound() {
        // Both commands come before the connection is delivered; after it only SRC loads, hence
        // exactly one onLoad.
        command(1, "earlier.mp4");
        command(1, SRC);
        idle(500);
        assertEquals(1, host.names().stream().filter("onLoad"::equals).count());
        assertEquals(SRC, last("onPlaying").payload.getString("source"));
    }

    @Test
    public void nullSourceUnknownCommandAndUnboundToggleDoNothing() {
        props("src", JavaOnlyMap.of("uri", SRC));
        // A null source, unknown command 99 and toggle 2, all before binding: the view logs that
        // it has no service, and no event reaches JS even after the clock runs.
        command(1, (Object) null);
        command(99);
        command(2);
        assertTrue(logged("VideoPlayerView", "setSourceAndAutoPlay mPlayService null"));
        idle(500);
        assertTrue(host.events.isEmpty());
    }

    @Test
    public void playPauseAndPlayOrPauseCommands() {
        MediaPlayer player = startPlaying();
        // Pausing stops the publish loop, so 1000 ms more of clock adds no event.
        command(4);
        assertFalse(player.isPlaying());
        int events = host.events.size();
        idle(1000);
        assertEquals(events, host.events.size());
        command(3);
        assertTrue(player.isPlaying());
        // playOrPause toggles: pause from playing, then play from paused.
        command(2);
        assertFalse(player.isPlaying());
        command(2);
        assertTrue(player.isPlaying());
    }

    @Test
    public void stopReleasesPlayerThenUnbinds() {
        MediaPlayer player = startPlaying();
        // stop ends the player for good (shadow state END, AudioPlayer's player null) and unbinds
        // the view.
        command(5);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(AudioPlayer.get().getMediaPlayer());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void playStatePropPausesPlaysAndStops() {
        MediaPlayer player = startPlaying();
        // playState 0 pauses, 1 plays, 3 changes nothing and 2 stops, leaving the shadow in
        // STOPPED.
        props("playState", 0);
        assertFalse(player.isPlaying());
        props("playState", 1);
        assertTrue(player.isPlaying());
        props("playState", 3);
        assertTrue(player.isPlaying());
        props("playState", 2);
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
    }

    @Test
    public void seekPropSeeksAndASeekBeforeTheEndClearsCompletion() {
        MediaPlayer player = startPlaying();
        // Seek is in seconds: 1.5 becomes 1500 ms, and onSeekComplete carries no payload.
        props("seek", 1.5);
        idle(0);
        assertNull(last("onSeekComplete").payload);
        assertEquals(1500, player.getCurrentPosition(), 50);
        // 3000 ms more runs the media to its end, so the view is completed; a seek to the end
        // keeps that, while a seek to 2.5 s, before the end, clears it.
        idle(3000);
        props("seek", 3.0);
        assertTrue(ReflectionHelpers.<Boolean>getField(view, "isCompleted"));
        props("seek", 2.5);
        assertFalse(ReflectionHelpers.<Boolean>getField(view, "isCompleted"));
    }

    @Test
    public void endOfMediaSendsFinish() {
        startPlaying();
        // Playback begins near 100 ms and lasts 3000 ms, so 3500 ms of clock pass its end;
        // onFinish reports the full 3000 ms in both fields.
        idle(3000);
        ReactHost.Event finish = last("onFinish");
        assertEquals(3000, finish.payload.getInt("current"));
        assertEquals(3000, finish.payload.getInt("length"));
        assertEquals(SRC, finish.payload.getString("source"));
        assertTrue(finish.payload.hasKey("volume"));
    }

    @Test
    public void playerErrorSendsErrorAndLaterCallsDoNothing() {
        MediaInfo info = new MediaInfo(3000, 100);
        // The error falls 500 ms into playback, inside the 1000 ms idle.
        info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("broken.mp4"), info);
        idle(0);
        command(1, "broken.mp4");
        idle(1000);
        assertEquals(MediaPlayer.MEDIA_ERROR_SERVER_DIED, last("onError").payload.getInt("error"));
        // After the error AudioPlayer is in ERROR, so play, seek and stop make no MediaPlayer call
        // that the asserting shadow would reject, and no onFinish follows.
        command(3);
        props("seek", 1.0, "playState", 2);
        assertFalse(host.names().contains("onFinish"));
    }

    @Test
    public void playerCallsBeforeInitOrAfterReleaseDoNothing() {
        // A fresh instance with no player: round 0 makes the calls before init, round 1 after
        // release.
        ReflectionHelpers.setStaticField(AudioPlayer.class, "instance", null);
        AudioPlayer player = AudioPlayer.get();
        for (int round = 0; round < 2; round++) {
            player.play(SRC);
            player.startPlayer();
            player.pausePlayer();
            player.playPause();
            player.seekTo(100);
            player.stopPlayer();
            player.releasePlayer();
            assertNull(player.getMediaPlayer());
            // A real init, play and release between rounds shows the player still works after the
            // guarded calls.
            player.init(app);
            player.play(SRC);
            idle(500);
            player.releasePlayer();
        }
    }

    @Test
    public void hostPauseRecoversLatestViewOnNextSurface() {
        idle(0);
        VideoPlayerView latest = createView(8);
        // The manager logs resume and destroy and sends onHostPause with an empty payload to the
        // latest view, tag 8; that view's next surface then goes to the shared player.
        host.context.onHostResume(null);
        host.context.onHostPause();
        host.context.onHostDestroy();
        assertTrue(last(8, "onHostPause").payload.toHashMap().isEmpty());
        assertTrue(logged("VideoPlayerManager", "onHostResume"));
        assertTrue(logged("VideoPlayerManager", "onHostDestroy"));
        latest.surfaceCreated(latest.getHolder());
        assertSame(latest.getHolder(),
                ReflectionHelpers.getField(AudioPlayer.get().getMediaPlayer(), "mSurfaceHolder"));
    }

    @Test
    public void rateAndVolumePropsAreKept() {
        // Both are kept on the view as floats.
        props("rate", 1.5, "volume", 0.5);
        assertEquals(1.5f, ReflectionHelpers.<Float>getField(view, "rate"), 0);
        assertEquals(0.5f, ReflectionHelpers.<Float>getField(view, "volume"), 0);
    }

    @Test
    public void dropViewLogsUnsubscribesAndUnbinds() {
        MediaPlayer player = startPlaying();
        // Dropping the view logs, unbinds and stops its events, even on host pause, yet leaves the
        // shared player playing.
        manager.onDropViewInstance(view);
        assertTrue(logged("VideoPlayerManager", "drop view"));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        int events = host.events.size();
        idle(1000);
        host.context.onHostPause();
        assertEquals(events, host.events.size());
        assertTrue(player.isPlaying());
    }
}
