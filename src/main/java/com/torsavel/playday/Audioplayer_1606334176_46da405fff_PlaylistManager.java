/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving the current playlist to a file. Each
 * step records a PlaylistStatus both in the volatile field and in private SharedPreferences, so
 * the static helpers can query progress through readStatus from other components. Results go out
 * as local broadcasts whose actions carry getActionPrefix(), with the filename, playlist id or
 * status name as extras. The loaded or expanded playlist is kept in the static currentPlaylist,
 * which EXPAND and SAVE read, so a LOAD or setCurrentPlaylist must come before them. CANCEL is
 * handled in onStartCommand on the main thread, where it flags the loader and expander that the
 * worker is using.
 */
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

public class Audioplayer_1606334176_46da405fff_PlaylistManager
extends IntentService
{

	public static final String ACTION_LOAD = "action.LOAD";
	public static final String ACTION_EXPAND = "action.EXPAND";
	public static final String ACTION_SAVE = "action.SAVE";
	public static final String ACTION_CANCEL = "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.janedoe.playday.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.janedoe.playday.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE = "com.janedoe.playday.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.janedoe.playday.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.janedoe.playday.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.janedoe.playday.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.janedoe.playday.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.janedoe.playday.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.janedoe.playday.PlaylistManager.extra.PLAYLIST_ID";


	/**
	 * Static, so it outlives a single service instance; written after a successful load or expand
	 * and by setCurrentPlaylist, read by the EXPAND and SAVE actions.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and touch
	 * them while onHandleIntent is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;



	public Audioplayer_1606334176_46da405fff_PlaylistManager() {
		super("Audioplayer_1606334176_46da405fff_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age, unlike the one-day default used
	 * when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context, Audioplayer_1606334176_46da405fff_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename); intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Returns null on every failure, and the status says why. The age check uses the time taken
	 * before open(): with maxAge one day (86,400,000 ms) and a file changed two days ago, age is
	 * 172,800,000, so the status becomes STALE and nothing is read. A negative age, from a
	 * timestamp ahead of the clock, is also STALE unless maxAge is 0 or less. A cancelled loader
	 * sets no status here, and the caller checks for cancellation afterwards.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if(!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.lastModified;
					// a non-positive maxAge accepts a playlist of any age
					if(maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before onHandleIntent sends
						// its LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else setStatus(PlaylistStatus.STALE);
				}
				else if(loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
			catch(IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so it works even when no service instance is running, and
	 * returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.janedoe.playday.Audioplayer_1606334176_46da405fff.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Every intent action and broadcast action is this prefix plus one of the constants, so
	 * receivers must filter on the full string.
	 */
	public static String getActionPrefix() { return "com.janedoe.playday.Audioplayer_1606334176_46da405fff.PlaylistManager."; }

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * A null playlist or a null or empty filename ends at ERROR_SAVING. Success sends the SAVED
	 * broadcast and returns early, and an IOException falls through to ERROR_SAVING; both failure
	 * paths send broadcastError with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) setStatus(PlaylistStatus.ERROR_SAVING);
		else {
			// The field is replaced with a loader that wraps the playlist, so a cancel or
			// onDestroy acts on this writer.
			setStatus(PlaylistStatus.SAVING); loader = new Playlist.PlaylistLoader(playlist);
			try { loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED); broadcastPlaylistSaved(filename); return; }
			catch(IOException e) { e.printStackTrace(); }
			setStatus(PlaylistStatus.ERROR_SAVING);
		}

		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// commit() writes synchronously, so readStatus in another component sees the new value as
		// soon as this returns.
		this.status = status; saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.janedoe.playday.Audioplayer_1606334176_46da405fff.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) { prefsEditor.putString(key, status.name()); prefsEditor.commit(); }
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell which stage failed; the filename and id are added
		// only when they are non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }

	static boolean isLoadingOrExpanding(ContextWrapper context) { PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; }

	static boolean isSavingOrExpanding(ContextWrapper context) { PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; }



	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this instance, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is reading or writing is marked cancelled, except while the status is
		// SAVING.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if(expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			Resources resources;
			String action = intent.getAction();
			if((getActionPrefix() + ACTION_LOAD).equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING); broadcastError(filename, null); return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked whatever loadPlaylist returned, so a cancel that arrives during the load
				// ends with CANCELLED_LOADING rather than a LOADED broadcast.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING); broadcastError(filename, null); return;
				}

				if(playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so that receivers calling getCurrentPlaylist get
					// the new playlist.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				else {
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is STALE, NOT_FOUND or ERROR_LOADING, as set by
					// loadPlaylist.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if((getActionPrefix() + ACTION_EXPAND).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from currentPlaylist; without one, the job ends with
				// ERROR_EXPANDING and an error broadcast that has neither filename nor id.
				Playlist playlist = null, fromPlaylist = currentPlaylist;
				if(fromPlaylist != null) {
					String fromPlaylistId = fromPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfter = false;
					// An empty filename turns off saving; a null filename still lets the flag
					// through, and savePlaylist then reports ERROR_SAVING.
					if(!("".equals(filename))) saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if(cancelled) { setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, fromPlaylist.id); return; }
					else if(fromPlaylist != null && (resources = getResources()) != null) {
						// Id and name go to the constructor, and the next lines copy source,
						// author, artwork and metadata, so the expanded playlist keeps the
						// original's details.
						expander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.name);
						if(expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.source = fromPlaylist.source; expander.author = fromPlaylist.author;
							expander.artwork = fromPlaylist.artwork; expander.metadata = fromPlaylist.metadata;
							playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
						}
					}

					// Checked after expand() returns, so a cancel sent during expansion wins over
					// a result.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, fromPlaylistId); return; }
					else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast for the same reason as in the LOAD branch.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);

						// The save sends its own SAVED or error broadcast after the EXPANDED one.
						if(saveAfter) { savePlaylist(playlist, filename); return; }
					}
					else { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, fromPlaylistId); }
				}
				else { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null); }
			}
			else if((getActionPrefix() + ACTION_SAVE).equals(action)) {
				// SAVE always writes currentPlaylist; savePlaylist sets SAVING again or reports
				// the error itself.
				setStatus(PlaylistStatus.SAVING); savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if((getActionPrefix() + ACTION_CANCEL).equals(action)) {
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the running job at
	 * once instead of waiting behind it. The intent is still passed to super and queued, where its
	 * branch in onHandleIntent does nothing. Nothing resets cancelled, so on this instance later
	 * LOAD and EXPAND jobs also end as cancelled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if((getActionPrefix() + ACTION_CANCEL).equals(action)) {
				cancelled = true;
				if(loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if(expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
