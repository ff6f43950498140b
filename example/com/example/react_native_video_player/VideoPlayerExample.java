package com.example.react_native_video_player;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.example.react_native_video_player.react.VideoPlayerManager;
import com.example.react_native_video_player.react.VideoPlayerPackage;
import com.example.react_native_video_player.react.VideoPlayerView;
import com.example.react_native_video_player.service.PlayService;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * The host's part, run under Robolectric: loads VideoPlayerPackage, creates an RNTVideoPlayer view
 * on the JS stand-in in stubs/, sets src, then sends playWithSrc for each source of -Dsrc=a,b in
 * turn and runs the clock to its end. Robolectric's MediaPlayer, the device stand-in, gives each
 * source the length in ms from -Dlength=3000,5000 (the last one serves the rest). Prints each event
 * as JS receives it (tag JS) among the code's own log lines.
 *
 * ./build.sh -Dtest=VideoPlayerExample -Dsrc=a.mp4,b.mp4 -Dlength=3000
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerExample {

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        String src = System.getProperty("src");
        assertNotNull("give the sources: -Dsrc=a.mp4,b.mp4", src);
        String[] sources = src.split(",");
        String[] lengths = System.getProperty("length", "3000").split(",");
        Application app = RuntimeEnvironment.getApplication();
        try (ReactHost host = new ReactHost(app)) {
            PlayService service = Robolectric.buildService(PlayService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, PlayService.class), service.onBind(null));
            VideoPlayerManager manager = (VideoPlayerManager)
                    new VideoPlayerPackage().createViewManagers(host.context).get(0);
            VideoPlayerView view = manager.createView(new ThemedReactContext(host.context, app), null);
            view.setId(1);
            ViewManagerPropertyUpdater.updateProps(manager, view, new ReactStylesDiffMap(
                    JavaOnlyMap.of("src", JavaOnlyMap.of("uri", sources[0]))));
            for (int i = 0; i < sources.length; i++) {
                int length = Integer.parseInt(lengths[Math.min(i, lengths.length - 1)].trim());
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sources[i]),
                        new ShadowMediaPlayer.MediaInfo(length, 100));
                manager.receiveCommand(view, 1, JavaOnlyArray.of(sources[i]));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(length + 500));
            }
        }
    }
}
