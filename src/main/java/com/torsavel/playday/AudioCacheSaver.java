package com.torsavel.playday;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that writes the cache map registered under FILENAME to the app file of that name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // a service started with startForegroundService must show a notification
    static void showForegroundNotification(Service service) {
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).setOnlyAlertOnce(true).build());
    }

    // broadcast an action with the extras of the request
    static void broadcast(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent.putExtras(request));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        showForegroundNotification(this);
        String filename = intent.getStringExtra("com.torsavel.playday.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(this, "com.torsavel.playday.AudioCacheSaver.broadcast." + result, intent);
    }
}
