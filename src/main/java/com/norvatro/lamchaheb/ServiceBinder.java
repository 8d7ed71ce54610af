/*
 * Lets a client that binds to AudioCacheService call the service object directly through
 * getService.
 */
package com.norvatro.lamchaheb;

import android.os.Binder;

/**
 * Gives a bound client the service itself.
 */
public class ServiceBinder extends Binder {
    private final AudioCacheService service;

    public ServiceBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return this.service;
    }
}
