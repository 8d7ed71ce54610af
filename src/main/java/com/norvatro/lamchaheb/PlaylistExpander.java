/*
 * Builds a playlist step by step: the id and name are fixed, the with methods replace the title,
 * description and version, and withTracks and addTracks append tracks. The manager may call cancel
 * from another thread. addTracks checks it before each track, and build then returns null.
 */
package com.norvatro.lamchaheb;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a new playlist from an old one's parts and tracks added from resource arrays. state is
 * volatile because the manager cancels it from the main thread while the worker thread builds.
 */
public class PlaylistExpander {
  private final    String       id;
  private final    String       name;
  private          String       title       = "";
  private          CharSequence description = "";
  private          int          version     = 0;
  /**
   * Always this builder's own list, so tracks passed to withTracks are copied in and later changes
   * to the caller's list have no effect.
   */
  private final    List<Track>  tracks      = new ArrayList<Track>();
  private volatile TaskState    state       = TaskState.PENDING;

  public PlaylistExpander(String id, String name) {
    this.id   = id;
    this.name = name;
  }

  public PlaylistExpander withTracks(List<Track> tracks) {
    this.tracks.addAll(tracks);
    return this;
  }

  public PlaylistExpander with(String title) {
    this.title = title;
    return this;
  }

  public PlaylistExpander with(CharSequence description) {
    this.description = description;
    return this;
  }

  public PlaylistExpander with(int version) {
    this.version = version;
    return this;
  }

  /**
   * Appends one track per path after the existing ones; the other arrays give the same index's
   * title, description and track type. Stops once cancelled.
   */
  public PlaylistExpander addTracks(String[] paths, String[] titles, String[] descriptions, String[] trackTypes) {
    if (state == TaskState.PENDING) {
      // Only PENDING moves to RUNNING, so a cancel made before this call is kept, and a second
      // call leaves RUNNING as it is.
      state = TaskState.RUNNING;
    }
    // paths sets the count. If titles has 2 entries and paths has 3, the third step throws
    // ArrayIndexOutOfBoundsException, and extra entries in the other arrays are ignored.
    for (int i = 0; i < paths.length && !isCancelled(); i++) {
      tracks.add(new Track(paths[i], titles[i], descriptions[i], trackTypes[i]));
    }
    return this;
  }

  /**
   * Returns null once cancelled.
   */
  public Playlist build() {
    if (isCancelled()) {
      return null;
    }
    state = TaskState.DONE;
    // The list is copied, so tracks added to this builder afterwards do not change the playlist
    // already built.
    return new Playlist(id, name, title, description, version, new ArrayList<Track>(tracks));
  }

  public void cancel() {
    state = TaskState.CANCELLED;
  }

  public boolean isPending() {
    return state == TaskState.PENDING;
  }

  public boolean isRunning() {
    return state == TaskState.RUNNING;
  }

  public boolean isCancelled() {
    return state == TaskState.CANCELLED;
  }
}
