/*
 * Copies the chosen item, and its external track when one is given, into the outer activity's
 * track-menu fields, then swaps dialog 3 for dialog 2. A null external track leaves the code and
 * name fields as empty strings rather than keeping the values from the previous selection.
 */
package com.torsavel.playday;

/**
 * Stores the selected item and its external track info, then shows the track menu dialog.
 */
final class TrackMenuWithExternalTrack implements ExternalTrackCallback {
    final Audioplayer_1606334176_46da405fff outer;
    final AudioItem audioItem;

    TrackMenuWithExternalTrack(Audioplayer_1606334176_46da405fff outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onExternalTrack(final ExternalTrack associatedExternalTrack) {
        outer.removeDialog(3);
        outer.removeTrackMenu();
        outer.menuTrackPath = audioItem.path;
        if (associatedExternalTrack != null) {
            outer.menuTrackCode = associatedExternalTrack.code;
            outer.menuTrackFirstName = associatedExternalTrack.firstName;
            outer.menuTrackLastName = associatedExternalTrack.lastName;
        } else {
            outer.menuTrackCode = "";
            outer.menuTrackFirstName = "";
            outer.menuTrackLastName = "";
        }
        // Details are cleared first so that updateMenuTrackDetails builds them from the fields
        // just set.
        outer.menuTrackDetails = "";
        outer.menuTrackTitle = audioItem.title;
        outer.updateMenuTrackDetails();
        outer.showingTrackMenu = true;
        outer.cancelTrackInfoTimeout();

        outer.showDialog(2);
    }
}
