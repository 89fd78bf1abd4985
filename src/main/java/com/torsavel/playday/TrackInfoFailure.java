package com.torsavel.playday;

import android.widget.Toast;

/**
 * Closes the retrieving dialog and reports that the track info could not be obtained.
 */
final class TrackInfoFailure implements Runnable {
    final Audioplayer_1606334176_46da405fff outer;

    TrackInfoFailure(Audioplayer_1606334176_46da405fff outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Removing the dialog, rather than dismissing it, drops it, so the next showDialog(3)
        // builds a new one.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
