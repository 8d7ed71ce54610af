package com.norvatro.lamchaheb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies the loader's results, but only for the file currently in loadingFile. Replies for any
 * other file are ignored.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String filename;
        String action = intent.getAction();
        if("com.norvatro.lamchaheb.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            filename = intent.getStringExtra("com.norvatro.lamchaheb.extra.FILENAME");
            if(filename != null && filename.equals(this.service.loadingFile)) {
                this.service.cacheFile = filename;
                // The whole map is replaced by the parcelled one from the loader. State held by
                // the old map is dropped.
                this.service.cache = (AudioCacheMap) intent.getParcelableExtra("com.norvatro.lamchaheb.extra.AUDIO_CACHE");
                if(filename.equals(this.service.queuedLoad)) {
                    this.service.queuedLoad = "";
                }

                // The listener is attached to the new map before LOADED is announced.
                this.service.cache.setCacheListener(new LoaderCacheListener(this));
                this.service.broadcastLoaded(filename);
                // loadingFile is cleared last, so loadCache calls made in between still see this
                // file as loading.
                this.service.loading = false;
                this.service.loadingFile = "";
            }
        } else if("com.norvatro.lamchaheb.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            filename = intent.getStringExtra("com.norvatro.lamchaheb.extra.FILENAME");
            if(filename != null && filename.equals(this.service.loadingFile)) {
                this.service.broadcastCancelled(filename);
                this.service.loading = false;
                this.service.loadingFile = "";
            }
        } else if("com.norvatro.lamchaheb.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            filename = intent.getStringExtra("com.norvatro.lamchaheb.extra.FILENAME");
            if(filename != null && filename.equals(this.service.loadingFile)) {
                this.service.broadcastError();
                this.service.loading = false;
                this.service.loadingFile = "";
            }
        }

    }
}
