/*
 * Keeps one in-memory audio cache map as the current cache and drives downloads, loads and saves
 * of cache files by starting other services and reacting to their local broadcasts. Callers pick a
 * cache by file name through selectCache or preloadCache. Maps are registered by file name in a
 * static table, and a LOADED broadcast swaps the current map for the registered one, merging the
 * old contents in. download starts FileDownloader, records the uri in pendingDownloads and raises
 * activeDownloads under a foreground notification. Each finishing broadcast lowers that count, and
 * at zero the service saves if lastChangeTime is newer than lastSaveTime and leaves the foreground
 * state. Results are re-sent as local AudioCache broadcasts.
 */
package com.torsavel.playday;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Its state is spread through the class: cacheMap is the map every item call works on,
 * currentCacheName is the file it belongs to, and loadingFilename and savingFilename hold the one
 * load and the one save in flight. All four receivers run their onReceive on the main thread
 * through LocalBroadcastManager, so they share these fields without locking.
 */
public class AudioCacheService extends Service implements AudioCacheManager
{
    /**
     * Forwards to the current map. The call is silently dropped when cacheMap is null, which is
     * the case after onDestroy.
     */
    public final void setItemProgress(@NonNull String uri, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(uri, progress);
        }
    }

    /**
     * Sets progress and status together in one call to the map. This is a no-op with no current
     * map.
     */
    public final void setItemProgressStatus(@NonNull String uri, int progress, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgressAndStatus(uri, progress, status);
        }
    }

    /**
     * A status change on the map reaches statusListener, which bumps lastChangeTime and so makes
     * the next saveIfChanged write the cache.
     */
    public final void setItemStatus(@NonNull String uri, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(uri, status);
        }
    }

    /**
     * Marks the item as cached or not cached in the current map; it does nothing when cacheMap is
     * null.
     */
    public final void markItemFinished(@NonNull String uri, boolean finished) {
        if (this.cacheMap != null) {
            this.cacheMap.setCached(uri, finished);
        }
    }

    /**
     * Handles results from AudioCacheLoader. There are two kinds of request: a plain load started
     * by loadCache, matched against currentCacheName and loadingFilename, and a preload started by
     * preloadCache, flagged with MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A LOADED broadcast without a usable file name is ignored.
            if ("com.torsavel.playday.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.torsavel.playday.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // This is the preload path: the preloaded file's map is folded into the
                    // current cache and its file is removed.
                    if (intent.getBooleanExtra("com.torsavel.playday.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded cache into the current one and delete its file
                        boolean validCache = false;
                        // Preloading the file that is already current would delete the current
                        // cache's own file, so that case does nothing.
                        if (!filename.equals(AudioCacheService.this.currentCacheName)) {
                            // The map is read from the static table. If nothing is registered
                            // under the preloaded name, nothing is merged, deleted or marked, and
                            // no LOADED is broadcast.
                            AudioCacheMap cacheMap = AudioCacheService.findCacheMap(filename);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = AudioCacheService.this.deleteListener;
                                cacheMap.statusListener = AudioCacheService.this.statusListener;
                                // The loaded map absorbs the current one. The merge is skipped
                                // when both are the same object or there is no current map.
                                if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    cacheMap.merge(AudioCacheService.this.cacheMap);
                                }
                                // The loaded map becomes current and is registered under
                                // currentCacheName, not under the preloaded name, so from now on
                                // its entries are saved into the current cache file.
                                AudioCacheService.this.cacheMap = cacheMap;
                                AudioCacheService.registerCacheMap(AudioCacheService.this.currentCacheName, AudioCacheService.this.cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, which is where the cache file for this name is
                                // looked for.
                                File filepath = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = filepath.getAbsolutePath();
                                // Deletion runs asynchronously. The callback reports success or
                                // failure keyed by the cache file name, not by an item uri.
                                if (filepath.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            if (result) {
                                                AudioCacheService.this.broadcastDeleted(filename, path);
                                            } else {
                                                AudioCacheService.this.broadcastErrorMessage(filename,
                                                        AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    }).execute(path);
                                }
                                // Setting the not-found flag in preferences makes preloadCache
                                // skip this name on every later call, even after the service
                                // restarts.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                // Dropping the table entry means findCacheMap and switchCache no
                                // longer find a map under the preloaded name.
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                validCache = true;
                            }
                        }
                        // Only a real merge counts as a change; it marks the cache dirty so that a
                        // later saveIfChanged writes the merged result.
                        if (validCache) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                        return;
                    }
                    // check that loaded file is current cache
                    if (filename.equals(AudioCacheService.this.currentCacheName)) {
                        // With load set to true, switchCache takes the map now registered under
                        // the name and merges the current in-memory map into it. Entries added
                        // while the load ran are kept this way.
                        AudioCacheService.this.switchCache(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingLoadName)) {
                            AudioCacheService.this.pendingLoadName = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        // Clearing loadingFilename lets loadCache accept the same name again;
                        // while it is set, repeat requests are ignored.
                        AudioCacheService.this.loadingFilename = "";

                    }
                }
            } else if ("com.torsavel.playday.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torsavel.playday.extra.FILENAME");
                // A cancel is reported only for the load in progress; stale replies for other
                // names are dropped.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.torsavel.playday.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.torsavel.playday.extra.FILENAME");
                // A missing preload file only sets the not-found flag. No error goes out, since no
                // caller is waiting on a preload.
                if (intent.getBooleanExtra("com.torsavel.playday.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.torsavel.playday.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torsavel.playday.extra.FILENAME");
                // Errors from preloads are ignored. Errors for the active plain load are reported
                // and free loadingFilename.
                if (!intent.getBooleanExtra("com.torsavel.playday.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. All three outcomes clear savingFilename and then start any
     * load waiting in pendingLoadName. Only SAVED updates lastSaveTime, so after a cancel or an
     * error hasUnsavedChanges stays true and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            if ("com.torsavel.playday.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.torsavel.playday.extra.FILENAME");
                // Replies for a name other than the one being saved are ignored, because
                // startSaver allows only one save at a time, tracked by savingFilename.
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Example: the last status change is at 1000 ms and this reply arrives at 1500
                    // ms. lastSaveTime becomes 1500, so hasUnsavedChanges is false until the next
                    // change stamps a later time.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(filename);
                    AudioCacheService.this.savingFilename = "";
                    // The queued load runs only once the save is finished, so the loader reads the
                    // file after it has been written. loadCache also clears pendingLoadName itself
                    // when the names match.
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            } else if ("com.torsavel.playday.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.torsavel.playday.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            } else if ("com.torsavel.playday.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.torsavel.playday.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results. The updater is started from the DOWNLOADED branch of
     * FileDownloaderReceiver for downloads that belong to a cache file other than the current one.
     * The KEY extra carries the uri.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            boolean autoplay;
            final String key;
            PendingIntent autoplayIntent;
            final String path;
            String action = intent.getAction();
            if ("com.torsavel.playday.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.torsavel.playday.extra.KEY");
                if (key != null && key.length() > 0) {
                    path = intent.getStringExtra("com.torsavel.playday.extra.PATH");
                    autoplay = intent.getBooleanExtra("com.torsavel.playday.extra.AUTOPLAY", false);
                    // Autoplay fires only once the updater has saved. CanceledException is
                    // swallowed because the PendingIntent's target may no longer accept it, and
                    // that must not stop the bookkeeping below.
                    if (autoplay) {
                        autoplayIntent = intent.getParcelableExtra("com.torsavel.playday.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // check if it is in progress
                    if (AudioCacheService.this.isPending(key)) {
                        // remove from list
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            // An empty set is turned back into null; code that reads
                            // pendingDownloads treats null as no downloads.
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        // update progress
                        AudioCacheService.this.activeDownloads--;
                        // The count is clamped at zero so that an extra finishing event cannot
                        // push it negative. When the last download ends, the cache is saved if it
                        // changed and the foreground notification is removed.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            // save modifications
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.torsavel.playday.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancel from the updater frees the download slot but sends no broadcast of its
                // own.
                key = intent.getStringExtra("com.torsavel.playday.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.torsavel.playday.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.torsavel.playday.extra.KEY");
                // Like the cancel branch, an error only frees the slot, and only for keys still
                // pending.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. Events are applied to the current map when the download
     * was started for the current cache or when the current map already has the uri. This reads
     * cacheMap directly, without a null check, unlike the public setters.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            // This is the cache file the download was started for, as recorded in the downloader
            // intent by download and cancelDownload.
            String filename = intent.getStringExtra("com.torsavel.playday.extra.AUDIO_CACHE_FILENAME");
            boolean currentCache = filename != null && filename.equals(AudioCacheService.this.currentCacheName);
            if ("com.torsavel.playday.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.torsavel.playday.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // DOWNLOADING adds the uri to pendingDownloads; since it is a set, the earlier
                    // add from download causes no duplicate.
                    if (currentCache || AudioCacheService.this.cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.torsavel.playday.extra.TO_PATH");
                        // update status
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        AudioCacheService.this.addPendingDownload(fromUri);
                        // The event is re-sent under the AudioCache action so that listeners need
                        // only this service's actions.
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.torsavel.playday.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.torsavel.playday.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.torsavel.playday.extra.TO_PATH", toPath);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            } else if ("com.torsavel.playday.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.torsavel.playday.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || AudioCacheService.this.cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.torsavel.playday.extra.TO_PATH");
                        // update status
                        AudioCacheService.this.cacheMap.setCached(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.torsavel.playday.extra.AUTOPLAY", false);
                        PendingIntent autoplayIntent;
                        if (autoplay) {
                            autoplayIntent = intent.getParcelableExtra("com.torsavel.playday.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Pending is worked out before the uri is removed from the set just below;
                        // after the removal, isPending would always be false.
                        boolean pending = currentCache || AudioCacheService.this.isPending(fromUri);
                        // remove from list
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        // For the current cache the count is lowered even when the uri was never
                        // tracked. The clamp at zero below keeps the count from going negative.
                        if (pending) {
                            // update progress
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A download for another cache file is recorded into that file by
                    // AudioCacheUpdater. This runs even when the uri is not in the current map,
                    // because it is outside the hasItem check.
                    if (!currentCache) {
                        // record the download in the cache file it belongs to
                        String toPath = intent.getStringExtra("com.torsavel.playday.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {
                            Intent service = new Intent("com.torsavel.playday.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras are copied first. The explicit puts that
                            // follow replace any copied values with the same keys.
                            service.putExtras(intent.getExtras());
                            service.putExtra("com.torsavel.playday.extra.AUDIO_CACHE_FILENAME", filename);
                            service.putExtra("com.torsavel.playday.extra.KEY", fromUri);
                            service.putExtra("com.torsavel.playday.extra.PATH", toPath);
                            // The updater is started as a foreground service through
                            // ContextCompat, which chooses the right start call for the platform
                            // level.
                            ContextCompat.startForegroundService(AudioCacheService.this, service);
                        }
                    }
                }
            } else if ("com.torsavel.playday.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // PROGRESS only updates the notification; it changes no item status and no
                // counters.
                String key = intent.getStringExtra("com.torsavel.playday.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentCache || AudioCacheService.this.cacheMap.hasItem(key))) {
                    long progress = intent.getLongExtra("com.torsavel.playday.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.torsavel.playday.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.torsavel.playday.extra.TO_PATH");
                    String title = "";
                    if (toPath != null) {
                        // The title is the last path segment. Example: "/sd/cache/a.mp3" gives
                        // "a.mp3". "C:\x\b.mp3" has no '/', so it falls back to '\' and gives
                        // "b.mp3". A path with no separator is used whole.
                        int index = toPath.lastIndexOf('/');
                        if (index < 0) {
                            index = toPath.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            title = toPath.substring(index + 1);
                        } else {
                            title = toPath;
                        }
                    }
                    // Byte counts are cast to int for setProgress, and a missing extra gives 0.
                    // The shared builder and the foreground notification id are reused, so this
                    // updates the one notification in place instead of posting a new one.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(title).setProgress((int) total, (int) progress, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.torsavel.playday.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.torsavel.playday.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentCache || AudioCacheService.this.cacheMap.hasItem(fromUri))) {
                    // update status
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (currentCache || AudioCacheService.this.isPending(fromUri)) {
                        // remove from list
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        // update progress
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.torsavel.playday.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.torsavel.playday.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentCache || AudioCacheService.this.cacheMap.hasItem(fromUri))) {
                    // update status
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    // When a message is present it is sent under the FILE extra. Otherwise
                    // broadcastError sends an empty FILE.
                    String errorMessage = intent.getStringExtra("com.torsavel.playday.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.torsavel.playday.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.torsavel.playday.extra.FILE", errorMessage);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    // The same slot release as in the cancel branch: it applies to the current
                    // cache or to a tracked uri, and the last one saves and leaves the foreground
                    // state.
                    if (currentCache || AudioCacheService.this.isPending(fromUri)) {
                        // remove from list
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        // update progress
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // start background downloads
    public final boolean startDownload(String uri) {
        // Same as download with no overwrite, no autoplay and no autoplay intent; the return value
        // is the same as download's.
        return download(uri, false, false, null);
    }

    /**
     * A cancel request goes out only while the item is QUEUED or DOWNLOADING. The result comes
     * back as a FileDownloader CANCELLED broadcast, which updates status and counters.
     */
    public final void cancelDownload(@NonNull String uri) {
        if (this.cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.Status status = this.cacheMap.getStatus(uri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent service = new Intent("com.torsavel.playday.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                service.putExtra("com.torsavel.playday.extra.FROM_URI", uri);
                service.putExtra("com.torsavel.playday.extra.TIMESTAMP", System.currentTimeMillis());
                service.putExtra("com.torsavel.playday.extra.AUDIO_CACHE_FILENAME", this.currentCacheName);
                startService(service);
            }
        }
    }

    /**
     * Returns true as soon as the uri is known to be cached, even though the file is deleted
     * asynchronously; the real result arrives as a DELETED or ERROR broadcast. Returns false when
     * there is no map, the uri is empty or the item is not cached.
     */
    public final boolean deleteCachedFile(@NonNull final String uri) {
        // check if already in the cache
        if (this.cacheMap != null && uri != null && uri.length() > 0 && this.cacheMap.isCached(uri)) {
            final String path = this.cacheMap.getPath(uri);
            // With no stored path there is nothing to delete. The item stays marked cached and no
            // broadcast goes out.
            if (path == null || path.length() <= 0) {
                return true;
            }
            // If the file still exists, the cached flag is cleared and the status reset to READY
            // only after the delete succeeds. If the file is already gone, both are reset right
            // away with no broadcast.
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            AudioCacheService.this.cacheMap.setCached(uri, false);
                            AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.READY);
                            AudioCacheService.this.broadcastDeleted(uri, path);
                        } else {
                            AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                this.cacheMap.setCached(uri, false);
                this.cacheMap.setStatus(uri, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Without a current map this returns CacheItem.empty() rather than null, so callers can read
     * the item without a null check.
     */
    public final CacheItem getItem(@NonNull String uri) {
        return this.cacheMap != null ? this.cacheMap.getItem(uri) : CacheItem.empty();
    }

    public final boolean hasItem(@NonNull String uri) {
        return this.cacheMap != null && this.cacheMap.hasItem(uri);
    }

    public final boolean isCached(@NonNull String uri) {
        return this.cacheMap != null && this.cacheMap.isCached(uri);
    }

    /**
     * Like the other getters below, this returns an empty string when there is no current map.
     */
    public final String getFilePath(@NonNull String uri) {
        return this.cacheMap != null ? this.cacheMap.getPath(uri) : "";
    }

    public final String getTempPath(@NonNull String uri) {
        return this.cacheMap != null ? this.cacheMap.getTempPath(uri) : "";
    }

    public final String getCacheDirectory() {
        return this.cacheMap != null ? this.cacheMap.getDirectory() : "";
    }

    /**
     * An empty string means no cache has been selected yet; selectCache and saveIfChanged check
     * for this.
     */
    private String currentCacheName = "";    // file name of current cache map
    /**
     * Compared with lastSaveTime by hasUnsavedChanges. It is stamped by statusListener and by
     * LOADED handling.
     */
    private long lastChangeTime;							// last time modifications made to current cache map
    /**
     * Asks AudioCacheLoader to load a cache file in merge-and-delete mode. Once loaded, it is
     * folded into the current cache and its file removed. Names already flagged not found, and the
     * current cache's own name, are skipped.
     */
    public final void preloadCache(@NonNull String filename)
    {
        if (filename.length() > 0)
        {
            // check if flagged not found
            boolean notFound = false;
            if (filename.length() > 0)
            {
                // The flag key is NOTFOUND_KEY followed by the file name, in the preferences file
                // named by SINGLETON_PREFS, the same one markNotFound writes to.
                SharedPreferences prefs = getSharedPreferences(SINGLETON_PREFS, MODE_PRIVATE);
                if (prefs != null)
                    notFound = prefs.getBoolean(NOTFOUND_KEY + filename, false);
            }
            if (!notFound)
            {
                if (!filename.equals(currentCacheName))
                {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.torsavel.playday.extra.FILENAME", filename);
                    intent.putExtra("com.torsavel.playday.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Both times start at 0, so a fresh service reports no changes until a status change or a
     * merge stamps lastChangeTime.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Saves the current map under currentCacheName. startSaver ignores the call when no cache is
     * selected or a save of the same name is already running.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentCacheName, cacheMap);
        }
    }

    /**
     * When a save finishes, is cancelled or fails, the saver receiver loads the name held here, if
     * any, and clears it.
     */
    private String pendingLoadName = "";		// name of file pending loading into cache
    private void saveCache(String filename)
    {
        // Always saves the in-memory current map, whatever name is passed. Callers must save
        // before cacheMap is switched away.
        startSaver(filename, cacheMap);
    }
    /**
     * Makes filename the current cache. With no registered map, a fresh empty map is registered
     * and a disk load is started; the LOADED reply then calls this again with load set to true.
     * With a registered map, the listeners are moved onto it, and the old current map is merged in
     * only when load is true.
     */
    private void switchCache(String filename, boolean load) {
        AudioCacheMap map = findCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            AudioCacheService.registerCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (load && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // The name is updated last, after cacheMap is set, in both branches.
        currentCacheName = filename;
    }

    // start loading a cache file unless it is already being loaded
    final void loadCache(String filename) {
        // A repeat request for the file already loading is dropped, so one load runs per name
        // until its reply clears loadingFilename.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.torsavel.playday.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }

    /**
     * Switches the current cache to filename. Choosing the current name does nothing. Switching
     * away from a named cache first saves it under its own name and then switches without merging,
     * so the two caches stay apart. With no named current cache, or no map at all, it switches
     * with merge, keeping whatever the unnamed map held.
     */
    public final void selectCache(@NonNull String filename)
    {
        if (filename.length() > 0)
        {
            if (cacheMap != null)
            {
                // check if same cache
                if (filename.equals(currentCacheName))
                    return;
                if (currentCacheName != null && currentCacheName.length() > 0)
                {
                    // save old cache to disk
                    registerCacheMap(currentCacheName, cacheMap);
                    saveCache(currentCacheName);
                    switchCache(filename, false);
                    return;
                }
            }
            switchCache(filename, true);
        }
    }

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;


    // track downloads of files
    private Set<String>			pendingDownloads;			// list of downloads in progress
    /**
     * Raised once for each started download by showForegroundNotification and lowered on each
     * finishing event. When it reaches zero the service saves and stops being foreground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private long lastSaveTime;
    /**
     * If set, it gets each status change after the local STATUS_CHANGE broadcast; null skips this
     * call.
     */
    private AudioCacheManager.StatusListener listener;
    /**
     * ArraySet keeps one copy of each key, so adding the uri from both download and DOWNLOADING is
     * harmless.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }
    final boolean isPending(@NonNull String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Built once and then reused, so progress updates and later downloads change the same
     * notification. The "audio_cache" channel it names is created in onCreate on Android O and
     * later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Each call counts one more active download. startForeground with the same id replaces the one
     * notification instead of adding another.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns true when the uri is already pending, already cached with its file present, or a
     * download was started. Returns false when there is no map, the uri is empty or there is no
     * network.
     */
    public final boolean download(@NonNull String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // check if already in the queue
        if (isPending(uri))
            return true;

        if (cacheMap != null && uri != null && uri.length() > 0) {
            // check if already in cache
            if (!overwrite && cacheMap.isCached(uri)) {
                String path = cacheMap.getPath(uri);
                if (new File(path).exists()) {
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                    // broadcast already in cache
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }

            // check network
            if (NetworkChecker.isConnected()) {
                // update status
                cacheMap.setStatus(uri, CacheItem.Status.QUEUED);

                // show status in notification bar
                Notification notification = getNotificationBuilder().setContentText("").build();
                showForegroundNotification(notification);

                // ensure directory structure exists
                File file = new File(cacheMap.getDirectory());
                // Makes sure the cache directory exists before the downloader writes into the
                // generated path.
                file.mkdirs();

                // set path and start downloading
                cacheMap.setPath(uri, cacheMap.generatePath(uri));

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.torsavel.playday.extra.FROM_URI", uri);
                intent.putExtra("com.torsavel.playday.extra.TO_PATH", cacheMap.getPath(uri));
                intent.putExtra("com.torsavel.playday.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.torsavel.playday.extra.AUTOPLAY", autoplay);
                // The current cache name travels with the download. FileDownloaderReceiver
                // compares it with currentCacheName to decide whether a finished download is
                // recorded here or passed to AudioCacheUpdater.
                intent.putExtra("com.torsavel.playday.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                intent.putExtra("com.torsavel.playday.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.torsavel.playday.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.torsavel.playday.extra.OVERWRITE", false);
                // A text/html response is listed as unacceptable; this keeps an HTML page from
                // being saved as audio.
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.torsavel.playday.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(intent);
                // The uri is marked pending right after the downloader is started, so an immediate
                // second call returns true at the top without starting another download.
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }


    // audio cache maps kept in memory by file name
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * A null map removes the entry, and a null or empty name is ignored. ConcurrentHashMap refuses
     * null keys and values, and both cases are kept from reaching it.
     */
    public static void registerCacheMap(@Nullable String filename, @Nullable AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }
    /**
     * Returns null for a null or empty name, before any map is registered, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap findCacheMap(@NonNull String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * The preferences file and key prefix that preloadCache reads and markNotFound writes for
     * not-found flags.
     */
    private static final String SINGLETON_PREFS = "AudioCacheService";
    private static final String NOTFOUND_KEY = "notfound_";
    /**
     * apply writes in the background. The flag is never cleared anywhere in this class, so it
     * lasts across restarts.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SINGLETON_PREFS, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOTFOUND_KEY + filename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Only one save runs at a time: a request for the name already being saved is dropped. The
     * saver gets only the file name, so the map is registered under that name first. It is started
     * as a foreground service.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(AudioCacheService.this.savingFilename)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // save cache map parameters
            registerCacheMap(filename, map);
            intent.putExtra("com.torsavel.playday.extra.FILENAME", filename);
            AudioCacheService.this.savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);

        }
    }

    /**
     * An empty string means idle. It is set in onCreate and cleared by the saver receiver and
     * onDestroy.
     */
    private String savingFilename;
    private String loadingFilename;

    /**
     * Each bind returns a new LocalBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Returning true makes Android call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Every broadcast below is local only and adds CATEGORY_DEFAULT, matching how this service
     * builds its own filters.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.torsavel.playday.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torsavel.playday.extra.FROM_URI", uri);
        intent.putExtra("com.torsavel.playday.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent whenever a download finishes or the updater confirms one, whether or not the uri was
     * being tracked.
     */
    final void broadcastDownloaded(@NonNull String uri, @NonNull String path) {
        Intent intent = new Intent();
        intent.setAction("com.torsavel.playday.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torsavel.playday.extra.FROM_URI", uri);
        intent.putExtra("com.torsavel.playday.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(@NonNull String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torsavel.playday.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torsavel.playday.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent after a plain load of the current cache and after a successful preload merge.
     */
    final void broadcastLoaded(@NonNull String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torsavel.playday.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torsavel.playday.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastSaved(@NonNull String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torsavel.playday.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torsavel.playday.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(@NonNull String uri, @NonNull String path) {
        Intent intent = new Intent();
        intent.setAction("com.torsavel.playday.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torsavel.playday.extra.FROM_URI", uri);
        intent.putExtra("com.torsavel.playday.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * It carries an empty FILE and no ERROR_MESSAGE, which sets it apart from
     * broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.torsavel.playday.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torsavel.playday.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handed to every map this service makes current. It reports deletions done by the map itself,
     * in the same form as the delete callbacks in this class.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String uri, String path, boolean result) {
            if (result) {
                AudioCacheService.this.broadcastDeleted(uri, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }

        }
    };
    /**
     * Each status change stamps lastChangeTime. That makes status changes the main source of
     * unsaved changes for saveIfChanged.
     */
    private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChange(String uri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.torsavel.playday.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.torsavel.playday.extra.STATUS", status.name());
            intent.putExtra("com.torsavel.playday.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChange(uri, status);
            }
        }
    };

    /**
     * The capacity handed to each new AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }
    /**
     * The deleteListener initializer runs earlier in declaration order, so it is already set here.
     * statusListener is attached in onCreate.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * FILE holds the uri or cache name the error refers to, and ERROR_MESSAGE holds the text to
     * show.
     */
    final void broadcastErrorMessage(@NonNull String filename, @NonNull String message) {
        Intent intent = new Intent();
        intent.setAction("com.torsavel.playday.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torsavel.playday.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.torsavel.playday.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // register broadcast receivers
    @Override
    public void onCreate() {
        // The broadcast manager is set up first; every receiver registration and every broadcast
        // method below depends on it.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.setContext(this);

        // create the notification channel
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On Android O and later a notification must name an existing channel, so the
        // "audio_cache" channel used by getNotificationBuilder is created here at low importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A fresh map takes the place of a null or EMPTY one, so the item calls have a real map to
        // work on.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // register downloader receiver
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torsavel.playday.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.torsavel.playday.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.torsavel.playday.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.torsavel.playday.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.torsavel.playday.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // register saver receiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torsavel.playday.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.torsavel.playday.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.torsavel.playday.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            savingFilename = "";
        }

        // register loader receiver
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torsavel.playday.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.torsavel.playday.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.torsavel.playday.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.torsavel.playday.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        // register updater receiver
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torsavel.playday.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.torsavel.playday.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.torsavel.playday.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered before the final save, so the saver's reply to that save is no
     * longer received by this instance.
     */
    @Override
    public void onDestroy() {
        // unregister downloader receiver
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // unregister saver receiver
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        // unregister loader receiver
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        // unregister updater receiver
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // check if dirty and save
        saveIfChanged();
        // The map may stay in the static table, so its listeners are cleared to stop it calling
        // back into the destroyed service. With cacheMap null, the public setters become no-ops.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only brings the service up. SAVE_CACHE and LOAD_CACHE fall back to the current
        // cache name when the extra is missing or empty.
        String action = intent.getAction();
        if (!action.equals("com.torsavel.playday.AudioCache.action.START")) {
            if (action.equals("com.torsavel.playday.AudioCache.action.SAVE_CACHE")) {
                String cacheName = intent.getStringExtra("com.torsavel.playday.extra.FILENAME");
                // fall back to the current cache when no file name is given
                if ((cacheName == null || cacheName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
                    cacheName = currentCacheName;
                }
                // check condition
                if (!intent.getBooleanExtra("com.torsavel.playday.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                    saveCache(cacheName);
                }
            } else if (action.equals("com.torsavel.playday.AudioCache.action.LOAD_CACHE")) {
                String cacheName = intent.getStringExtra("com.torsavel.playday.extra.FILENAME");
                if ((cacheName == null || cacheName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
                    cacheName = currentCacheName;
                }
                loadCache(cacheName);
            } else if (action.equals("com.torsavel.playday.AudioCache.action.SET_ITEM")) {
                // items are not set through this action
            } else if (action.equals("com.torsavel.playday.AudioCache.action.DOWNLOAD")) {
                download(intent.getStringExtra("com.torsavel.playday.extra.FROM_URI"),
                        intent.getBooleanExtra("com.torsavel.playday.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.torsavel.playday.extra.AUTOPLAY", false),
                        intent.getParcelableExtra("com.torsavel.playday.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.torsavel.playday.AudioCache.action.DELETE")) {
                deleteCachedFile(intent.getStringExtra("com.torsavel.playday.extra.FROM_URI"));
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted until a new
        // start intent arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
