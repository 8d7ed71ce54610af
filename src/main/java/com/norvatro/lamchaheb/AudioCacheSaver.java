/*
 * Serialises a parcelled cache map into an app-private file on a worker thread, in the binary
 * layout AudioCacheLoader reads, then broadcasts the outcome with the file name. Destroying the
 * service sets a flag that stops the write before the next item.
 */
package com.norvatro.lamchaheb;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the parcelled cache map to an app-private file on a worker thread and answers SAVED,
 * ERROR or CANCELLED with the file's name.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Set on the main thread by onDestroy, read by the write on the worker thread.
     */
    private volatile boolean cancelled = false;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A count, then each item's URI, path, progress, status name and availability.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.norvatro.lamchaheb.extra.FILENAME");
        // The map arrives parcelled, so this is a copy made by AudioCacheMap.CREATOR with no
        // listener attached.
        AudioCacheMap map = (AudioCacheMap) intent.getParcelableExtra("com.norvatro.lamchaheb.extra.AUDIO_CACHE");
        // Starts as SAVED and changes only on a cancel or an IOException.
        String action = "com.norvatro.lamchaheb.AudioCacheSaver.broadcast.SAVED";
        // MODE_PRIVATE replaces any earlier file of that name, so each save rewrites the whole
        // map.
        try(DataOutputStream out = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, MODE_PRIVATE)))) {
            out.writeInt(map.items.size());
            for(Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                // Checked before each item, after the count has already been written.
                if(this.cancelled) {
                    action = "com.norvatro.lamchaheb.AudioCacheSaver.broadcast.CANCELLED";
                    break;
                }
                CacheItem item = entry.getValue();
                // These writes must stay in the order AudioCacheLoader reads them. writeUTF throws
                // UTFDataFormatException, an IOException, for a string over 65535 encoded bytes,
                // which ends the save with ERROR.
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeInt(item.progress);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.available);
            }
        } catch(IOException e) {
            e.printStackTrace();
            action = "com.norvatro.lamchaheb.AudioCacheSaver.broadcast.ERROR";
        }

        // Built only after try-with-resources has closed and flushed the stream, so SAVED goes out
        // once the bytes are written, and a failure on close still turns into ERROR.
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.norvatro.lamchaheb.extra.FILENAME", filename);
        this.sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }
}
