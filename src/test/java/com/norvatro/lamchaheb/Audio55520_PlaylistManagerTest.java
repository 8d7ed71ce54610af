/*
 * Runs Audio55520_PlaylistManager under Robolectric with one intent at a time and checks the
 * actions it broadcasts, the STATUS extra, the status that readStatus stores and the playlist the
 * manager holds. The cases cover a save and load round trip, refused loads, expanding with
 * resource arrays and then saving, expanding with no playlist, and cancels. The manager's playlist
 * is static and shared across tests, so each test sets it, or clears it, before use.
 */
package com.norvatro.lamchaheb;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio55520_PlaylistManagerTest {
    private static final String ACTION = "com.norvatro.lamchaheb.Audio55520.PlaylistManager.action.";
    private static final String BROADCAST = "com.norvatro.lamchaheb.Audio55520.PlaylistManager.broadcast.";
    /**
     * The extra prefix differs from the action and broadcast prefixes, and each must match the
     * manager's strings exactly or the extras are not found.
     */
    private static final String EXTRA = "com.norvatro.lamchaheb.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Listens for the five broadcast actions the tests wait on, and the received list is cleared
     * before each step.
     */
    private final Broadcasts broadcasts = Broadcasts.listen(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
            BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");

    private static Playlist playlist() {
        List<Track> tracks = new ArrayList<Track>();
        tracks.add(new Track("first.mp3", "First", "The first track", "audio"));
        tracks.add(new Track("second.mp3", "Second", "The second track", "audio"));
        return new Playlist("list-1", "evening", "Evening", "Tracks for the evening", 3, tracks);
    }

    private static List<String> paths(Playlist playlist) {
        List<String> paths = new ArrayList<String>();
        for(Track track : playlist.getTracks()) {
            // Joins all four fields of each track, so comparing these lists checks every field and
            // the track order.
            paths.add(track.path + " " + track.title + " " + track.description + " " + track.trackType);
        }
        return paths;
    }

    private static ServiceController<Audio55520_PlaylistManager> start(Intent intent) {
        // Creates a new manager and delivers the intent as start id 1, with flags 0.
        return Robolectric.buildService(Audio55520_PlaylistManager.class, intent).create().startCommand(0, 1);
    }

    /** Runs one intent in a new manager and waits for its broadcast. */
    private Intent run(String action, String filename, String answer) {
        // Clearing first keeps await from matching a broadcast left over from an earlier step.
        broadcasts.received.clear();
        start(new Intent(ACTION + action).putExtra(EXTRA + "FILENAME", filename));
        return broadcasts.await(BROADCAST + answer);
    }

    @Test
    public void savedPlaylistLoadsBackFresh() {
        Audio55520_PlaylistManager.setPlaylist(playlist());
        run("SAVE", "list.dat", "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, Audio55520_PlaylistManager.readStatus(app));

        // Clearing the playlist means getPlaylist afterwards can only return what the load read
        // from list.dat.
        Audio55520_PlaylistManager.setPlaylist(null);
        run("LOAD", "list.dat", "PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, Audio55520_PlaylistManager.readStatus(app));
        Playlist loaded = Audio55520_PlaylistManager.getPlaylist();
        assertEquals(paths(playlist()), paths(loaded));
        assertEquals("Tracks for the evening", loaded.getDescription().toString());
        assertEquals(3, loaded.getVersion());
    }

    @Test
    public void loadRefusesStaleMissingAndUnnamedFiles() throws Exception {
        Audio55520_PlaylistManager.setPlaylist(playlist());
        run("SAVE", "list.dat", "PLAYLIST_SAVED");
        // The 20 ms sleep makes the saved timestamp older than the 10 ms MAX_AGE, so the load
        // answers PLAYLIST_NOT_LOADED with status STALE.
        Thread.sleep(20);
        broadcasts.received.clear();
        start(new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", "list.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", broadcasts.await(BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // A missing file is reported as NOT_FOUND, not as an error, matching the
        // FileNotFoundException that PlaylistCache.load throws.
        assertEquals("NOT_FOUND", run("LOAD", "none.dat", "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // An empty file name is expected to come back on the ERROR broadcast with ERROR_LOADING.
        assertEquals("ERROR_LOADING", run("LOAD", "", "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAppendsTheResourceTracksAndSaves() {
        Audio55520_PlaylistManager.setPlaylist(playlist());
        broadcasts.received.clear();
        start(new Intent(ACTION + "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.dat")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // PLAYLIST_EXPANDED is expected before PLAYLIST_SAVED, because SAVE_AFTER_EXPANDING asks
        // for a save after the expansion.
        assertEquals("list-1", broadcasts.await(BROADCAST + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        broadcasts.await(BROADCAST + "PLAYLIST_SAVED");

        // The expected list is the two original tracks followed by the resource tracks in array
        // order, since addTracks appends by index.
        List<String> expected = paths(playlist());
        String[] files = app.getResources().getStringArray(R.array.playlist_track_files);
        String[] titles = app.getResources().getStringArray(R.array.playlist_track_titles);
        String[] descriptions = app.getResources().getStringArray(R.array.playlist_track_descriptions);
        String[] types = app.getResources().getStringArray(R.array.playlist_track_types);
        for(int i = 0; i < files.length; i++) {
            expected.add(files[i] + " " + titles[i] + " " + descriptions[i] + " " + types[i]);
        }
        assertEquals(expected, paths(Audio55520_PlaylistManager.getPlaylist()));
        // Loading expanded.dat again checks that the save wrote the expanded playlist, not the
        // original one.
        run("LOAD", "expanded.dat", "PLAYLIST_LOADED");
        assertEquals(expected, paths(Audio55520_PlaylistManager.getPlaylist()));
        // The title comes from the old playlist, unchanged by expanding.
        assertEquals("Evening", Audio55520_PlaylistManager.getPlaylist().getTitle());
    }

    @Test
    public void expandWithoutAPlaylistIsAnError() {
        Audio55520_PlaylistManager.setPlaylist(null);
        // No FILENAME is given. The missing playlist is expected to fail first, with
        // ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", run("EXPAND", null, "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelEndsTheNextLoadAndExpand() {
        Audio55520_PlaylistManager.setPlaylist(playlist());
        // CANCEL goes to the same manager instance that receives the next intents as start ids 2
        // and 3, so the cancel applies to that instance.
        ServiceController<Audio55520_PlaylistManager> manager = start(new Intent(ACTION + "CANCEL"));
        manager.withIntent(new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", "list.dat")).startCommand(0, 2);
        assertEquals("CANCELLED_LOADING", broadcasts.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));

        broadcasts.received.clear();
        // The EXPAND intent carries no extras, and the expected answer is still
        // CANCELLED_EXPANDING, which readStatus then reports as well.
        manager.withIntent(new Intent(ACTION + "EXPAND")).startCommand(0, 3);
        assertEquals("CANCELLED_EXPANDING", broadcasts.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio55520_PlaylistManager.readStatus(app));
    }
}
