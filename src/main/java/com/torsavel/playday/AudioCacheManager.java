package com.torsavel.playday;

/**
 * The audio download cache, as implemented by AudioCacheService.
 */
public interface AudioCacheManager {

    // hears each change of an item's cache status
    interface StatusListener {
        void onStatusChange(String uri, CacheItem.Status status);
    }
}
