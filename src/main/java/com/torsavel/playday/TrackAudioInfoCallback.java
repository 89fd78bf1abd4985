package com.torsavel.playday;

/**
 * Receives the audio info of an item and remembers the filename whose info could not be read.
 */
final class TrackAudioInfoCallback implements AudioInfoRetriever.Callback {
    final Audioplayer_1606334176_46da405fff outer;
    final AudioItem audioItem;

    TrackAudioInfoCallback(Audioplayer_1606334176_46da405fff outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onAudioInfo(final AudioInfo audioInfo) {
        // The activity stores the info by path and updates the menu if it is open for this item.
        outer.keepAudioInfo(audioItem, audioInfo);
    }

    @Override
    public final void onAudioInfoError(String filename, int error) {
        // Only these two codes record the filename, which stops retries for that file; other
        // errors leave it retrievable on the next long-press.
        switch (error) {
            case -3:
            case -1:
                /* Unable to get audioInfo. */
                outer.audioInfoErrorFilename = filename;
                break;
            default: break;
            }
    }
}
