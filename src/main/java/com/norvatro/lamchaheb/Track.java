/*
 * Holds a playlist entry's four strings, which PlaylistCache stores and reads in this field order.
 */
package com.norvatro.lamchaheb;

/**
 * One entry of a playlist, as the resource arrays give it.
 */
public class Track {
  final String path;
  final String title;
  final String description;
  final String trackType;

  public Track(String path, String title, String description, String trackType) {
    this.path        = path;
    this.title       = title;
    this.description = description;
    this.trackType   = trackType;
  }
}
