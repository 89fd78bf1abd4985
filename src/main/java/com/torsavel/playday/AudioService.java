package com.torsavel.playday;

/**
 * Keeps the playlist that the player plays from, as the PlaylistManagers load and expand it.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
