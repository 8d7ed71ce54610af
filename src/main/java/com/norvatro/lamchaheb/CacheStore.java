/*
 * Declares the cache operations that AudioCacheMap implements, keyed by the track's URI string.
 * Setters create entries as needed, and getters answer with empty defaults for unknown URIs in
 * that implementation.
 */
package com.norvatro.lamchaheb;

/**
 * The audio cache: cached tracks by URI, their files, statuses and a listener for status changes.
 */
public interface CacheStore {
    CacheItem getItem(String filename);

    String getCacheDirPath();

    void setCacheListener(CacheListener listener);

    void setProgress(String filename, int progress);

    void setItemState(String filename, int progress, CacheStatus status);

    void setStatus(String filename, CacheStatus status);

    void setPath(String filename, String path);

    void setAvailable(String filename, boolean available);

    boolean hasItem(String filename);

    boolean isDownloaded(String filename);

    CacheStatus getStatus(String filename);

    String getFilePath(String fromUri);

    String getAlias(String fromUri);

    String createTempPath(String fromUri);
}
