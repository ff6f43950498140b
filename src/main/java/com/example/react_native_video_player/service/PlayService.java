package com.example.react_native_video_player.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound service that keeps AudioPlayer's player. Its creation initializes AudioPlayer, so a view
 * that binds finds the player.
 */
public class PlayService extends Service {

    public class PlayBinder extends Binder {
        public PlayService getService() {
            return PlayService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioPlayer.get().init(this);
    }

    @Override
    public void onDestroy() {
        // The last view has unbound, so the player is released.
        AudioPlayer.get().releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new PlayBinder();
    }
}
