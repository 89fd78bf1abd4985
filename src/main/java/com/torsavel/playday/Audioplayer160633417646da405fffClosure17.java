package com.torsavel.playday;

/**
 * Stores the selected item and its external track info, then shows the track menu dialog.
 */
final class Audioplayer160633417646da405fffClosure17 implements ExternalTrackCallback {
    final Audioplayer_1606334176_46da405fff outer;
    final AudioItem audioItem;

    Audioplayer160633417646da405fffClosure17(Audioplayer_1606334176_46da405fff outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onExternalTrack(final ExternalTrack associatedExternalTrack) {
        outer.removeDialog(3);
        Audioplayer_1606334176_46da405fff.access$5300(outer);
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
        outer.menuTrackDetails = "";
        outer.menuTrackTitle = audioItem.title;
        Audioplayer_1606334176_46da405fff.access$5100(outer);
        outer.showingTrackMenu = true;
        Audioplayer_1606334176_46da405fff.access$5500(outer);

        outer.showDialog(2);
    }
}
