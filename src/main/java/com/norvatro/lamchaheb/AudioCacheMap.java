/*
 * Keeps per-track cache state keyed by URI and creates entries on first write. Every setter that
 * changes a status reports it to the one listener. The map crosses to AudioCacheSaver and back
 * from AudioCacheLoader as a Parcelable, and only the items travel. It also decides where cached
 * files go: a folder under the public music directory, with new names that do not collide with
 * existing files.
 */
package com.norvatro.lamchaheb;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache as a map from track URI to CacheItem. Parcelled whole to the saver and back from the
 * loader; the listener stays behind.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Reads fields in exactly the order writeToParcel writes them. The listener is not restored,
     * so a map from a parcel reports nothing until setCacheListener is called.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for(int n = in.readInt(); n > 0; n--) {
                // Availability travels as an int, and any non-zero value reads as true.
                map.items.put(in.readString(), new CacheItem(in.readString(), in.readInt(), CacheStatus.valueOf(in.readString()), in.readInt() != 0));
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Insertion order is kept, so the parcel and the saved file list items in the order they were
     * first added, and reloading rebuilds that same order.
     */
    final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * The item for a URI, added empty when the map does not hold it yet.
     */
    private CacheItem item(String filename) {
        CacheItem item = this.items.get(filename);
        if(item == null) {
            item = CacheItem.empty();
            this.items.put(filename, item);
        }
        return item;
    }

    private void statusChanged(String filename, CacheStatus status) {
        if(this.listener != null) {
            this.listener.onStatusChanged(filename, status);
        }
    }

    @Override
    public CacheItem getItem(String filename) {
        // For an unknown URI this returns a new empty item that is not stored, so changing its
        // fields leaves the map unchanged.
        CacheItem item = this.items.get(filename);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The map is made before the service has a Context, so the folder is the app's own under the
     * shared music directory.
     */
    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "com.norvatro.lamchaheb").getPath();
    }

    @Override
    public void setCacheListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String filename, int progress) {
        // Progress alone does not notify the listener; only status changes do.
        this.item(filename).progress = progress;
    }

    @Override
    public void setItemState(String filename, int progress, CacheStatus status) {
        CacheItem item = this.item(filename);
        item.progress = progress;
        item.status = status;
        // The listener is told after both fields are set, so it sees the new progress along with
        // the new status.
        this.statusChanged(filename, status);
    }

    @Override
    public void setStatus(String filename, CacheStatus status) {
        this.item(filename).status = status;
        this.statusChanged(filename, status);
    }

    @Override
    public void setPath(String filename, String path) {
        this.item(filename).path = path;
    }

    @Override
    public void setAvailable(String filename, boolean available) {
        this.item(filename).available = available;
    }

    @Override
    public boolean hasItem(String filename) {
        // Tells a URI never touched apart from one stored with status NONE, since getItem answers
        // NONE for both.
        return this.items.containsKey(filename);
    }

    @Override
    public boolean isDownloaded(String filename) {
        // An unknown URI counts as not downloaded, through the empty item.
        return this.getItem(filename).available;
    }

    @Override
    public CacheStatus getStatus(String filename) {
        return this.getItem(filename).status;
    }

    @Override
    public String getFilePath(String fromUri) {
        return this.getItem(fromUri).path;
    }

    /**
     * The file name the track takes in the cache: the last segment of the URI's path.
     */
    @Override
    public String getAlias(String fromUri) {
        // For a URI whose path ends in "/music/a.mp3" this gives "a.mp3". A URI with no path
        // segment gives null, which is turned into the empty string.
        String alias = Uri.parse(fromUri).getLastPathSegment();
        return alias != null ? alias : "";
    }

    /**
     * A path in the cache folder that no file holds yet, so a new download never meets an old
     * file: the alias, numbered when that name is taken.
     */
    @Override
    public String createTempPath(String fromUri) {
        String dir = this.getCacheDirPath();
        String alias = this.getAlias(fromUri);
        File file = new File(dir, alias);
        // With "a.mp3" taken, the loop tries "1_a.mp3", then "2_a.mp3", and so on until a name is
        // free. The path is only chosen, not reserved, so nothing stops another writer from taking
        // it later.
        for(int i = 1; file.exists(); i++) {
            file = new File(dir, i + "_" + alias);
        }
        return file.getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.items.size());
        for(Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.progress);
            // The status must not be null, and CREATOR turns the name back into the constant with
            // valueOf.
            out.writeString(item.status.name());
            out.writeInt(item.available ? 1 : 0);
        }
    }
}
