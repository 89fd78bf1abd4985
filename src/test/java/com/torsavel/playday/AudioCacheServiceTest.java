/*
 * Tests AudioCacheService under Robolectric against a local AudioServer. Some steps call the
 * service's methods directly; others start it with intents through start(). Results are checked in
 * the service's state, on disk, and in the local broadcasts that setUp records into heard. Each
 * test selects its own named cache, so files and maps from one test never mix with another's.
 * PlayDay.await runs queued service starts and the main looper until a condition holds, failing
 * after twenty seconds.
 */
package com.torsavel.playday;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Broadcast actions are this prefix plus a name such as DOWNLOADED or SAVED.
     */
    private static final String BROADCAST = "com.torsavel.playday.AudioCache.broadcast.";

    private final AudioServer server = new AudioServer();
    private Application app;
    private AudioCacheService cache;
    private List<String> heard;

    /**
     * Declares the IOException that the server field's initializer can throw; JUnit builds a new
     * instance, and so a new server, for each test.
     */
    public AudioCacheServiceTest() throws IOException {
    }

    @Before
    public void setUp() {
        app = PlayDay.app();
        cache = PlayDay.service(AudioCacheService.class);
        // The FileDownloader PROGRESS action is recorded too, so a test can see that a transfer
        // reported progress.
        heard = PlayDay.record(BROADCAST + "DOWNLOADED", BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "LOADED",
                BROADCAST + "SAVED", "com.torsavel.playday.FileDownloader.broadcast.PROGRESS");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The intent is only queued as a started service; it runs when a later PlayDay.await drains
     * the queue.
     */
    private void start(String action, String extra, String value) {
        app.startService(new Intent("com.torsavel.playday.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra("com.torsavel.playday.extra." + extra, value));
    }

    private String download(String name) {
        String uri = server.url(name);
        // startDownload returns false when it refuses a download, as with no network below.
        assertTrue(cache.startDownload(uri));
        PlayDay.await(() -> cache.isCached(uri));
        return uri;
    }

    @Test
    public void downloadIsCachedAndSaved() throws Exception {
        cache.selectCache("downloads");
        String uri = download("a.mp3");
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
        // The cached file takes the last segment of the URL as its name, inside the cache
        // directory.
        assertEquals(new File(cache.getCacheDirectory(), "a.mp3").getPath(), cache.getFilePath(uri));
        // The server sends AUDIO once for a plain .mp3, so the file must be exactly 20000 bytes.
        assertEquals(AudioServer.AUDIO.length, new File(cache.getFilePath(uri)).length());
        assertFalse(new File(cache.getTempPath(uri)).exists());
        assertTrue(heard.contains("com.torsavel.playday.FileDownloader.broadcast.PROGRESS"));
        // saved when the last download ends
        PlayDay.await(() -> heard.contains(BROADCAST + "SAVED"));
        // Reads the map back from the file named after the cache, proving the save reached disk.
        assertTrue(AudioCacheMap.load(app.getFileStreamPath("downloads"), 10).isCached(uri));
    }

    @Test
    public void pageAndMissingNetworkAreNotCached() {
        cache.selectCache("errors");
        String page = server.url("page.html");
        // A .html path is served as text/html, which the cache does not keep as audio.
        cache.startDownload(page);
        // The failed page is the last download, so SAVED marks that its status is final.
        PlayDay.await(() -> heard.contains(BROADCAST + "SAVED"));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
        assertFalse(cache.isCached(page));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String uri = server.url("b.mp3");
        assertFalse(cache.startDownload(uri));
        assertFalse(cache.hasItem(uri));
        // Null means startDownload queued no service intent at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelDownload() {
        cache.selectCache("cancels");
        // The server sends slow.mp3 as 100 writes with 100 ms pauses, about ten seconds, which
        // leaves time to cancel mid-transfer.
        String uri = server.url("slow.mp3");
        cache.startDownload(uri);
        PlayDay.await(() -> cache.getItem(uri).status == CacheItem.Status.DOWNLOADING);
        cache.cancelDownload(uri);
        PlayDay.await(() -> cache.getItem(uri).status == CacheItem.Status.CANCELLED);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getTempPath(uri)).exists());
    }

    @Test
    public void stalledDownloadFailsAndTheNextOneRuns() {
        cache.selectCache("stalls");
        String stalled = server.url("stalled.mp3");
        // The server declares stalled.mp3 as twice AUDIO's length, sends one copy, then sleeps for
        // twice FileDownloader.TIMEOUT_MILLIS.
        cache.startDownload(stalled);
        download("j.mp3");
        // download() returns once j.mp3 is cached, and by then the stalled one must have timed
        // out.
        assertEquals(CacheItem.Status.ERROR, cache.getItem(stalled).status);
    }

    @Test
    public void deleteAction() {
        cache.selectCache("deletes");
        String uri = download("c.mp3");
        File file = new File(cache.getFilePath(uri));
        // deleting a local file needs no network
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start("DELETE", "FROM_URI", uri);
        PlayDay.await(() -> heard.contains(BROADCAST + "DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // Deleting removes the file but keeps the item, reset to READY.
        assertEquals(CacheItem.Status.READY, cache.getItem(uri).status);
    }

    @Test
    public void saveAndLoadCache() {
        cache.selectCache("saved");
        String uri = download("d.mp3");
        File file = app.getFileStreamPath("saved");
        PlayDay.await(() -> heard.remove(BROADCAST + "SAVED"));
        assertTrue(file.delete());
        // An empty FILENAME saves the current cache, here "saved", recreating the deleted file.
        start("SAVE_CACHE", "FILENAME", "");
        PlayDay.await(() -> heard.remove(BROADCAST + "SAVED"));
        assertTrue(file.exists());

        // a cache that is not in memory is loaded from its file
        cache.selectCache("other");
        // Switching caches saves the one being left.
        PlayDay.await(() -> heard.remove(BROADCAST + "SAVED"));
        // Dropping the in-memory map forces the next selectCache to read "saved" from its file.
        AudioCacheService.registerCacheMap("saved", null);
        cache.selectCache("saved");
        PlayDay.await(() -> cache.isCached(uri));

        start("LOAD_CACHE", "FILENAME", "missing");
        PlayDay.await(() -> heard.contains(BROADCAST + "ERROR"));
    }

    @Test
    public void preloadCacheMergesAndDeletesItsFile() throws IOException {
        AudioCacheMap other = new AudioCacheMap(10, null);
        // The entry is written into another map and saved as "preloaded"; preloadCache must merge
        // it into "current" without losing f.mp3.
        other.setPath("http://127.0.0.1/e.mp3", "/e.mp3");
        other.setCached("http://127.0.0.1/e.mp3", true);
        File file = app.getFileStreamPath("preloaded");
        other.save(file);
        cache.selectCache("current");
        String uri = download("f.mp3");
        cache.preloadCache("preloaded");
        PlayDay.await(() -> !file.exists());
        assertTrue(cache.isCached("http://127.0.0.1/e.mp3"));
        assertTrue(cache.isCached(uri));
        assertTrue(heard.contains(BROADCAST + "LOADED"));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() {
        cache.selectCache("first");
        String uri = server.url("g.mp3");
        cache.startDownload(uri);
        // Switching caches while g.mp3 is still downloading.
        cache.selectCache("second");
        PlayDay.await(() -> heard.contains(BROADCAST + "DOWNLOADED"));
        assertFalse(cache.hasItem(uri));
        // Forgetting "first" in memory makes the reselect read its file, which must already record
        // the finished download.
        AudioCacheService.registerCacheMap("first", null);
        cache.selectCache("first");
        PlayDay.await(() -> cache.isCached(uri));
        assertTrue(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void oldestFileIsDeletedPastTheMapSize() {
        // A map of size 1, so the second download must evict the first item and delete its file.
        AudioCacheService.registerCacheMap("small", new AudioCacheMap(1, null));
        cache.selectCache("small");
        String first = download("h.mp3");
        File file = new File(cache.getFilePath(first));
        download("i.mp3");
        assertFalse(file.exists());
        assertFalse(cache.hasItem(first));
        PlayDay.await(() -> heard.contains(BROADCAST + "DELETED"));
    }
}
