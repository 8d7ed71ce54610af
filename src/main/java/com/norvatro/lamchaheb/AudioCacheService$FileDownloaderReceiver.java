package com.norvatro.lamchaheb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Mirrors downloader progress into the cache for URIs the cache already holds. Broadcasts for
 * unknown URIs are dropped.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String path;
        if("com.norvatro.lamchaheb.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            path = intent.getStringExtra("com.norvatro.lamchaheb.extra.FROM_URI");
            // FROM_URI is the cache key. TO_PATH is only passed on in the re-broadcast.
            if(path != null && path.length() > 0 && this.service.cache.hasItem(path)) {
                String filename = intent.getStringExtra("com.norvatro.lamchaheb.extra.TO_PATH");
                this.service.cache.setStatus(path, CacheStatus.DOWNLOADING);
                this.service.broadcastDownloading(path, filename);
            }
        }

        if("com.norvatro.lamchaheb.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            path = intent.getStringExtra("com.norvatro.lamchaheb.extra.FROM_URI");
            if(path != null && path.length() > 0 && this.service.cache.hasItem(path)) {
                String filename1 = intent.getStringExtra("com.norvatro.lamchaheb.extra.TO_PATH");
                // The item is marked available before its status becomes DOWNLOADED, so a listener
                // reacting to the status sees the file as present.
                this.service.cache.setAvailable(path, true);
                this.service.cache.setStatus(path, CacheStatus.DOWNLOADED);
                boolean autoplay = intent.getBooleanExtra("com.norvatro.lamchaheb.extra.AUTOPLAY", false);
                this.service.broadcastDownloaded(path, filename1, autoplay);
            }
        } else if("com.norvatro.lamchaheb.FileDownloader.broadcast.CANCELLED".equals(action)) {
            path = intent.getStringExtra("com.norvatro.lamchaheb.extra.FROM_URI");
            if(path != null && path.length() > 0 && this.service.cache.hasItem(path)) {
                this.service.cache.setStatus(path, CacheStatus.CANCELLED);
            }
        } else if("com.norvatro.lamchaheb.FileDownloader.broadcast.ERROR".equals(action)) {
            path = intent.getStringExtra("com.norvatro.lamchaheb.extra.FROM_URI");
            if(path != null && path.length() > 0 && this.service.cache.hasItem(path)) {
                this.service.cache.setStatus(path, CacheStatus.ERROR);
                String message = intent.getStringExtra("com.norvatro.lamchaheb.extra.ERROR_MESSAGE");
                // With a message, FILE carries the URI and ERROR_MESSAGE the text. Without one, a
                // generic ERROR with an empty FILE is sent.
                if(message != null && message.length() > 0) {
                    this.service.broadcastErrorMessage(path, message);
                } else {
                    this.service.broadcastError();
                }
            }
        }

    }
}
