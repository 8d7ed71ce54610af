/*
 * Callback that AudioCacheMap calls from its status-changing setters.
 */
package com.norvatro.lamchaheb;

/**
 * Told of every status change of a cached track.
 */
public interface CacheListener {
    void onStatusChanged(String filename, CacheStatus status);
}
