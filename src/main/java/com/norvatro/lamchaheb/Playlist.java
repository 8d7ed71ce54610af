/*
 * Holds an immutable playlist header and its track list, built either directly or from a
 * PlaylistCache that finished loading.
 */
package com.norvatro.lamchaheb;

import android.content.Context;

import java.util.List;

/**
 * A playlist and its tracks, as loaded from a PlaylistCache or built by a PlaylistExpander.
 */
public class Playlist {
  private final String       id;
  private final String       name;
  private final String       title;
  private final CharSequence description;
  private final int          version;
  /**
   * The list is kept as given and not copied, so later changes to the caller's list show up here
   * too.
   */
  private final List<Track>  tracks;

  public Playlist(String id, String name, String title, CharSequence description, int version, List<Track> tracks) {
    this.id          = id;
    this.name        = name;
    this.title       = title;
    this.description = description;
    this.version     = version;
    this.tracks      = tracks;
  }

  /**
   * The playlist that the cache loaded.
   */
  public Playlist(PlaylistCache cache, Context context) {
    // cache.playlist must be set, as it is after a load that was not cancelled partway, or this
    // throws NullPointerException. The new playlist shares that playlist's track list.
    this(cache.playlist.id, cache.playlist.name, cache.playlist.title,
         cache.playlist.description, cache.playlist.version, cache.playlist.tracks);
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getTitle() {
    return title;
  }

  public CharSequence getDescription() {
    return description;
  }

  public int getVersion() {
    return version;
  }

  public List<Track> getTracks() {
    return tracks;
  }
}
