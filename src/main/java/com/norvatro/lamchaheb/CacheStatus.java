/*
 * Lists the statuses a cache entry can have; the names themselves are stored, in parcels and
 * files.
 */
package com.norvatro.lamchaheb;

/**
 * Where a cached track stands, from first request to a file on disk.
 */
public enum CacheStatus {
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    READY,
    CANCELLED,
    ERROR
}
