/*
 * Runs every test once for each PlaylistManager class, with that class's own action and broadcast
 * prefix and its own extra prefix. The helpers pick the static accessors of the class under test,
 * because the two classes name them differently (getStatus or readStatus, for example). Broadcasts
 * are recorded in setUp, and the local await takes each one out of the list as it arrives. The
 * tests cover loading a saved file, stale, missing and unnamed files, expanding and saving a
 * playlist then loading it again, and cancelling a load held open by a named pipe.
 */
package com.torsavel.playday;

import android.app.Application;
import android.content.Intent;
import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

// each job of both PlaylistManager versions, started with its own actions and extras
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    private static final String PLAYLIST = "{\"id\": \"saved\", \"tracks\": [{\"path\": \"https://example.com/a.mp3\", \"title\": \"A\"}]}";

    /**
     * The run's name is its prefix, the second parameter.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                {Audioplayer_1606333601_3bcfc851b1_PlaylistManager.class, Audioplayer_1606333601_3bcfc851b1_PlaylistManager.getPackagePrefix(),
                        "com.torsavel.playday.PlaylistManager.extra."},
                {Audioplayer_1606334176_46da405fff_PlaylistManager.class, Audioplayer_1606334176_46da405fff_PlaylistManager.getActionPrefix(),
                        "com.janedoe.playday.PlaylistManager.extra."}});
    }

    private final Class<?> manager;
    private final String prefix;
    private final String extra;
    private Application app;
    private List<String> heard;

    public PlaylistManagersTest(Class<?> manager, String prefix, String extra) {
        this.manager = manager;
        this.prefix = prefix;
        this.extra = extra;
    }

    @Before
    public void setUp() {
        app = PlayDay.app();
        heard = PlayDay.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    /**
     * True for the _3bcfc851b1 class, whose status accessor is getStatus rather than readStatus.
     */
    private boolean first() {
        return manager == Audioplayer_1606333601_3bcfc851b1_PlaylistManager.class;
    }

    private PlaylistStatus status() {
        return first() ? Audioplayer_1606333601_3bcfc851b1_PlaylistManager.getStatus(app)
                : Audioplayer_1606334176_46da405fff_PlaylistManager.readStatus(app);
    }

    private Playlist current() {
        return first() ? Audioplayer_1606333601_3bcfc851b1_PlaylistManager.getCurrentPlaylist()
                : Audioplayer_1606334176_46da405fff_PlaylistManager.getCurrentPlaylist();
    }

    private void setCurrent(Playlist playlist) {
        // Both classes are set, so a test need not care which one runs.
        Audioplayer_1606333601_3bcfc851b1_PlaylistManager.setCurrentPlaylist(playlist);
        Audioplayer_1606334176_46da405fff_PlaylistManager.setCurrentPlaylist(playlist);
    }

    private Intent intent(String action) {
        return new Intent(prefix + "action." + action, null, app, manager);
    }

    private void load(String filename, long maxAge) {
        // MAX_AGE_MILLISECS is how old, in milliseconds, the file may be; the stale test relies on
        // this.
        app.startService(intent("LOAD").putExtra(extra + "FILENAME", filename).putExtra(extra + "MAX_AGE_MILLISECS", maxAge));
    }

    // waits for the broadcast and takes it
    private void await(String broadcast) {
        // remove takes one copy and is true only if the action was there, so a second await for
        // the same name waits for a new broadcast.
        PlayDay.await(() -> heard.remove(prefix + "broadcast." + broadcast));
    }

    private File write(String filename) throws IOException {
        // The file is the name plus ".json" in the files directory, so load("saved") reads
        // saved.json.
        File file = new File(app.getFilesDir(), filename + ".json");
        Files.write(file.toPath(), PLAYLIST.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem track : playlist.tracks) {
            titles.add(track.title);
        }
        return titles;
    }

    @Test
    public void savedPlaylistLoads() throws IOException {
        write("saved");
        app.startService(first() ? Audioplayer_1606333601_3bcfc851b1_PlaylistManager.createLoadIntent(app, "saved")
                : Audioplayer_1606334176_46da405fff_PlaylistManager.createLoadIntent(app, "saved"));
        await("PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("saved", current().id);
        assertEquals(Arrays.asList("A"), titles(current()));
    }

    @Test
    public void staleMissingAndUnnamedFilesDoNotLoad() throws IOException {
        // The file was changed two days ago and the limit is one day, so it is STALE and does not
        // load.
        write("stale").setLastModified(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
        load("stale", DateUtils.DAY_IN_MILLIS);
        await("PLAYLIST_NOT_LOADED");
        assertEquals(PlaylistStatus.STALE, status());

        // A missing file also gives PLAYLIST_NOT_LOADED, but with NOT_FOUND.
        load("missing", 0);
        await("PLAYLIST_NOT_LOADED");
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        // An empty name is an ERROR, not a not-loaded result.
        load("", 0);
        await("ERROR");
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsAgain() {
        Playlist playlist = new Playlist();
        playlist.id = "expanded";
        // Expanding works on the current playlist, so one is set first.
        setCurrent(playlist);
        app.startService(intent("EXPAND").putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(extra + "FILENAME", "expanded").putExtra(extra + "SAVE_AFTER_EXPANDING", true));
        await("PLAYLIST_EXPANDED");
        // Each await removes only its own broadcast, so the two can arrive in either order.
        await("PLAYLIST_SAVED");
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(Arrays.asList(titles), titles(current()));
        // The expanded tracks are also handed to AudioService.playlist.
        assertEquals(Arrays.asList(titles), titles(AudioService.playlist));

        setCurrent(null);
        // With the current playlist cleared, the tracks can only come from expanded.json.
        load("expanded", 0);
        await("PLAYLIST_LOADED");
        assertEquals("expanded", current().id);
        assertArrayEquals(titles, titles(current()).toArray());
        // Each track's path is taken from the files array.
        assertEquals(app.getResources().getStringArray(R.array.playlist_files)[0], current().tracks.get(0).path);

        setCurrent(null);
        // With no current playlist and no extras, expanding fails with ERROR_EXPANDING.
        app.startService(intent("EXPAND"));
        await("ERROR");
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void cancelDuringLoad() throws Exception {
        // a named pipe holds the load in its read until the test writes to it
        File pipe = new File(app.getFilesDir(), "pipe.json");
        // mkfifo must exit 0, so the test needs a system that has it.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        load("pipe", 0);
        // LOADING means the load has opened the pipe and is blocked reading it.
        PlayDay.await(() -> status() == PlaylistStatus.LOADING);
        app.startService(intent("CANCEL"));
        // An empty queue means PlayDay.await has handed the CANCEL intent to the service.
        PlayDay.await(() -> shadowOf(app).peekNextStartedService() == null);
        try {
            // The write releases the blocked read so the cancelled load can finish.
            Files.write(pipe.toPath(), PLAYLIST.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // the cancelled load stopped reading
        }
        // The cancelled load ends with an ERROR broadcast and CANCELLED_LOADING.
        await("ERROR");
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }
}
