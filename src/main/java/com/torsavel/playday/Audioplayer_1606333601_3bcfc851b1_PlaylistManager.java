package com.torsavel.playday;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that provides background processing for loading, expanding and saving playlists.
 */
public class Audioplayer_1606333601_3bcfc851b1_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD =
            "com.torsavel.playday.Audioplayer_1606333601_3bcfc851b1.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND =
            "com.torsavel.playday.Audioplayer_1606333601_3bcfc851b1.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE =
            "com.torsavel.playday.Audioplayer_1606333601_3bcfc851b1.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL =
            "com.torsavel.playday.Audioplayer_1606333601_3bcfc851b1.PlaylistManager.action.CANCEL";

    private static final String PREFS_NAME =
            "com.torsavel.playday.Audioplayer_1606333601_3bcfc851b1.PlaylistManager";

    /**
     * Package-visible, with the EXTRA_STATUS and EXTRA_PREFIX values, so receivers can match these
     * broadcasts and read their extras.
     */
    static final String BROADCAST_ACTION_PREFIX =
            getPackagePrefix() + "broadcast.";

    static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    static final String BROADCAST_ACTION_ERROR =
            BROADCAST_ACTION_PREFIX + "ERROR";

    static final String EXTRA_PREFIX =
            "com.torsavel.playday.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";

    private LocalBroadcastManager broadcaster;

    /**
     * Written on the worker thread and read by onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;

    private static Playlist currentPlaylist;

    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;

    /**
     * Returns the prefix shared by the actions and broadcasts of this service.
     */
    public static String getPackagePrefix() {
        return "com.torsavel.playday.Audioplayer_1606333601_3bcfc851b1.PlaylistManager.";
    }

    /**
     * Return @{code true) if the current status is @{PlaylistStatus.EXPANDING}.
     * @{code false} otherwise.
     * @param contextWrapper The calling Activity or Application
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Return @{code true) if the current status is @{PlaylistStatus.LOADING} or
     * @{PlaylistStatus.EXPANDING}.
     * @{code false} otherwise.
     * @param contextWrapper The calling Activity or Application
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Return @{code true) if the current status is @{PlaylistStatus.SAVING} or
     * @{PlaylistStatus.EXPANDING}.
     * @{code false} otherwise.
     * @param contextWrapper The calling Activity or Application
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the current playlist that was loaded by the PlaylistManager service.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist to be the Playlist that was passed in.
     *
     * @param p The Playlist to be set as the current playlist.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Creates an Intent that invokes the PlaylistManager to load the specified playlist
     * file without an age limit.
     *
     * @param context The context of the application.
     * @param filename The name of the playlist file, not including extension.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(Audioplayer_1606333601_3bcfc851b1_PlaylistManager.ACTION_LOAD,
            null, context, Audioplayer_1606333601_3bcfc851b1_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // 0L turns off the age limit in loadPlaylist. Intents that lack this extra fall back to
        // one day in onHandleIntent.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Synchronously loads a playlist.
     *
     * @param filename
     *           the filename, not including path, of the playlist to load.
     * @param maxAgeMillisecs
     *           maximum age of file in milliseconds to load. 0 to ignore.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        PlaylistStatus newStatus = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before open() so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    long fileAge = now - this.loader.lastModified;
                    // A maxAge of zero or less disables the age check. A file stamped in the
                    // future gives a negative fileAge and counts as stale. Example: with a one-day
                    // limit (86400000 ms), a file modified two days ago has fileAge 172800000, so
                    // it is STALE and the method returns null.
                    if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
                        result = this.loader.read(this);
                        newStatus = PlaylistStatus.FRESH;
                        // AudioService is told only about fresh loads, not stale, missing or
                        // failed ones.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        newStatus = PlaylistStatus.STALE;
                    }
                } else if (this.loader.isFailed()) {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // newStatus stays null when the loader was cancelled without failing. The status is
            // then left at LOADING for onHandleIntent to turn into CANCELLED_LOADING.
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }
        return result;
    }

    /**
     * Synchronously saves a playlist.
     *
     * @param playlist
     *           the Playlist to be saved.
     * @param filename
     *           the file the Playlist should be saved to.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null filename is left out of the error broadcast; an empty one is sent as is.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // This replaces the loader field, so onDestroy and ACTION_CANCEL act on this save loader
        // from here on.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Broadcast the most recent status, typically an error status, along with optional
     * filename and/or playlistId.
     *
     * @param filename The filename that had an error loading, or null if not relevant.
     * @param playlistId The playlistId of the Playlist that had an error expanding,
     * or null if not relevant.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the in-memory status, so callers must call setStatus before broadcastError or
        // receivers get the previous state.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast intent with the filename under the extra EXTRA_FILENAME
     * for the saved playlist.
     *
     * @param filename The filename, without extension, of the playlist that was saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Return the status of the current or last operation and an enum PlaylistStatus value.
     *
     * @param contextWrapper the context of the application
     * @return The last known PlaylistStatus value
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Status is read from preferences, not the field, so an Activity can query it whether or
        // not the service is alive.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a stored name that is no longer a
            // constant. Renaming or removing PlaylistStatus constants breaks values already
            // persisted.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Save the playlist status in shared preferences as a string value, it will be persisted
     * between destroy and recreation of the PlaylistManager service.
     *
     * @param key The name of the property in shared preferences to save.
     * @param newStatus The value to save as a String.
     */
    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows setStatus.
                editor.commit();
            }
        }
    }

    /**
     * Set the current status of the current or last operation and persist it.
     *
     * @param newStatus The new PlaylistStatus value to set for the current operation.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    public Audioplayer_1606333601_3bcfc851b1_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Audioplayer_1606333601_3bcfc851b1_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay within this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /* Saving is not cancelled. */
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent is busy on the worker
            // thread. Setting the flags here takes effect at once instead of waiting in the queue,
            // which is why those fields are volatile.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf() without a start id stops the service even with intents still queued.
                // onDestroy then cancels any running loader or expander.
                stopSelf();
            }
        }
        // The super call still queues this intent for onHandleIntent, which ignores ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent. createLoadIntent always passes 0,
                // meaning no limit.
                final long maxAge =
                   intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                       DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    /* Potentially long-running request. */
                    final Playlist p = loadPlaylist(filename, maxAge);
                    // A cancel arriving during the load discards even a successfully read
                    // playlist. currentPlaylist is then left unchanged.
                    if (!this.cancelled &&
                        (this.loader == null || !this.loader.isCancelled()) &&
                        (this.expander == null || !this.expander.isCancelled())) {

                        if (p != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is static, so it outlives this service instance and
                            // is shared through getCurrentPlaylist.
                            currentPlaylist = p;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcaster.sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                /* Copy data from current playlist. */
                final Playlist current = currentPlaylist;
                Playlist result = null;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String currentId = current.id;
                    /* Values for expansion. */
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename is excluded here. A null filename still passes and
                    // leads savePlaylist to report ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    /* the current variable should never be null. */
                    if (this.cancelled) {
                        /* Cancelled before we could expand. */
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        /* Potentially long-running request. */
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander =
                                new Playlist.PlaylistExpander(current.id, current.title);
                            if (this.expander != null) {
                                final String[] files =
                                    resources.getStringArray(filesResId);
                                final String[] titles =
                                    resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                                /* Copy fields from the original playlist. */
                                this.expander.description = current.description;
                                this.expander.created = current.created;
                                this.expander.author = current.author;
                                this.expander.modified = current.modified;
                                result = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // Cancellation takes precedence over a non-null result, so an expansion
                    // cancelled late is discarded.
                    if (this.expander != null && this.expander.isCancelled()) {
                        // Cancelled after we expanded.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentId);
                    } else if (result == null)  {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentId);
                    } else {
                        // The status is set before the broadcast so receivers calling getStatus
                        // see EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(result);

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the original as the current playlist
                        // before any save.
                        currentPlaylist = result;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcaster.sendBroadcast(broadcast);
                        if (saveAfterExpanding) {
                            // The save runs synchronously on the same worker thread after the
                            // expanded broadcast. Status moves on to SAVING and then SAVED or
                            // ERROR_SAVING.
                            savePlaylist(result, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                /* Cancelling is handled in onStartCommand. */
            }
        }
    }
}
