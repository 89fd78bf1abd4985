/*
 * Reads the app file named by the FILENAME extra into a new AudioCacheMap sized by
 * AudioCacheService's default, and registers it under that name. It then broadcasts the result
 * with the request's extras. The action ends in LOADED, in FILE_NOT_FOUND when the file is absent,
 * or in ERROR when reading or parsing fails.
 */
package com.torsavel.playday;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * IntentService that reads the app file FILENAME into a new cache map and registers it under that name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.torsavel.playday.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(file, AudioCacheService.getDefaultCacheSize()));
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        AudioCacheSaver.broadcast(this, "com.torsavel.playday.AudioCacheLoader.broadcast." + result, intent);
    }
}
