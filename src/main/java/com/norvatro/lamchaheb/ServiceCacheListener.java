/*
 * Forwards each status change from the cache map: it first broadcasts the change through the
 * service, then passes it to the service's external listener.
 */
package com.norvatro.lamchaheb;

/**
 * Broadcasts each status change of the service's cache and hands it on to the listener given to
 * setCacheListener, when there is one.
 */
public class ServiceCacheListener implements CacheListener {
    final AudioCacheService service;

    public ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String filename, CacheStatus status) {
        // The broadcast comes first. cacheListener is read anew on every call, so a listener set
        // later takes effect at once.
        this.service.broadcastStatusChange(filename, status);
        if(this.service.cacheListener != null) {
            this.service.cacheListener.onStatusChanged(filename, status);
        }
    }
}
