/*
 * Gives a cache map that AudioCacheLoader brought in the same broadcasting listener as the
 * service's own, taking the service from the receiver.
 */
package com.norvatro.lamchaheb;

/**
 * The service's listener for a cache that the loader brought in.
 */
public class LoaderCacheListener extends ServiceCacheListener {
    public LoaderCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
