package com.torsavel.playday;

/**
 * Stores the selected item without external track info, then shows the track menu dialog.
 */
final class TrackMenuWithoutExternalTrack implements Runnable {
    final Audioplayer_1606334176_46da405fff outer;
    final AudioItem audioItem;

    TrackMenuWithoutExternalTrack(Audioplayer_1606334176_46da405fff outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.removeTrackMenu();
        // Ends the wait, so the timeout cannot also report failure.
        outer.cancelTrackInfoTimeout();
        outer.menuTrackPath = audioItem.path;
        /* No external track info available. */
        outer.menuTrackCode = "";
        outer.menuTrackFirstName = "";
        outer.menuTrackLastName = "";
        outer.menuTrackDetails = "";
        outer.menuTrackTitle = audioItem.title;
        // Details are filled only if the audio info is already known; otherwise keepAudioInfo
        // fills them later.
        outer.updateMenuTrackDetails();
        outer.showingTrackMenu = true;
        outer.showDialog(2);
    }
}
