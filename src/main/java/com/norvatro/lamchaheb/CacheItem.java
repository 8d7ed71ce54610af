/*
 * Holds one track's cache entry as plain fields that AudioCacheMap changes in place and that both
 * the parcel and file formats copy field by field.
 */
package com.norvatro.lamchaheb;

/**
 * One cached track: where its file is, how far it has come and whether the file is present.
 */
public class CacheItem {
    String path;
    int progress;
    CacheStatus status;
    boolean available;

    CacheItem(String path, int progress, CacheStatus status, boolean available) {
        this.path = path;
        this.progress = progress;
        this.status = status;
        this.available = available;
    }

    /**
     * Returns a new object on every call, so a caller that changes it alters no shared instance.
     */
    public static CacheItem empty() {
        return new CacheItem("", 0, CacheStatus.NONE, false);
    }
}
