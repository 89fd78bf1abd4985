package com.torsavel.playday;

/**
 * One URI of the audio cache: where its file is, whether it is complete and how its download goes.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String uri = "";
    public String path = "";
    public boolean cached;
    public Status status = Status.READY;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
