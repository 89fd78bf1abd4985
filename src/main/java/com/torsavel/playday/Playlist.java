/*
 * Holds a playlist and its tracks, along with two helpers that make playlists. PlaylistLoader
 * works in two steps: open reads the whole JSON file into memory, then read parses that text into
 * a new Playlist; save writes a playlist back to the same file name. PlaylistExpander builds
 * tracks from parallel string arrays and copies them into a new Playlist in toPlaylist. Both
 * helpers keep a volatile state that their loops poll, so a state change made from another thread
 * stops a read or an expand partway.
 */
package com.torsavel.playday;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks.
 */
public class Playlist {
    public String id;
    public String title;
    public String name;
    public String description;
    public String author;
    public long created;
    public long modified;
    public String source;
    public String artwork;
    public String metadata;
    /**
     * Track order is kept: read appends tracks in file order, and toPlaylist in array order.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Reads and writes a playlist file, as JSON, in the app's files folder.
     */
    public static class PlaylistLoader {

        /**
         * Also used as the expander's state; only the expander sets EXPANDING or CANCELLED in the
         * shown code.
         */
        public enum State { PENDING, READING, WRITING, EXPANDING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a change made from another thread is seen by the read loop in open.
         */
        volatile State state = State.PENDING;
        // last change of the file that was opened
        long lastModified;
        private Playlist playlist;
        /**
         * Holds the file text between open and read, so read needs a successful open first.
         */
        private String text;

        public PlaylistLoader() {
        }

        /**
         * save writes the playlist given here, or the last one built by read.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        private static File getFile(Context context, String filename) {
            // A filename of "playlist" becomes playlist.json in the app's files folder.
            return new File(context.getFilesDir(), filename + ".json");
        }

        // reads the file; a cancel while reading stops it
        public void open(Context context, String filename) throws IOException {
            File file = getFile(context, filename);
            // Set before the stream opens, so a missing file leaves the state FAILED rather than
            // PENDING.
            state = State.READING;
            try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
                lastModified = file.lastModified();
                StringBuilder builder = new StringBuilder();
                char[] buffer = new char[4096];
                // Stops at end of file or as soon as state is no longer READING; text then holds
                // only what was read so far, and state keeps the value set from outside.
                for (int count; state == State.READING && (count = reader.read(buffer)) > 0; ) {
                    builder.append(buffer, 0, count);
                }
                text = builder.toString();
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        // builds the playlist from the file that was read
        public Playlist read(Context context) throws IOException {
            try {
                // Parse errors surface here and in the getters below, and are turned into
                // IOException.
                JSONObject json = new JSONObject(text);
                playlist = new Playlist();
                // optString gives an empty string for a missing key, and optLong gives 0.
                playlist.id = json.optString("id");
                playlist.title = json.optString("title");
                playlist.name = json.optString("name");
                playlist.description = json.optString("description");
                playlist.author = json.optString("author");
                playlist.created = json.optLong("created");
                playlist.modified = json.optLong("modified");
                playlist.source = json.optString("source");
                playlist.artwork = json.optString("artwork");
                playlist.metadata = json.optString("metadata");
                // Unlike the other keys, tracks is required: a missing or non-array value throws
                // and the read fails.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    playlist.tracks.add(new AudioItem(track.optString("path"), track.optString("title"),
                            track.optString("description"), track.optString("type")));
                }
                state = State.DONE;
                return playlist;
            } catch (JSONException e) {
                state = State.FAILED;
                // Wrapped so that callers handle only IOException.
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.WRITING;
            // Writes straight over the whole file, with the same keys that read expects.
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(getFile(context, filename)), "UTF-8")) {
                JSONArray tracks = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    tracks.put(new JSONObject().put("path", track.path).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                writer.write(new JSONObject().put("id", playlist.id).put("title", playlist.title).put("name", playlist.name)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("created", playlist.created).put("modified", playlist.modified).put("source", playlist.source)
                        .put("artwork", playlist.artwork).put("metadata", playlist.metadata).put("tracks", tracks).toString());
                state = State.DONE;
            } catch (IOException | JSONException e) {
                state = State.FAILED;
                // I/O errors are rethrown as they are; JSON errors are wrapped, as in read.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        /**
         * Covers reading and writing only; EXPANDING does not count as running here.
         */
        public boolean isRunning() {
            return isReading() || isWriting();
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isWriting() {
            return state == State.WRITING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }
    }

    /**
     * Makes a new playlist with a track for each file of string arrays.
     */
    public static class PlaylistExpander {
        private final String id;
        private final String title;
        String description;
        String author;
        long created;
        long modified;
        String source;
        String artwork;
        String metadata;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Private but volatile, so cancel can be called from another thread while expand loops.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        private static String get(String[] values, int index) {
            // Missing entries become empty strings; for example, with three files and two titles,
            // the third track gets the title "".
            return index < values.length ? values[index] : "";
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = PlaylistLoader.State.EXPANDING;
            // A cancel stops the loop but keeps the tracks already added.
            for (int i = 0; i < files.length && state == PlaylistLoader.State.EXPANDING; i++) {
                tracks.add(new AudioItem(files[i], get(titles, i), get(descriptions, i), get(trackTypes, i)));
            }
            // Only a run that was not cancelled ends as DONE.
            if (state == PlaylistLoader.State.EXPANDING) {
                state = PlaylistLoader.State.DONE;
            }
            // Returns itself so that toPlaylist can be chained.
            return this;
        }

        public Playlist toPlaylist() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            // The name is set to the title as well.
            playlist.name = title;
            playlist.description = description;
            playlist.author = author;
            playlist.created = created;
            playlist.modified = modified;
            playlist.source = source;
            playlist.artwork = artwork;
            playlist.metadata = metadata;
            // Each call makes a new Playlist holding the same track objects.
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.EXPANDING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }
    }
}
