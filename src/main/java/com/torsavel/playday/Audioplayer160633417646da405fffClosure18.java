package com.torsavel.playday;

/**
 * Stores the selected item without external track info, then shows the track menu dialog.
 */
final class Audioplayer160633417646da405fffClosure18 implements Runnable {
    final Audioplayer_1606334176_46da405fff outer;
    final AudioItem audioItem;

    Audioplayer160633417646da405fffClosure18(Audioplayer_1606334176_46da405fff outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1606334176_46da405fff.access$5300(outer);
        Audioplayer_1606334176_46da405fff.access$5500(outer);
        outer.menuTrackPath = audioItem.path;
        /* No external track info available. */
        outer.menuTrackCode = "";
        outer.menuTrackFirstName = "";
        outer.menuTrackLastName = "";
        outer.menuTrackDetails = "";
        outer.menuTrackTitle = audioItem.title;
        Audioplayer_1606334176_46da405fff.access$5100(outer);
        outer.showingTrackMenu = true;
        outer.showDialog(2);
    }
}
