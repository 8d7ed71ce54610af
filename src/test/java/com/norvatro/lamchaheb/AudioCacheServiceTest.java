/*
 * Tests AudioCacheService under Robolectric by starting it with an action intent, driving it
 * through its setters and further onStartCommand calls, and then waiting on the broadcast that
 * reports the outcome. Saving and loading are handed to AudioCacheSaver and AudioCacheLoader,
 * which the service only asks to start, so tests call Broadcasts.startNext to run them before
 * awaiting SAVED, LOADED or ERROR. JUnit builds a new instance for each test, so the broadcasts
 * field registers a fresh receiver before any service runs.
 */
package com.norvatro.lamchaheb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Extra key for the cache file name, used on action intents, on the saver and loader intents,
     * and on SAVED.
     */
    private static final String FILENAME = "com.norvatro.lamchaheb.extra.FILENAME";
    private static final String FIRST = "http://tracks.example/one.mp3";
    private static final String SECOND = "http://tracks.example/two.mp3";

    private final Broadcasts broadcasts = Broadcasts.listen(
            "com.norvatro.lamchaheb.AudioCache.broadcast.SAVED",
            "com.norvatro.lamchaheb.AudioCache.broadcast.LOADED",
            "com.norvatro.lamchaheb.AudioCache.broadcast.DELETED",
            "com.norvatro.lamchaheb.AudioCache.broadcast.ERROR",
            "com.norvatro.lamchaheb.AudioCache.broadcast.STATUS_CHANGE");

    /**
     * The intent's action is the action prefix plus the given name, with FILENAME possibly null,
     * as START passes; the service is created and given onStartCommand with startId 1. The
     * controller is returned so a test can fetch the service or destroy it.
     */
    private static ServiceController<AudioCacheService> start(String action, String filename) {
        Intent intent = new Intent("com.norvatro.lamchaheb.AudioCache.action." + action);
        intent.putExtra(FILENAME, filename);
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void savedCacheLoadsBackWithEveryItem() throws Exception {
        AudioCacheService saving = start("START", null).get();
        saving.setPath(FIRST, "/music/one.mp3");
        saving.setAvailable(FIRST, true);
        saving.setStatus(FIRST, CacheStatus.DOWNLOADED);
        // Progress 40 with DOWNLOADING checks that a half-finished item keeps both its progress
        // and its status through a save and a load.
        saving.setItemState(SECOND, 40, CacheStatus.DOWNLOADING);
        // startId 2 follows the 1 already used by start.
        saving.onStartCommand(new Intent("com.norvatro.lamchaheb.AudioCache.action.SAVE_CACHE").putExtra(FILENAME, "cache.dat"), 0, 2);
        // SAVE_CACHE only records a start of the saver service; SAVED cannot arrive until
        // startNext runs it.
        Broadcasts.startNext();
        assertEquals("cache.dat", broadcasts.await("com.norvatro.lamchaheb.AudioCache.broadcast.SAVED").getStringExtra(FILENAME));

        // A separate service instance loads the file, so the checks below look at what came back
        // through cache.dat.
        AudioCacheService loading = start("LOAD_CACHE", "cache.dat").get();
        Broadcasts.startNext();
        broadcasts.await("com.norvatro.lamchaheb.AudioCache.broadcast.LOADED");
        assertTrue(loading.isDownloaded(FIRST));
        assertEquals("/music/one.mp3", loading.getFilePath(FIRST));
        assertEquals(CacheStatus.DOWNLOADED, loading.getStatus(FIRST));
        assertEquals(CacheStatus.DOWNLOADING, loading.getStatus(SECOND));
        assertEquals(40, loading.getItem(SECOND).progress);
        // SECOND was never marked available, so it must not count as downloaded after loading.
        assertFalse(loading.isDownloaded(SECOND));

        // The loaded map reports its changes as the service's own did.
        broadcasts.received.clear();
        // Earlier broadcasts were cleared just before this, so await can only find the
        // STATUS_CHANGE that this call sends.
        loading.setStatus(SECOND, CacheStatus.READY);
        assertEquals(SECOND, broadcasts.await("com.norvatro.lamchaheb.AudioCache.broadcast.STATUS_CHANGE").getStringExtra("com.norvatro.lamchaheb.extra.FILE"));
    }

    @Test
    public void parcelledMapCarriesEveryItemField() {
        AudioCacheMap map = new AudioCacheMap();
        map.setPath(FIRST, "/music/one.mp3");
        map.setItemState(FIRST, 70, CacheStatus.READY);
        map.setAvailable(FIRST, true);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinding to position 0 is needed because writing leaves the position at the end of the
        // data, where createFromParcel would find nothing to read.
        parcel.setDataPosition(0);
        CacheItem item = AudioCacheMap.CREATOR.createFromParcel(parcel).getItem(FIRST);
        // The four fields are joined into one string so that a single assertion shows all of them
        // when any one of them differs.
        assertEquals("/music/one.mp3 70 READY true", item.path + " " + item.progress + " " + item.status + " " + item.available);
    }

    @Test
    public void requestLoadSavesTheOpenCacheFirst() throws Exception {
        ServiceController<AudioCacheService> controller = start("START", null);
        AudioCacheService service = controller.get();
        // Setting the field directly gives the service an open cache without going through a load.
        service.cacheFile = "open.dat";
        // Before loading, the open cache must be saved: the first service started is
        // AudioCacheSaver for open.dat, and AudioCacheLoader for next.dat is started only after
        // SAVED.
        service.requestLoad("next.dat");
        // Peeking leaves the saver intent queued, so startNext can still take it and run it.
        Intent save = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("open.dat", save.getStringExtra(FILENAME));
        Broadcasts.startNext();
        broadcasts.await("com.norvatro.lamchaheb.AudioCache.broadcast.SAVED");
        // startNext has already removed the saver intent, so the next one recorded is the
        // loader's.
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
        assertEquals("next.dat", load.getStringExtra(FILENAME));

        // Destroying the service starts one more save of the open cache file, as the next
        // assertion checks.
        controller.destroy();
        assertEquals("open.dat", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra(FILENAME));
    }

    @Test
    public void loadingAMissingFileEndsInError() throws Exception {
        start("LOAD_CACHE", "missing.dat");
        Broadcasts.startNext();
        // A failed load reports ERROR with an empty FILE extra rather than a track URI.
        assertEquals("", broadcasts.await("com.norvatro.lamchaheb.AudioCache.broadcast.ERROR").getStringExtra("com.norvatro.lamchaheb.extra.FILE"));
    }

    @Test
    public void deleteRemovesTheFileAndMarksItNotDownloaded() throws Exception {
        AudioCacheService service = start("START", null).get();
        // The file goes in the app's files directory so the test can check afterwards that DELETE
        // removed it.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "one.mp3");
        assertTrue(file.createNewFile());
        service.setPath(FIRST, file.getPath());
        service.setAvailable(FIRST, true);
        service.setStatus(FIRST, CacheStatus.DOWNLOADED);

        // DELETE takes the track URI under FROM_URI, not a file name, and DELETED arrives without
        // any further service being run.
        service.onStartCommand(new Intent("com.norvatro.lamchaheb.AudioCache.action.DELETE").putExtra("com.norvatro.lamchaheb.extra.FROM_URI", FIRST), 0, 2);
        Intent deleted = broadcasts.await("com.norvatro.lamchaheb.AudioCache.broadcast.DELETED");
        assertEquals(file.getPath(), deleted.getStringExtra("com.norvatro.lamchaheb.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(FIRST));
        // The deleted item stays in the map, with its status reset to READY.
        assertEquals(CacheStatus.READY, service.getStatus(FIRST));
        // deleteItem returns false for a URI that was never added.
        assertFalse(service.deleteItem(SECOND));
    }

    @Test
    public void statusChangesReachTheBroadcastAndTheListener() throws Exception {
        AudioCacheService service = start("START", null).get();
        List<String> heard = new ArrayList<String>();
        // The listener records each call as "filename status", so its list can be compared with
        // the exact calls expected.
        service.setCacheListener((filename, status) -> heard.add(filename + " " + status));
        service.setStatus(FIRST, CacheStatus.QUEUED);

        Intent change = broadcasts.await("com.norvatro.lamchaheb.AudioCache.broadcast.STATUS_CHANGE");
        assertEquals(FIRST, change.getStringExtra("com.norvatro.lamchaheb.extra.FILE"));
        assertEquals("QUEUED", change.getStringExtra("com.norvatro.lamchaheb.extra.STATUS"));
        // A single setStatus must reach the listener exactly once, in addition to the broadcast.
        assertEquals(List.of(FIRST + " QUEUED"), heard);
    }
}
