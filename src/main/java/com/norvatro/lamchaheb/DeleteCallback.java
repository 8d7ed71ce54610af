/*
 * Runs after a FileDeleteTask finishes and updates the service's cache entry for the URI, then
 * broadcasts either the deletion or a file error.
 */
package com.norvatro.lamchaheb;

/**
 * Applies a FileDeleteTask's result to the service's cache on the main thread.
 */
public class DeleteCallback {
    private final AudioCacheService service;
    private final String fromUri;
    private final String path;

    public DeleteCallback(AudioCacheService service, String fromUri, String path) {
        this.service = service;
        this.fromUri = fromUri;
        this.path = path;
    }

    /**
     * A deleted file leaves its item unavailable and READY, as deleteItem does for a file already
     * gone.
     */
    final void onDeleted(boolean deleted) {
        // The state is set before broadcasting, so receivers that query the service see the item
        // already unavailable.
        if(deleted) {
            this.service.setAvailable(this.fromUri, false);
            this.service.setStatus(this.fromUri, CacheStatus.READY);
            this.service.broadcastDeleted(this.fromUri, this.path);
        } else {
            // On failure the cache entry is left as it was.
            this.service.broadcastFileError(this.fromUri);
        }
    }
}
