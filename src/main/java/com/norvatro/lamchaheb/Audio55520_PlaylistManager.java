/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a cached playlist file, EXPAND
 * appends tracks from string-array resources to the current playlist, and SAVE writes that
 * playlist back to a file. The current playlist lives in one static field that connects these
 * steps, and each outcome is sent as a broadcast. Progress is also stored as a PlaylistStatus name
 * in a private SharedPreferences file, so other components can poll it through readStatus and the
 * is...() helpers without a service instance. CANCEL is intercepted in onStartCommand on the main
 * thread, which raises flags that the worker checks after each long step.
 */
package com.norvatro.lamchaheb;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio55520_PlaylistManager extends IntentService {
  /**
   * setStatus writes the enum name under this key in this preferences file, and readStatus parses
   * it back.
   */
  private static final String PLAYLISTMANAGER_SHAREDPREFERENCES_FILENAME      = "com.norvatro.lamchaheb.Audio55520.PlaylistManager";
  private static final String PLAYLISTMANAGER_SHAREDPREFERENCES_STATUS_KEY    = "STATUS";

  private static final String PLAYLISTMANAGER_ACTION_LOAD                     = "com.norvatro.lamchaheb.Audio55520.PlaylistManager.action.LOAD";
  private static final String PLAYLISTMANAGER_ACTION_EXPAND                   = "com.norvatro.lamchaheb.Audio55520.PlaylistManager.action.EXPAND";
  private static final String PLAYLISTMANAGER_ACTION_SAVE                     = "com.norvatro.lamchaheb.Audio55520.PlaylistManager.action.SAVE";
  private static final String PLAYLISTMANAGER_ACTION_CANCEL                   = "com.norvatro.lamchaheb.Audio55520.PlaylistManager.action.CANCEL";

  private static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED       = "com.norvatro.lamchaheb.Audio55520.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED   = "com.norvatro.lamchaheb.Audio55520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED     = "com.norvatro.lamchaheb.Audio55520.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED        = "com.norvatro.lamchaheb.Audio55520.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String PLAYLISTMANAGER_BROADCAST_ERROR                 = "com.norvatro.lamchaheb.Audio55520.PlaylistManager.broadcast.ERROR";

  private static final String PLAYLISTMANAGER_EXTRA_FILENAME                  = "com.norvatro.lamchaheb.PlaylistManager.extra.FILENAME";
  private static final String PLAYLISTMANAGER_EXTRA_STATUS                    = "com.norvatro.lamchaheb.PlaylistManager.extra.STATUS";
  private static final String PLAYLISTMANAGER_EXTRA_PLAYLISTID                = "com.norvatro.lamchaheb.PlaylistManager.extra.PLAYLIST_ID";
  private static final String PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS         = "com.norvatro.lamchaheb.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String PLAYLISTMANAGER_EXTRA_FILES_RES_ID              = "com.norvatro.lamchaheb.PlaylistManager.extra.FILES_RES_ID";
  private static final String PLAYLISTMANAGER_EXTRA_TITLES_RES_ID             = "com.norvatro.lamchaheb.PlaylistManager.extra.TITLES_RES_ID";
  private static final String PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID       = "com.norvatro.lamchaheb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID        = "com.norvatro.lamchaheb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING      = "com.norvatro.lamchaheb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * 86,400,000 ms is 24 hours; LOAD uses it when the intent has no max-age extra.
   */
  private static final long   PLAYLISTMANAGER_DEFAULT_MAX_AGE_MILLISECS       = 86400000L;

  //The following variables are shared among activities and services.
  //Other sharable variable are saved in an SharedPreferences object.
  private static Playlist playlist                       = null;
  /**
   * The volatile fields are written on the worker thread and read or changed on the main thread by
   * onStartCommand and onDestroy.
   */
  private        volatile PlaylistCache playlistCache    = null;
  private        volatile PlaylistExpander expander      = null;
  /**
   * Once CANCEL sets this, it stays true for the rest of this service instance, so later LOAD and
   * EXPAND intents handled by the same instance also report cancellation; a new instance starts
   * with false.
   */
  private        volatile boolean cancelled              = false;
  /**
   * Mirrors the last value given to setStatus; broadcastError and the NOT_LOADED broadcast send
   * its name as the reason.
   */
  private        volatile PlaylistStatus status          = PlaylistStatus.UNKNOWN;

  public Audio55520_PlaylistManager() {
    super("Audio55520_PlaylistManager");
  }

  static Playlist getPlaylist() {
    return playlist;
  }

  /**
   * Returns a Playlist only when the cache loads and its age is within maxAgeMillis. For example,
   * with the default maxAge of 86,400,000, timeNow 100,000,000 and timestamp 20,000,000, the age
   * is 80,000,000, so FRESH. A timestamp of 10,000,000 gives 90,000,000, so STALE, and null is
   * returned.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    boolean error = false;

    playlistCache = new PlaylistCache();
    if (null != playlistCache) {
      try {
        // The time is taken before load, so the time spent reading the file does not count toward
        // the age.
        long timeNow = System.currentTimeMillis();
        playlistCache.load(this, filename);
        // A cancelled or failed cache yields null without changing status, so the caller's earlier
        // LOADING value stays in place.
        if (playlistCache.isCancelled() ||
            playlistCache.state == TaskState.ERROR) {
          error = true;
        }
        else {
          long age = timeNow - playlistCache.timestamp;
          // A maxAge of zero or less turns off the age check; a negative age, meaning a timestamp
          // in the future, is treated as stale.
          if (maxAgeMillis <= 0 ||
              (age >= 0 && age <= maxAgeMillis)) {
            playlist = new Playlist(playlistCache, this);
            setStatus(PlaylistStatus.FRESH);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException ex) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return (error) ? null : playlist;
  }
  
  /**
   * Gives UNKNOWN when nothing has been stored. It reads preferences rather than the status field,
   * so it works from any component with a context.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences preferences;
    preferences = context.getSharedPreferences(PLAYLISTMANAGER_SHAREDPREFERENCES_FILENAME, MODE_PRIVATE);
    if (preferences != null &&
        preferences.contains(PLAYLISTMANAGER_SHAREDPREFERENCES_STATUS_KEY)) {
      status = PlaylistStatus.valueOf(preferences.getString(PLAYLISTMANAGER_SHAREDPREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  static void setPlaylist(Playlist value) {
    playlist = value;
  }
  
  /**
   * A null or empty filename fails at once with ERROR_SAVING. Otherwise the playlist is wrapped in
   * a new cache and written to an app-private file, which MODE_PRIVATE overwrites. SAVED and the
   * PLAYLIST_SAVED broadcast follow only if the write, flush and close all succeed.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null &&
        filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      playlistCache = new PlaylistCache(playlist);
      /* IOExceptions raised while writing the cache pass through to the catch below,
       * which reports the error with setStatus(...) and broadcastError(...).
       */
      try 
      {
        if (null != playlistCache) {
          // onDestroy leaves this state alone while status is SAVING, but a CANCEL in
          // onStartCommand still sets it to CANCELLED.
          playlistCache.state = TaskState.RUNNING;
          DataOutputStream dos = null;
          try {
            dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
            playlistCache.write(dos);
            playlistCache.state = TaskState.DONE;
          } catch (IOException e) {
            playlistCache.state = TaskState.ERROR;
            // Rethrown after marking the cache ERROR so that the outer catch sets ERROR_SAVING and
            // broadcasts the failure.
            throw e;
          } finally {
            // Flush and close run even after a failed write, and close even after a failed flush.
            // An IOException from either reaches the outer catch, so the status becomes
            // ERROR_SAVING even when the cache state is already DONE.
            if (dos != null) {
              try {
                dos.flush();
              } catch (IOException e) {
                throw e;
              } finally {
                dos.close();
              }
            }
          }
        
          // Reached only when no IOException escaped the write, the flush or the close.
          setStatus(PlaylistStatus.SAVED);
          Intent broadcast = new Intent();
          broadcast.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
          sendBroadcast(broadcast);
        }
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
    else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * The field is set before the preference, so a broadcastError right after this call sends the
   * new status. commit writes synchronously, so a readStatus that follows sees the value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences preferences;
    preferences = getSharedPreferences(PLAYLISTMANAGER_SHAREDPREFERENCES_FILENAME, MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(PLAYLISTMANAGER_SHAREDPREFERENCES_STATUS_KEY, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Always carries the current status name. The filename and playlist-id extras are added only
   * when non-null, so receivers must allow for either one being absent.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(PLAYLISTMANAGER_BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(PLAYLISTMANAGER_EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLISTID, playlistId);
    }
    sendBroadcast(broadcast);
  }

  /**
   * These three checks read the persisted status, not the field, so any component can call them
   * with just a context.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING ||
           status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING ||
           status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    // The service is being created.
    super.onCreate();
  }

  /**
   * Marks a pending or running cache CANCELLED unless a save is in progress, and cancels an
   * expander that is still pending or running.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING &&
        playlistCache != null) {
      if (playlistCache.state == TaskState.PENDING ||
          playlistCache.state == TaskState.RUNNING) {
        playlistCache.state = TaskState.CANCELLED;
      }
    }
    if (expander != null) {
      if (expander.isPending() == true ||
          expander.isRunning() == true) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (PLAYLISTMANAGER_ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
        // Falls back to 24 hours when the intent has no max-age extra.
        final long maxAgeMillis = intent.getLongExtra(PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS, PLAYLISTMANAGER_DEFAULT_MAX_AGE_MILLISECS);
        if (filename != null && !"".equals(filename)) {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Checked after the load returns, so a playlist that loaded fine is still thrown away
          // and reported as CANCELLED_LOADING if CANCEL arrived in the meantime. An expander
          // cancelled during an earlier EXPAND on this instance also counts.
          if (cancelled == false &&
              (playlistCache == null || playlistCache.isCancelled() == false) &&
              (expander == null || expander.isCancelled() == false)) { 
            if (playlist != null) {
              if (playlist != null) {

                //Broadcast - PLAYLIST LOADED
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Published before the broadcast, so receivers that call getPlaylist see the new
                // playlist.
                setPlaylist(playlist);
                broadcast.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
              }
            }
            else {

              //Broadcast - PLAYLIST NOT LOADED
              Intent broadcast = new Intent();
              broadcast.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
              // cache was cancelled or ended in ERROR.
              broadcast.putExtra(PLAYLISTMANAGER_EXTRA_STATUS, status.name());
              broadcast.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
              sendBroadcast(broadcast);
            }
          }
          else {
            //Broadcast the cancellation error.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else {
          //Broadcast the error that occurred.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (PLAYLISTMANAGER_ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist        oldPlaylist         = null;
        Playlist        newPlaylist         = null;
        String[]        paths               = null;
        String[]        titles              = null;
        String[]        descriptions        = null;
        String[]        trackTypes          = null;
        String          filename            = null;
        boolean         saveAfterExpanding  = false;

        //Read playlist paths.
        oldPlaylist = getPlaylist();
        if (oldPlaylist != null) {
          final String playlistId = oldPlaylist.getId();
          
          // Missing extras default to 0, which is not a valid resource id, so the caller must
          // supply all four ids.
          int filesResId          = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_FILES_RES_ID,                 0);
          int titlesResId         = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_TITLES_RES_ID,                0);
          int descriptionsResId   = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID,          0);
          int trackTypesResId     = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID,           0);
          filename                = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);

          // A null filename passes this check, so saving may be requested and then rejected by
          // savePlaylist with ERROR_SAVING.
          if(!"".equals(filename)) {
            saveAfterExpanding = intent.getBooleanExtra(PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
          }

          if (cancelled == true) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.getId());
          }
          else if (oldPlaylist != null) {
            final Resources res = getResources();
            if (res != null) {
              // Kept in a field so that CANCEL or onDestroy can cancel it while the build is
              // running.
              expander = new PlaylistExpander(oldPlaylist.getId(), oldPlaylist.getName());
              if (expander != null) {
                paths           = res.getStringArray(filesResId);
                titles          = res.getStringArray(titlesResId);
                descriptions    = res.getStringArray(descriptionsResId);
                trackTypes      = res.getStringArray(trackTypesResId);

                // Starts from the old tracks and metadata and returns a separate Playlist. The old
                // one stays current until setPlaylist below.
                newPlaylist =
                expander
                .withTracks(oldPlaylist.getTracks())
                .with(oldPlaylist.getDescription())
                .with(oldPlaylist.getTitle())
                .with(oldPlaylist.getVersion())
                .addTracks(paths, titles, descriptions, trackTypes)
                .build();
              }
            }
          }
          // A cancelled expander takes priority even when build returned a playlist.
          if (expander != null &&
              expander.isCancelled() == true) {
            //Broadcast the cancellation error.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (newPlaylist != null){
            setStatus(PlaylistStatus.EXPANDED);
            if (newPlaylist != null) {
              //Broadcast - PLAYLIST EXPANDED
              Intent broadcast = new Intent();
              broadcast.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Swapped in before the broadcast so that receivers reading getPlaylist get the
              // expanded playlist.
              setPlaylist(newPlaylist);
              broadcast.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLISTID, newPlaylist.getId());
              sendBroadcast(broadcast);
            }
            // Chains into a save, so the status moves from EXPANDED to SAVING and then to SAVED or
            // ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(newPlaylist, filename);
            }
          }
          else if (cancelled == false) {
            //Broadcast the error that occurred.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          //Broadcast the error that occurred.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (PLAYLISTMANAGER_ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // The playlist that is saved is whatever getPlaylist holds at this moment, which may have
        // been set by an earlier LOAD or EXPAND.
        savePlaylist(getPlaylist(), intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME));
      }
      else if (PLAYLISTMANAGER_ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }
  
  /**
   * Runs on the main thread as each intent arrives, so a CANCEL can flag work that the worker is
   * still handling. The CANCEL intent is still passed to super and queued, where onHandleIntent
   * ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (PLAYLISTMANAGER_ACTION_CANCEL.equals(action)) {
        // Set first so that the worker's checks after load or build see it, even if the cache or
        // expander field has already been replaced.
        cancelled = true;
        
        if (playlistCache != null) {
          playlistCache.state = TaskState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Asks the service to stop; onDestroy then repeats the cancellation on any pending or
        // running task.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
