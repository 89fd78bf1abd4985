/*
 * Handles SET_DOWNLOADED requests by marking a URI key as cached at the given path, in the cache
 * file named by the AUDIO_CACHE_FILENAME extra. It then broadcasts SAVED or ERROR with the
 * request's extras. It uses the map registered under that name if there is one, and otherwise
 * loads the file or starts an empty map. The result is written back to the file.
 */
package com.torsavel.playday;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * IntentService that records a finished download in a cache file other than the current one.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The foreground notification comes first, as a service started with
        // startForegroundService must show one.
        AudioCacheSaver.showForegroundNotification(this);
        String filename = intent.getStringExtra("com.torsavel.playday.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.torsavel.playday.extra.KEY");
        String path = intent.getStringExtra("com.torsavel.playday.extra.PATH");
        String result = "ERROR";
        // Any other action, or a missing extra, skips the update and broadcasts ERROR.
        if ("com.torsavel.playday.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && filename != null && key != null && path != null) {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.findCacheMap(filename);
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.load(file, AudioCacheService.getDefaultCacheSize())
                            : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                map.setPath(key, path);
                map.setCached(key, true);
                map.save(file);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        AudioCacheSaver.broadcast(this, "com.torsavel.playday.AudioCacheUpdater.broadcast." + result, intent);
    }
}
