package com.torsavel.playday;

/**
 * What is known of an audio file: its duration in milliseconds.
 */
public class AudioInfo {
    public final long duration;

    public AudioInfo(long duration) {
        this.duration = duration;
    }
}
