package com.torsavel.playday;

/**
 * Receives the external info of a track, or null when there is none.
 */
public interface ExternalTrackCallback {
    void onExternalTrack(ExternalTrack externalTrack);
}
