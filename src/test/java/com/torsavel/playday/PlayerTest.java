/*
 * Drives the launcher activity through PlayDay.startApp and reads its rows as a title and a cache
 * status joined by two spaces. Most tests write playlist.json into the app's files directory
 * first. They cover the default playlist and then the saved one, downloading a track by tapping
 * it, and the long-press track menu. That menu is built from an external CSV file and from the
 * cached file's metadata. A final test checks that the grid's column count follows the
 * adaptive-columns setting. Each test gets its own AudioServer and stops it in tearDown.
 */
package com.torsavel.playday;

import android.app.AlertDialog;
import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final AudioServer server = new AudioServer();
    private Application app;

    /**
     * Declares the IOException that the server field's initializer can throw.
     */
    public PlayerTest() throws IOException {
    }

    @Before
    public void setUp() {
        app = PlayDay.app();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // the playlist file with a track for each path, titled T0, T1...
    private void writePlaylist(String... paths) throws IOException {
        StringBuilder tracks = new StringBuilder();
        for (int i = 0; i < paths.length; i++) {
            // Two paths give {"path": "p0", "title": "T0"},{"path": "p1", "title": "T1"}; paths go
            // in as they are, so they must need no JSON escaping.
            tracks.append(i > 0 ? "," : "").append("{\"path\": \"").append(paths[i]).append("\", \"title\": \"T").append(i).append("\"}");
        }
        // The playlist id is always "test".
        write(new File(app.getFilesDir(), "playlist.json"), "{\"id\": \"test\", \"tracks\": [" + tracks + "]}");
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static RecyclerView list(Audioplayer_1606334176_46da405fff player) {
        // The list is the first child of the content view, as in PlayDay.rows.
        return (RecyclerView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Audioplayer_1606334176_46da405fff start(String... rows) {
        Audioplayer_1606334176_46da405fff player = (Audioplayer_1606334176_46da405fff) PlayDay.startApp().get();
        // Rows must match exactly and in order; otherwise the await fails after twenty seconds.
        PlayDay.await(() -> PlayDay.rows(player).equals(Arrays.asList(rows)));
        return player;
    }

    // long-presses a row and returns the text of the track menu
    private static String menu(Audioplayer_1606334176_46da405fff player, int row) {
        list(player).getChildAt(row).performLongClick();
        // showingTrackMenu is set by the player once it opens the menu, which may come after the
        // long click returns.
        PlayDay.await(() -> player.showingTrackMenu);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(menu.isShowing());
        // Dismissed and idled so the next call starts with no menu showing.
        menu.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(menu).getMessage().toString();
    }

    @Test
    public void listsTheDefaultPlaylistThenTheSavedOne() {
        start("Morning  Ready", "Noon  Ready", "Evening  Ready");
        // The first start lists the default tracks and saves them; the wait holds until the
        // manager reports SAVED.
        PlayDay.await(() -> Audioplayer_1606334176_46da405fff_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
        start("Morning  Ready", "Noon  Ready", "Evening  Ready");
        // The second start reads the saved file, so the same rows appear and the status is FRESH.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1606334176_46da405fff_PlaylistManager.readStatus(app));
    }

    @Test
    public void tapDownloadsTheTrack() throws IOException {
        writePlaylist(server.url("t.mp3"));
        Audioplayer_1606334176_46da405fff player = start("T0  Ready");
        list(player).getChildAt(0).performClick();
        // A tap starts the download; the row changes from Ready to Cached once the service has the
        // file.
        PlayDay.await(() -> PlayDay.rows(player).equals(Arrays.asList("T0  Cached")));
        assertTrue(new File(PlayDay.service(AudioCacheService.class).getFilePath(server.url("t.mp3"))).exists());
    }

    @Test
    public void trackMenuShowsTheExternalInfo() throws IOException {
        writePlaylist("https://example.com/a.mp3");
        Audioplayer_1606334176_46da405fff player = start("T0  Ready");
        // With no CSV file, Code is empty and Name is an empty first and last name joined by a
        // space, hence two spaces.
        assertEquals("https://example.com/a.mp3\nCode: \nName:  \n", menu(player, 0));

        File csv = new File(app.getExternalFilesDir(null), "external_tracks.csv");
        // Rows are matched on the first field; a.mp3 is on the second line, giving code A1 and
        // name "Jane Doe" from the third and fourth fields.
        write(csv, "https://example.com/b.mp3,B1,John,Roe\nhttps://example.com/a.mp3,A1,Jane,Doe\n");
        assertEquals("https://example.com/a.mp3\nCode: A1\nName: Jane Doe\n", menu(player, 0));

        // a file that can't be read
        assertTrue(csv.delete() && csv.mkdir());
        // A directory in place of the CSV file can't be read, so the long press gives a toast and
        // no menu.
        list(player).getChildAt(0).performLongClick();
        PlayDay.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(player.showingTrackMenu);
    }

    @Test
    public void cachedTrackMenuShowsItsDuration() throws IOException {
        writePlaylist(server.url("a.mp3"), server.url("b.mp3"));
        Audioplayer_1606334176_46da405fff player = start("T0  Ready", "T1  Ready");
        list(player).getChildAt(0).performClick();
        list(player).getChildAt(1).performClick();
        // Both rows were tapped, so both files are downloaded before the menus are read.
        PlayDay.await(() -> PlayDay.rows(player).equals(Arrays.asList("T0  Cached", "T1  Cached")));
        AudioCacheService cache = PlayDay.service(AudioCacheService.class);
        ShadowMediaMetadataRetriever.addMetadata(cache.getFilePath(server.url("a.mp3")), MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");
        // 61000 ms is 61 seconds, shown as one minute and one second, 01:01.
        assertTrue(menu(player, 0).endsWith("\nDuration 01:01"));

        // a file without metadata can't be read, and is not asked again
        String unreadable = cache.getFilePath(server.url("b.mp3"));
        // With no metadata the menu ends at the newline, with no duration line.
        assertTrue(menu(player, 1).endsWith("\n"));
        assertEquals(unreadable, player.audioInfoErrorFilename);
        ShadowMediaMetadataRetriever.addMetadata(unreadable, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        // Metadata added afterwards is still not shown, because the player remembers the failed
        // file in audioInfoErrorFilename and skips it.
        assertTrue(menu(player, 1).endsWith("\n"));
    }

    @Test
    @Config(qualifiers = "w1000dp-h600dp")
    public void adaptiveColumnsFollowTheSetting() {
        ActivityController<? extends android.app.Activity> controller = PlayDay.startApp();
        GridLayoutManager grid = (GridLayoutManager) list((Audioplayer_1606334176_46da405fff) controller.get()).getLayoutManager();
        PlayDay.await(() -> grid.getSpanCount() > 2);
        // attached again, the grid keeps its column count
        int columns = grid.getSpanCount();
        RecyclerView list = list((Audioplayer_1606334176_46da405fff) controller.get());
        ViewGroup content = (ViewGroup) list.getParent();
        // Removing and re-adding the list reattaches it without creating a new activity.
        content.removeView(list);
        content.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(columns, grid.getSpanCount());

        shadowOf(controller.get()).clickMenuItem(R.id.settings);
        // The settings item starts SettingsActivity by intent, which is taken from the
        // started-activity queue and built by hand.
        ListView preferences = Robolectric.buildActivity(SettingsActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get().findViewById(android.R.id.list);
        PlayDay.await(() -> preferences.getChildCount() == 1);
        // the title of the setting takes the lines it needs
        assertTrue(((TextView) preferences.getChildAt(0).findViewById(android.R.id.title)).getMaxLines() > 1);
        // Clicking the one preference turns adaptive columns off.
        preferences.performItemClick(preferences.getChildAt(0), 0, 0);
        assertFalse(DisplayUtils.hasAdaptiveColumns(app));

        controller.pause().resume();
        // After pause and resume the activity reads the setting again and falls back to two
        // columns.
        PlayDay.await(() -> ((GridLayoutManager) list((Audioplayer_1606334176_46da405fff) controller.get()).getLayoutManager()).getSpanCount() == 2);
    }
}
