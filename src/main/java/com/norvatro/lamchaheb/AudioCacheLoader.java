/*
 * Loads a saved cache map from an app file on a worker thread and broadcasts the outcome with the
 * file name. The read stops early when the service is destroyed, and a CANCELLED broadcast then
 * still carries whatever items were read so far.
 */
package com.norvatro.lamchaheb;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a cache map that AudioCacheSaver wrote, on a worker thread, and answers LOADED with the
 * map, or ERROR or CANCELLED, with the file's name.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set on the main thread by onDestroy, read by the read on the worker thread.
     */
    private volatile boolean cancelled = false;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.norvatro.lamchaheb.extra.FILENAME");
        Intent broadcast = new Intent();
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.norvatro.lamchaheb.extra.FILENAME", filename);
        // Filled in place as items are read, so the map sent with CANCELLED holds only the items
        // read before the cancel.
        AudioCacheMap map = new AudioCacheMap();
        // A missing file, a short one or a status name that is no CacheStatus is an ERROR.
        try(DataInputStream in = new DataInputStream(new BufferedInputStream(this.openFileInput(filename)))) {
            // The count comes first, so a zero or negative count gives an empty map and LOADED.
            for(int n = in.readInt(); n > 0 && !this.cancelled; n--) {
                // Java evaluates arguments left to right, so the reads run in AudioCacheSaver's
                // write order: key, path, progress, status name, availability.
                map.items.put(in.readUTF(), new CacheItem(in.readUTF(), in.readInt(), CacheStatus.valueOf(in.readUTF()), in.readBoolean()));
            }
            // Checked after the loop. A cancel that arrives after the last item still reports
            // CANCELLED.
            broadcast.setAction(this.cancelled ? "com.norvatro.lamchaheb.AudioCacheLoader.broadcast.CANCELLED" : "com.norvatro.lamchaheb.AudioCacheLoader.broadcast.LOADED");
            broadcast.putExtra("com.norvatro.lamchaheb.extra.AUDIO_CACHE", map);
        } catch(IOException | IllegalArgumentException e) {
            e.printStackTrace();
            broadcast.setAction("com.norvatro.lamchaheb.AudioCacheLoader.broadcast.ERROR");
        }
        // Sent on every path. An ERROR broadcast has no AUDIO_CACHE extra.
        this.sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }
}
