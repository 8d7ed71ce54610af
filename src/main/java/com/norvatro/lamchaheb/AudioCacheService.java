/*
 * Runs an Android service that holds an in-memory audio cache map, answers the CacheStore calls by
 * delegating to it, and hands the slow work to three other started services: FileDownloader for
 * downloads, AudioCacheSaver for writing the map to a file and AudioCacheLoader for reading one
 * back. Each helper reports back through broadcasts. The three nested receivers, registered in
 * onCreate, turn those broadcasts into item status changes and updates to shared fields, then send
 * the service's own AudioCache broadcasts to the rest of the app. Saves and loads are tracked
 * through savingFile, loadingFile and queuedLoad, so switching cache files runs as a save of the
 * current file followed by a load of the next. Callers reach the service either by binding or by
 * start intents whose action selects save, load, download or delete.
 */
package com.norvatro.lamchaheb;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheStore method forwards to cache when it is non-null and otherwise returns an empty
 * string, false, CacheStatus.NONE or CacheItem.empty(), because cache is set to null in onDestroy.
 */
public class AudioCacheService extends Service implements CacheStore {
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private final Handler handler;
    /**
     * Name of the file the current map was loaded from. It starts empty and is set only when a
     * LOADED broadcast for loadingFile arrives. requestLoad and onDestroy save back to this name.
     */
    String cacheFile;
    /**
     * File of the save now running, or empty. saveCache skips a request for this same name, and
     * the saver receiver ignores results for any other name.
     */
    String savingFile;
    boolean saving;
    /**
     * File of the load now running, or empty. loadCache skips a request for this name, and the
     * loader receiver only accepts results that carry it.
     */
    String loadingFile;
    boolean loading;
    /**
     * File to load once the running save ends. requestLoad sets it, and the saver receiver starts
     * and clears it whatever the save's outcome.
     */
    String queuedLoad;
    CacheListener cacheListener;
    /**
     * Backing store. It is replaced wholesale by the map carried in a LOADED broadcast and set to
     * null in onDestroy.
     */
    CacheStore cache;

    /**
     * onCreate keeps the map made here unless it is null or the AudioCacheMap.EMPTY instance.
     */
    public AudioCacheService() {
        this.cacheFile = "";
        this.queuedLoad = "";
        this.cache = new AudioCacheMap();
        this.handler = new Handler();
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 the RECEIVER_NOT_EXPORTED flag keeps broadcasts from other apps out of
        // these receivers. Older releases lack that flag, so they use the two-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    /**
     * Starts AudioCacheSaver with the whole map as a parcelable extra. It does nothing for a null
     * or empty name, a null cache, or a name whose save is already running, so repeated requests
     * for one file start no second save. cache must be an AudioCacheMap here because of the cast.
     */
    private void saveCache(String filename) {
        if(filename != null && filename.length() > 0 && this.cache != null && !filename.equals(this.savingFile)) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            i.putExtra("com.norvatro.lamchaheb.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
            i.putExtra("com.norvatro.lamchaheb.extra.FILENAME", filename);
            // The saver receiver accepts only results whose FILENAME equals savingFile, so the
            // name is recorded before the saver starts.
            this.saving = true;
            this.savingFile = filename;
            this.startService(i);
        }

    }

    @Override
    public final CacheItem getItem(String filename) {
        return this.cache != null ? this.cache.getItem(filename) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return this.cache != null ? this.cache.getCacheDirPath() : "";
    }

    @Override
    public final void setCacheListener(CacheListener listener) {
        this.cacheListener = listener;
    }

    @Override
    public final void setProgress(String filename, int progress) {
        if(this.cache != null) {
            this.cache.setProgress(filename, progress);
        }

    }

    @Override
    public final void setItemState(String filename, int progress, CacheStatus status) {
        if(this.cache != null) {
            this.cache.setItemState(filename, progress, status);
        }

    }

    @Override
    public final void setStatus(String filename, CacheStatus status) {
        if(this.cache != null) {
            this.cache.setStatus(filename, status);
        }

    }

    @Override
    public final void setPath(String filename, String path) {
        if(this.cache != null) {
            this.cache.setPath(filename, path);
        }

    }

    /**
     * Re-announces a finished download under the service's own action. It carries the source URI,
     * the stored path and the autoplay flag passed through from the original request.
     */
    final void broadcastDownloaded(String filename, String path, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.norvatro.lamchaheb.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.norvatro.lamchaheb.extra.FROM_URI", filename);
        intent.putExtra("com.norvatro.lamchaheb.extra.TO_PATH", path);
        intent.putExtra("com.norvatro.lamchaheb.extra.AUTOPLAY", autoplay);
        this.sendBroadcast(intent);
    }

    @Override
    public final void setAvailable(String filename, boolean available) {
        if(this.cache != null) {
            this.cache.setAvailable(filename, available);
        }

    }

    /**
     * Returns true when the file is already on disk or a download was started. It returns false
     * for a null cache, an empty name or no network. Example: with overwrite false, isDownloaded
     * true and the file gone from disk, the existence check fails and it falls through to download
     * again.
     */
    public final boolean enqueueDownload(String filename, boolean overwrite, boolean autoplay) {
        boolean success = false;
        if(this.cache != null) {
            if(filename != null && filename.length() > 0) {
                success = true;
                // Already cached and present on disk: report it instead of downloading again
                if(!overwrite && this.cache.isDownloaded(filename)) {
                    String path = this.cache.getFilePath(filename);
                    File file = new File(path);
                    if(file.exists()) {
                        this.cache.setStatus(filename, CacheStatus.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.norvatro.lamchaheb.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.putExtra("com.norvatro.lamchaheb.extra.FROM_URI", filename);
                        intent.putExtra("com.norvatro.lamchaheb.extra.TO_PATH", path);
                        intent.putExtra("com.norvatro.lamchaheb.extra.AUTOPLAY", autoplay);
                        this.sendBroadcast(intent);
                        return success;
                    }
                }

                // With no network nothing is changed, and the method ends with false.
                if(NetworkUtils.isAvailable()) {
                    // Status goes to QUEUED here. The downloader receiver later moves it to
                    // DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
                    this.cache.setStatus(filename, CacheStatus.QUEUED);
                    String cacheDir = this.cache.getCacheDirPath();
                    File dir = new File(cacheDir);
                    // Creates the cache directory and any missing parents. If the directory
                    // already exists, mkdirs only returns false, which is not checked.
                    dir.mkdirs();
                    // A temp path is recorded for the item before the downloader starts, and
                    // TO_PATH is read through getFilePath after that.
                    String tempPath = this.cache.createTempPath(filename);
                    this.cache.setPath(filename, tempPath);
                    Intent fileDownloader = new Intent(this, FileDownloader.class);
                    fileDownloader.putExtra("com.norvatro.lamchaheb.extra.FROM_URI", filename);
                    fileDownloader.putExtra("com.norvatro.lamchaheb.extra.TO_PATH", this.cache.getFilePath(filename));
                    fileDownloader.putExtra("com.norvatro.lamchaheb.extra.ACCEPT_HEADER", "audio/*");
                    fileDownloader.putExtra("com.norvatro.lamchaheb.extra.AUTOPLAY", autoplay);
                    // The downloader always gets OVERWRITE false. The overwrite argument only
                    // decides whether the cache check above runs.
                    fileDownloader.putExtra("com.norvatro.lamchaheb.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    fileDownloader.putStringArrayListExtra("com.norvatro.lamchaheb.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    this.startService(fileDownloader);
                    return success;
                }
            }

            // Reached for an empty name or when the network check fails.
            success = false;
        }

        return success;
    }

    /**
     * Sends the generic ERROR with an empty FILE extra in place of a URI. The downloader receiver
     * uses it for errors without a message, and the save and load receivers use it for failures.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.norvatro.lamchaheb.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.norvatro.lamchaheb.extra.FILE", "");
        this.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name string, which receivers can map back with
     * CacheStatus.valueOf.
     */
    final void broadcastStatusChange(String uri, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.norvatro.lamchaheb.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.norvatro.lamchaheb.extra.STATUS", status.name());
        intent.putExtra("com.norvatro.lamchaheb.extra.FILE", uri);
        this.sendBroadcast(intent);
    }

    /**
     * Tells the app that a transfer has begun, giving the source URI and the target path reported
     * by the downloader.
     */
    final void broadcastDownloading(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction("com.norvatro.lamchaheb.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.norvatro.lamchaheb.extra.FROM_URI", filename);
        intent.putExtra("com.norvatro.lamchaheb.extra.TO_PATH", path);
        this.sendBroadcast(intent);
    }

    @Override
    public final boolean hasItem(String filename) {
        return this.cache != null?this.cache.hasItem(filename):false;
    }

    /**
     * Announces a removed item with its URI and the path it had.
     */
    final void broadcastDeleted(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction("com.norvatro.lamchaheb.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.norvatro.lamchaheb.extra.FROM_URI", filename);
        intent.putExtra("com.norvatro.lamchaheb.extra.TO_PATH", path);
        this.sendBroadcast(intent);
    }

    @Override
    public final boolean isDownloaded(String filename) {
        return this.cache != null?this.cache.isDownloaded(filename):false;
    }

    @Override
    public final CacheStatus getStatus(String filename) {
        return this.cache != null?this.cache.getStatus(filename):CacheStatus.NONE;
    }

    /**
     * Uses the same ERROR action as broadcastError, but FILE holds the URI and ERROR_MESSAGE holds
     * the text.
     */
    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.norvatro.lamchaheb.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.norvatro.lamchaheb.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.norvatro.lamchaheb.extra.FILE", uri);
        this.sendBroadcast(intent);
    }

    @Override
    public final String getFilePath(String fromUri) {
        return this.cache != null?this.cache.getFilePath(fromUri):"";
    }

    @Override
    public final String getAlias(String fromUri) {
        return this.cache != null?this.cache.getAlias(fromUri):"";
    }

    @Override
    public final String createTempPath(String fromUri) {
        return this.cache != null?this.cache.createTempPath(fromUri):"";
    }

    /**
     * Starts AudioCacheLoader for the named file. It is skipped for an empty name, a null cache or
     * a file already loading. The new map does not come back from this call; it arrives later
     * through the loader receiver.
     */
    final void loadCache(String filename) {
        if(filename != null && filename.length() > 0 && this.cache != null && !filename.equals(this.loadingFile)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.norvatro.lamchaheb.extra.FILENAME", filename);
            this.loading = true;
            this.loadingFile = filename;
            this.startService(i);
            // A load started directly also settles any queued request for the same file.
            if(filename.equals(this.queuedLoad)) {
                this.queuedLoad = "";
            }
        }

    }

    /**
     * Switches the cache to another file. Example: with cacheFile a.dat and b.dat requested,
     * queuedLoad becomes b.dat and a.dat is saved; when the saver reports back, b.dat is loaded.
     * Requesting a.dat again only clears the queue, and with no cacheFile yet the load starts at
     * once.
     */
    public final void requestLoad(String filename) {
        if(filename != null && filename.length() > 0) {
            if(this.cacheFile != null && this.cacheFile.length() != 0) {
                // Save the current cache first; the queued load starts once saving ends
                if(!filename.equals(this.cacheFile)) {
                    this.queuedLoad = filename;
                    this.saveCache(this.cacheFile);
                } else {
                    this.queuedLoad = "";
                }
            } else {
                this.loadCache(filename);
            }
        }

    }

    /**
     * Sends CANCEL to FileDownloader only when the item's status is DOWNLOADING, so a QUEUED or
     * finished item is left alone. The status becomes CANCELLED only when the downloader's
     * CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String filename) {
        if(this.cache != null && filename != null && filename.length() > 0) {
            CacheStatus status = this.cache.getStatus(filename);
            if(status != CacheStatus.QUEUED && status == CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.norvatro.lamchaheb.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
                intent.putExtra("com.norvatro.lamchaheb.extra.FROM_URI", filename);
                this.startService(intent);
            }

        }
    }

    /**
     * Returns true when the item is downloaded and the network check passes, even if its path is
     * empty. Otherwise it returns false and changes nothing. An existing file is removed by
     * FileDeleteTask, whose DeleteCallback gets the URI and path. A missing file is only marked
     * unavailable and READY.
     */
    public final boolean deleteItem(String fromUri) {
        if(this.cache != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isAvailable() && this.cache.isDownloaded(fromUri)) {
            String path = this.cache.getFilePath(fromUri);
            if(path != null && path.length() > 0) {
                File f = new File(path);
                if(f.exists()) {
                    DeleteCallback callback = new DeleteCallback(this, fromUri, path);
                    (new FileDeleteTask(callback)).execute(path);
                } else {
                    this.cache.setAvailable(fromUri, false);
                    this.cache.setStatus(fromUri, CacheStatus.READY);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.norvatro.lamchaheb.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.norvatro.lamchaheb.extra.FILENAME", filename);
        this.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.norvatro.lamchaheb.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.norvatro.lamchaheb.extra.FILENAME", filename);
        this.sendBroadcast(intent);
    }

    /**
     * Serves both cancelled saves and cancelled loads, keyed by FILENAME. Download cancellations
     * only change the item status and are not sent through here.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.norvatro.lamchaheb.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.norvatro.lamchaheb.extra.FILENAME", filename);
        this.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError, but FILE names the file instead of being empty.
     */
    final void broadcastFileError(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.norvatro.lamchaheb.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.norvatro.lamchaheb.extra.FILE", filename);
        this.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this service.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // A cache left from before is reused. Only null or the shared EMPTY instance is replaced.
        if(this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }

        // Attached here and detached in onDestroy. A map taken from a LOADED broadcast gets a
        // LoaderCacheListener instead.
        this.cache.setCacheListener(new ServiceCacheListener(this));
        IntentFilter filter;
        // Each receiver is created and registered only while its field is null, so a second
        // onCreate on the same instance does not register it twice.
        if(this.downloaderReceiver == null) {
            filter = new IntentFilter("com.norvatro.lamchaheb.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.norvatro.lamchaheb.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.norvatro.lamchaheb.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.norvatro.lamchaheb.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver(this);
            if(this.downloaderReceiver != null) {
                this.registerAppReceiver(this.downloaderReceiver, filter);
            }
        }

        if(this.saverReceiver == null) {
            filter = new IntentFilter("com.norvatro.lamchaheb.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.norvatro.lamchaheb.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.norvatro.lamchaheb.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver(this);
            if(this.saverReceiver != null) {
                this.registerAppReceiver(this.saverReceiver, filter);
                // Save state starts clear whenever the saver receiver is registered.
                this.saving = false;
                this.savingFile = "";
            }
        }

        if(this.loaderReceiver == null) {
            filter = new IntentFilter("com.norvatro.lamchaheb.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.norvatro.lamchaheb.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.norvatro.lamchaheb.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver(this);
            if(this.loaderReceiver != null) {
                this.registerAppReceiver(this.loaderReceiver, filter);
                // Load state starts clear whenever the loader receiver is registered.
                this.loading = false;
                this.loadingFile = "";
            }
        }

    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before cache becomes null, because their onReceive reads
        // service.cache without a null check.
        if(this.downloaderReceiver != null) {
            this.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if(this.saverReceiver != null) {
            this.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFile = "";
        }

        if(this.loaderReceiver != null) {
            this.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFile = "";
        }

        // savingFile was reset just above, so this final save is not skipped as a duplicate, even
        // if the same file was being saved. Its result goes unseen because the saver receiver is
        // gone. With cacheFile empty, no save starts.
        this.saveCache(this.cacheFile);
        if(this.cache != null) {
            this.cache.setCacheListener(null);
        }

        // From here on, every CacheStore call returns its default value.
        this.cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START does no further work. SAVE_CACHE and LOAD_CACHE fall
        // back to com.norvatro.lamchaheb_cache.dat when FILENAME is missing or empty. DOWNLOAD and
        // DELETE read FROM_URI. SET_ITEM or an unknown action does nothing, and every path returns
        // START_NOT_STICKY.
        String action = intent.getAction();
        if(!action.equals("com.norvatro.lamchaheb.AudioCache.action.START")) {
            String filename;
            if(action.equals("com.norvatro.lamchaheb.AudioCache.action.SAVE_CACHE")) {
                filename = intent.getStringExtra("com.norvatro.lamchaheb.extra.FILENAME");
                if(filename == null || filename.length() == 0) {
                    filename = "com.norvatro.lamchaheb_cache.dat";
                }

                this.saveCache(filename);
            } else {
                if(action.equals("com.norvatro.lamchaheb.AudioCache.action.LOAD_CACHE")) {
                    filename = intent.getStringExtra("com.norvatro.lamchaheb.extra.FILENAME");
                    if(filename == null || filename.length() == 0) {
                        filename = "com.norvatro.lamchaheb_cache.dat";
                    }

                    this.loadCache(filename);
                    // With START_NOT_STICKY the system does not recreate the service after
                    // killing it unless intents are pending.
                    return START_NOT_STICKY;
                }

                if(!action.equals("com.norvatro.lamchaheb.AudioCache.action.SET_ITEM")) {
                    if(action.equals("com.norvatro.lamchaheb.AudioCache.action.DOWNLOAD")) {
                        filename = intent.getStringExtra("com.norvatro.lamchaheb.extra.FROM_URI");
                        boolean overwrite = intent.getBooleanExtra("com.norvatro.lamchaheb.extra.OVERWRITE", false);
                        boolean autoplay = intent.getBooleanExtra("com.norvatro.lamchaheb.extra.AUTOPLAY", false);
                        this.enqueueDownload(filename, overwrite, autoplay);
                        return START_NOT_STICKY;
                    }

                    if(action.equals("com.norvatro.lamchaheb.AudioCache.action.DELETE")) {
                        filename = intent.getStringExtra("com.norvatro.lamchaheb.extra.FROM_URI");
                        this.deleteItem(filename);
                        return START_NOT_STICKY;
                    }
                }
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Turns FileDownloader broadcasts into cache status changes and the service's own broadcasts.
     * A URI the cache has no item for is ignored.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String uri;
            // DOWNLOADING is tested in its own if, apart from the else-if chain below. An intent
            // has a single action, so at most one branch runs.
            if("com.norvatro.lamchaheb.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                uri = intent.getStringExtra("com.norvatro.lamchaheb.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && this.service.cache.hasItem(uri)) {
                    String path = intent.getStringExtra("com.norvatro.lamchaheb.extra.TO_PATH");
                    this.service.cache.setStatus(uri, CacheStatus.DOWNLOADING);
                    this.service.broadcastDownloading(uri, path);
                }
            }

            if("com.norvatro.lamchaheb.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                uri = intent.getStringExtra("com.norvatro.lamchaheb.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && this.service.cache.hasItem(uri)) {
                    String path = intent.getStringExtra("com.norvatro.lamchaheb.extra.TO_PATH");
                    // The item is marked available before its status becomes DOWNLOADED, and only
                    // then is the app told.
                    this.service.cache.setAvailable(uri, true);
                    this.service.cache.setStatus(uri, CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.norvatro.lamchaheb.extra.AUTOPLAY", false);
                    this.service.broadcastDownloaded(uri, path, autoplay);
                }
            } else if("com.norvatro.lamchaheb.FileDownloader.broadcast.CANCELLED".equals(action)) {
                uri = intent.getStringExtra("com.norvatro.lamchaheb.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && this.service.cache.hasItem(uri)) {
                    // A cancelled download only changes the status; no service broadcast is sent.
                    this.service.cache.setStatus(uri, CacheStatus.CANCELLED);
                }
            } else if("com.norvatro.lamchaheb.FileDownloader.broadcast.ERROR".equals(action)) {
                uri = intent.getStringExtra("com.norvatro.lamchaheb.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && this.service.cache.hasItem(uri)) {
                    this.service.cache.setStatus(uri, CacheStatus.ERROR);
                    String message = intent.getStringExtra("com.norvatro.lamchaheb.extra.ERROR_MESSAGE");
                    // With a message, FILE carries the URI and ERROR_MESSAGE the text. Without one, a
                    // generic ERROR with an empty FILE is sent.
                    if(message != null && message.length() > 0) {
                        this.service.broadcastErrorMessage(uri, message);
                    } else {
                        this.service.broadcastError();
                    }
                }
            }

        }
    }

    /**
     * Ends a save when FILENAME matches savingFile. It rebroadcasts SAVED, CANCELLED or a generic
     * ERROR, clears the save state, then starts any queued load, so a cancelled or failed save
     * still lets the file switch go ahead.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            if("com.norvatro.lamchaheb.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.norvatro.lamchaheb.extra.FILENAME");
                // Results for other file names are ignored and leave the save state as it is.
                if(filename != null && filename.equals(this.service.savingFile)) {
                    this.service.broadcastSaved(filename);
                    this.service.saving = false;
                    this.service.savingFile = "";
                    if(this.service.queuedLoad != null && this.service.queuedLoad.length() > 0) {
                        this.service.loadCache(this.service.queuedLoad);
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

    /**
     * Ends a load. Only a FILENAME that matches loadingFile is acted on.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            if("com.norvatro.lamchaheb.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.norvatro.lamchaheb.extra.FILENAME");
                if(filename != null && filename.equals(this.service.loadingFile)) {
                    // On LOADED the service's map is replaced by the one in the AUDIO_CACHE extra,
                    // and cacheFile records where it came from, so later requestLoad and onDestroy
                    // calls save to that file.
                    this.service.cacheFile = filename;
                    this.service.cache = (AudioCacheMap) intent.getParcelableExtra("com.norvatro.lamchaheb.extra.AUDIO_CACHE");
                    if(filename.equals(this.service.queuedLoad)) {
                        this.service.queuedLoad = "";
                    }

                    // The new map gets a LoaderCacheListener built on this receiver, not the
                    // ServiceCacheListener set in onCreate.
                    this.service.cache.setCacheListener(new LoaderCacheListener(this));
                    this.service.broadcastLoaded(filename);
                    this.service.loading = false;
                    this.service.loadingFile = "";
                }
            } else if("com.norvatro.lamchaheb.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.norvatro.lamchaheb.extra.FILENAME");
                if(filename != null && filename.equals(this.service.loadingFile)) {
                    // A cancelled or failed load leaves cache and cacheFile as they were and only
                    // clears the load state.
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
}
