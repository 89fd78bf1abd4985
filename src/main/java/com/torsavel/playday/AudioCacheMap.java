/*
 * Keeps cache items per URI in an access-ordered LinkedHashMap, so the head is the least recently
 * used item. Adding past maxSize evicts the head, deleting its file if it was cached and telling
 * the DeleteListener. The setters create missing items through item(), while the getters return a
 * blank CacheItem for unknown URIs without adding one. save and load carry the items to and from a
 * JSON array, and status changes go to statusListener outside the lock.
 */
package com.torsavel.playday;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of an audio cache by URI. Past its size the least recently used item is dropped
 * and its cached file deleted.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String uri, String path, boolean result);
    }

    /**
     * With maxSize 0, each put is followed by removal of the eldest entry, which is the one just
     * added, so this map keeps nothing.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    // ending of the file that a download is written to until it is complete
    static final String TEMP_SUFFIX = ".part";

    DeleteListener deleteListener;
    AudioCacheManager.StatusListener statusListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order is true, so get and put move an entry to the end but containsKey does not.
        // Example with maxSize 2: after adding a then b, getItem(a) gives the order b, a, and
        // adding c then evicts b.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after every insertion, and at most one entry is dropped per put.
                if (size() <= maxSize) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                File file = new File(item.path);
                if (item.cached && file.exists()) {
                    boolean result = file.delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDelete(item.uri, item.path, result);
                    }
                }
                // The entry is dropped even when the item was not cached or its delete failed; in
                // the failed case the listener gets result false.
                return true;
            }
        };
    }

    // the item of a URI, added when it is not in the map yet
    private CacheItem item(String uri) {
        // Callers hold this map's lock; the get also refreshes the item's recency.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.uri = uri;
            items.put(uri, item);
        }
        return item;
    }

    // the items of the other map replace those of this one
    public void merge(AudioCacheMap other) {
        // The other map's items are put in its own order, so they become the most recent and can
        // evict this map's older items past maxSize. The CacheItem objects themselves are shared
        // between both maps.
        synchronized (other) {
            synchronized (this) {
                for (CacheItem item : other.items.values()) {
                    items.put(item.uri, item);
                }
            }
        }
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI yields a fresh blank item that is not added, so writing its fields
        // changes nothing in the map.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        // This keeps the current progress, which is 0 for an unknown URI.
        setProgressAndStatus(uri, getItem(uri).progress, status);
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        CacheItem.Status oldStatus;
        synchronized (this) {
            CacheItem item = item(uri);
            item.progress = progress;
            oldStatus = item.status;
            item.status = status;
        }
        // The listener is called outside the lock and only on an actual change, so setting the
        // same status twice notifies once.
        if (oldStatus != status && statusListener != null) {
            statusListener.onStatusChange(uri, status);
        }
    }

    public boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    public synchronized void setCached(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    public String getPath(String uri) {
        return getItem(uri).path;
    }

    public synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    public String getTempPath(String uri) {
        String path = getPath(uri);
        // An empty path gives "" rather than the bare suffix.
        return path.length() > 0 ? path + TEMP_SUFFIX : "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "PlayDay").getPath();
    }

    // a file in the cache directory named after the URI that no file or other item has yet
    public synchronized String generatePath(String uri) {
        // A URI whose last segment is song.mp3 tries song.mp3 first, then 1_song.mp3, 2_song.mp3
        // and so on, until neither a file nor another item uses that name.
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists() || isPathUsed(uri, file.getPath()); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    private boolean isPathUsed(String uri, String path) {
        for (CacheItem item : items.values()) {
            // The URI's own item is skipped, so its current path does not count as a clash.
            if (!item.uri.equals(uri) && item.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    // writes the items, least recently used first, as a JSON array
    synchronized void save(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                array.put(new JSONObject().put("uri", item.uri).put("path", item.path).put("cached", item.cached)
                        .put("status", item.status.name()).put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // FileWriter replaces any earlier content of the file.
        try (Writer writer = new FileWriter(file)) {
            writer.write(array.toString());
        }
    }

    static AudioCacheMap load(File file, int maxSize) throws IOException {
        // The whole file is read at once, with its length cast to int.
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        // There is no delete listener here, but eviction still applies: if the file holds more
        // than maxSize items, the earliest ones are dropped and their cached files deleted.
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        try {
            JSONArray array = new JSONArray(new String(bytes, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = map.item(json.getString("uri"));
                item.path = json.getString("path");
                item.cached = json.getBoolean("cached");
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.progress = json.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
