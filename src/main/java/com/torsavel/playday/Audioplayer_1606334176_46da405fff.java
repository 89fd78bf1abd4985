/*
 * Shows the current playlist's tracks as a grid of two-line rows, with each track's cache status
 * taken from a bound AudioCacheService. onCreate registers a local receiver for the playlist
 * manager and audio cache broadcasts, binds the cache service and starts loading the playlist
 * file. If no file is found, the receiver makes an empty default playlist current and starts an
 * expand-and-save request; each loaded or expanded result refills tracks and redraws the rows. A
 * tap starts a download of that track. A long press shows a progress dialog and starts three
 * things at once: an audio info read for cached files, a ten-second timeout and an
 * external_tracks.csv lookup, with trackInfoTimeout deciding which result still counts. The
 * menuTrack fields, audioInfos and showingTrackMenu are shared by these callbacks and by the track
 * menu dialog.
 */
package com.torsavel.playday;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The player screen: the tracks of the current playlist in an adaptive grid, with their cache status.
 * A tap downloads a track into the cache, a long-press shows its track menu.
 */
public class Audioplayer_1606334176_46da405fff extends Activity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Base name passed both to the load request and to the expand request's EXTRA_FILENAME, so an
     * expanded default playlist is saved where the next launch loads it.
     */
    private static final String PLAYLIST_FILENAME = "playlist";
    /**
     * Name of the cache that selectCache picks once the service is connected.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache";
    /**
     * Ten seconds: how long a long press waits for the CSV lookup before the failure runnable
     * runs.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLISECS = 10000;

    // the track that the track menu shows
    String menuTrackTitle;
    String menuTrackPath;
    String menuTrackCode;
    String menuTrackFirstName;
    String menuTrackLastName;
    String menuTrackDetails;
    /**
     * Cleared when the track menu is dismissed; keepAudioInfo only rewrites the menu text while it
     * is true.
     */
    boolean showingTrackMenu;
    // the last file whose audio info could not be read
    String audioInfoErrorFilename;

    /**
     * Adapter rows index into this list; only the receiver replaces its contents, with a copy of
     * the current playlist's tracks.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    /**
     * Audio info by track path; a path present here is not read again on a later long press.
     */
    private final Map<String, AudioInfo> audioInfos = new HashMap<>();
    /**
     * Created with the activity, so posted runnables run on the thread that created it.
     */
    private final Handler handler = new Handler();
    /**
     * Non-null only while a timeout is pending; the timeout itself and cancelTrackInfoTimeout set
     * it to null, and onPostExecute treats null as already reported.
     */
    private Runnable trackInfoTimeout;
    /**
     * The last track menu built by onCreateDialog; keepAudioInfo updates its message while it is
     * shown.
     */
    private AlertDialog trackMenu;
    private RecyclerView recyclerView;
    /**
     * Null until the service connects and again after a disconnect, so every use checks it first.
     */
    private AudioCacheService audioCache;

    private final ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The unchecked cast needs AudioCacheService to return a LocalBinder of itself from
            // onBind; any other binder throws ClassCastException here.
            audioCache = ((LocalBinder<AudioCacheService>) binder).getService();
            // The cache is selected before the refresh so that rows bind against the items of that
            // cache.
            audioCache.selectCache(AUDIO_CACHE_FILENAME);
            // Rows bound before the connection showed an empty status; this redraws them with real
            // ones.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From here rows show an empty status and taps do nothing until a new connection.
            audioCache = null;
        }
    };

    /**
     * Handles every action of the filter; actions matching neither branch, such as the audio cache
     * broadcasts when they lack the manager prefix, only redraw the rows.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String prefix = Audioplayer_1606334176_46da405fff_PlaylistManager.getActionPrefix();
            // Actions are compared as prefix plus name, the same form the filter registers in
            // onCreate.
            if ((prefix + Audioplayer_1606334176_46da405fff_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED).equals(intent.getAction())) {
                // no playlist file: expand the default playlist and save it
                Playlist playlist = new Playlist();
                playlist.id = "default";
                Audioplayer_1606334176_46da405fff_PlaylistManager.setCurrentPlaylist(playlist);
                // The expand runs from the four string array resources and saves to
                // PLAYLIST_FILENAME; its result arrives as another broadcast with the prefix and
                // is handled by the else branch.
                startService(new Intent(prefix + Audioplayer_1606334176_46da405fff_PlaylistManager.ACTION_EXPAND, null,
                        context, Audioplayer_1606334176_46da405fff_PlaylistManager.class)
                        .putExtra(Audioplayer_1606334176_46da405fff_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                        .putExtra(Audioplayer_1606334176_46da405fff_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                        .putExtra(Audioplayer_1606334176_46da405fff_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                        .putExtra(Audioplayer_1606334176_46da405fff_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                        .putExtra(Audioplayer_1606334176_46da405fff_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
                        .putExtra(Audioplayer_1606334176_46da405fff_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
            } else if (intent.getAction().startsWith(prefix)) {
                // the playlist was loaded or expanded
                tracks.clear();
                // The list is copied on the receiver's thread, so the adapter never sees the
                // playlist's own list.
                tracks.addAll(Audioplayer_1606334176_46da405fff_PlaylistManager.getCurrentPlaylist().tracks);
            }
            // Runs for every action, so cache status changes also redraw the rows.
            adapter.notifyDataSetChanged();
        }
    };

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // simple_list_item_2 gives text1 for the title and text2 for the status.
            View view = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
            // The activity is the listener for every row and finds the track through the row's
            // adapter position.
            view.setOnClickListener(Audioplayer_1606334176_46da405fff.this);
            view.setOnLongClickListener(Audioplayer_1606334176_46da405fff.this);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AudioItem track = tracks.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(track.title);
            // Stays empty while the cache service is not bound.
            String status = "";
            if (audioCache != null) {
                CacheItem item = audioCache.getItem(track.path);
                // A status's ordinal indexes cache_statuses, so the array needs one entry per
                // Status in enum order; for example, DOWNLOADING has ordinal 2 and shows the third
                // string, unless the item is already cached.
                status = item.cached ? getString(R.string.status_cached)
                        : getResources().getStringArray(R.array.cache_statuses)[item.status.ordinal()];
            }
            ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(status);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in code with no layout manager; onResume supplies one before the grid is drawn.
        recyclerView = new RecyclerView(this);
        recyclerView.setAdapter(adapter);
        setContentView(recyclerView);

        IntentFilter filter = new IntentFilter();
        String prefix = Audioplayer_1606334176_46da405fff_PlaylistManager.getActionPrefix();
        filter.addAction(prefix + Audioplayer_1606334176_46da405fff_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(prefix + Audioplayer_1606334176_46da405fff_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(prefix + Audioplayer_1606334176_46da405fff_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction("com.torsavel.playday.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.torsavel.playday.AudioCache.broadcast.LOADED");
        filter.addAction("com.torsavel.playday.AudioCache.broadcast.DELETED");
        // The broadcasts are sent with CATEGORY_DEFAULT, and a filter matches only if it lists
        // every category of the intent, so without this line nothing would arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts so that its LOADED or NOT_LOADED broadcast cannot be
        // missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // BIND_AUTO_CREATE creates the service if it is not running; rows show statuses only after
        // onServiceConnected.
        bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);
        // The result comes back only as a broadcast to the receiver above.
        startService(Audioplayer_1606334176_46da405fff_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // a new layout manager, so that the grid follows the adaptive columns setting
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and binding made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(audioCacheConnection);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.settings, Menu.NONE, R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // a tap downloads the track into the cache
    @Override
    public void onClick(View view) {
        // Taps before the service connects are ignored.
        if (audioCache != null) {
            audioCache.startDownload(tracks.get(recyclerView.getChildAdapterPosition(view)).path);
        }
    }

    // a long-press shows the track menu once the track's external info is known
    @Override
    public boolean onLongClick(View view) {
        // Final so that the retriever, timeout and background task below all refer to the same
        // track.
        final AudioItem track = tracks.get(recyclerView.getChildAdapterPosition(view));
        // Id 3 is the progress dialog; onCreateDialog builds it.
        showDialog(3);
        // A file path is only used when the track is cached.
        String filename = audioCache != null && audioCache.isCached(track.path) ? audioCache.getFilePath(track.path) : null;
        // Skips the read when the info is already kept, or when this file is the last one whose
        // info failed.
        if (filename != null && !audioInfos.containsKey(track.path) && !filename.equals(audioInfoErrorFilename)) {
            new AudioInfoRetriever(filename, new TrackAudioInfoCallback(this, track)).execute();
        }
        // Shared by the timeout and the IOException branch, so both failures report the same way.
        final Runnable failure = new TrackInfoFailure(this);
        // The wrapper clears the field before reporting, so a late CSV result sees null and is
        // dropped.
        trackInfoTimeout = new Runnable() {
            @Override
            public void run() {
                trackInfoTimeout = null;
                failure.run();
            }
        };
        // Posted with 10000 ms, the time the background lookup has to finish.
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLISECS);
        final File file = new File(getExternalFilesDir(null), "external_tracks.csv");
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    // Returns the File itself as a marker when the CSV is missing, the
                    // ExternalTrack or null when it exists, and an IOException as a value so that
                    // it reaches the main thread.
                    return file.exists() ? ExternalTrack.find(file, track.path) : file;
                } catch (IOException e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                Audioplayer_1606334176_46da405fff activity = Audioplayer_1606334176_46da405fff.this;
                if (trackInfoTimeout == null) {
                    // the timeout has reported it already
                } else if (result == file) {
                    new TrackMenuWithoutExternalTrack(activity, track).run();
                } else if (result instanceof IOException) {
                    // The timeout is cancelled first so that it cannot run the failure a second
                    // time.
                    cancelTrackInfoTimeout();
                    failure.run();
                } else {
                    // Here the result is an ExternalTrack, or null when no line matched the path.
                    new TrackMenuWithExternalTrack(activity, track).onExternalTrack((ExternalTrack) result);
                }
            }
        }.execute();
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 3 gives the progress dialog; every other id builds the track menu.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.retrieving));
            return dialog;
        }
        // The title and text are fixed from the menuTrack fields when the dialog is built, which
        // is why removeTrackMenu must run before the menu is shown for another track.
        trackMenu = new AlertDialog.Builder(this).setTitle(menuTrackTitle).setMessage(getTrackMenuText()).create();
        trackMenu.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showingTrackMenu = false;
            }
        });
        return trackMenu;
    }

    private String getTrackMenuText() {
        // Five format arguments, in this order: path, code, first name, last name and details.
        return getString(R.string.track_menu, menuTrackPath, menuTrackCode, menuTrackFirstName, menuTrackLastName, menuTrackDetails);
    }

    // keeps the audio info of a track, and shows it in the track menu of that track
    void keepAudioInfo(AudioItem audioItem, AudioInfo audioInfo) {
        // Kept even when no menu is open, so a later long press on this track skips the read.
        audioInfos.put(audioItem.path, audioInfo);
        // Only the open menu of the same track is rewritten.
        if (showingTrackMenu && audioItem.path.equals(menuTrackPath)) {
            updateMenuTrackDetails();
            trackMenu.setMessage(getTrackMenuText());
        }
    }

    // the details of the menu track: its duration
    void updateMenuTrackDetails() {
        // With no info kept, menuTrackDetails keeps its previous value.
        AudioInfo audioInfo = audioInfos.get(menuTrackPath);
        if (audioInfo != null) {
            // The duration is converted from milliseconds to seconds for formatElapsedTime; for
            // example, 185000 ms gives 185 s, shown as 03:05.
            menuTrackDetails = getString(R.string.track_duration, DateUtils.formatElapsedTime(audioInfo.duration / 1000));
        }
    }

    // the track menu is built anew for the next track
    void removeTrackMenu() {
        // Drops the managed dialog with id 2 so that the next onCreateDialog for it reads the
        // current menuTrack fields.
        removeDialog(2);
    }

    void cancelTrackInfoTimeout() {
        handler.removeCallbacks(trackInfoTimeout);
        // Null marks that no timeout is pending.
        trackInfoTimeout = null;
    }
}
