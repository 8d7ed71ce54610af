package com.norvatro.lamchaheb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Saved, cancelled and failed saves all end the same way: the flags are cleared and any queued
 * load starts. A queued load therefore never waits on a save that did not succeed.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String filename;
        String action = intent.getAction();
        if("com.norvatro.lamchaheb.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            filename = intent.getStringExtra("com.norvatro.lamchaheb.extra.FILENAME");
            // Replies are matched against savingFile, so a late reply for an earlier save is
            // ignored.
            if(filename != null && filename.equals(this.service.savingFile)) {
                this.service.broadcastSaved(filename);
                this.service.saving = false;
                this.service.savingFile = "";
                if(this.service.queuedLoad != null && this.service.queuedLoad.length() > 0) {
                    this.service.loadCache(this.service.queuedLoad);
                    // loadCache has already cleared a matching queuedLoad. This also clears it
                    // when loadCache skipped the start because that file was already loading.
                    this.service.queuedLoad = "";
                }
            }
        } else if("com.norvatro.lamchaheb.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            filename = intent.getStringExtra("com.norvatro.lamchaheb.extra.FILENAME");
            if(filename != null && filename.equals(this.service.savingFile)) {
                this.service.broadcastCancelled(filename);
                this.service.saving = false;
                this.service.savingFile = "";
                if(this.service.queuedLoad != null && this.service.queuedLoad.length() > 0) {
                    this.service.loadCache(this.service.queuedLoad);
                    this.service.queuedLoad = "";
                }
            }
        } else if("com.norvatro.lamchaheb.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            filename = intent.getStringExtra("com.norvatro.lamchaheb.extra.FILENAME");
            if(filename != null && filename.equals(this.service.savingFile)) {
                this.service.broadcastError();
                this.service.saving = false;
                this.service.savingFile = "";
                if(this.service.queuedLoad != null && this.service.queuedLoad.length() > 0) {
                    this.service.loadCache(this.service.queuedLoad);
                    this.service.queuedLoad = "";
                }
            }
        }

    }
}
