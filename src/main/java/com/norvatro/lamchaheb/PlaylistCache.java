/*
 * Reads and writes a playlist in a binary app file: a timestamp, the header fields, then a count
 * followed by four strings per track. The manager can cancel through state from another thread.
 * load checks it before each track and after building the playlist, so a cancel either leaves the
 * playlist untouched or keeps the state CANCELLED.
 */
package com.norvatro.lamchaheb;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist as stored in an app file, with the time it was made. state is volatile because the
 * manager cancels it from the main thread while the worker thread loads.
 */
public class PlaylistCache {
  volatile TaskState state     = TaskState.PENDING;
  /**
   * Stays 0 until the Playlist constructor or load sets it, and the manager compares it against a
   * maximum age.
   */
  long               timestamp = 0L;
  Playlist           playlist  = null;

  public PlaylistCache() {
  }

  public PlaylistCache(Playlist playlist) {
    this.playlist  = playlist;
    // Stamps the time this cache is made, so write stores the creation time, not the time of the
    // write.
    this.timestamp = System.currentTimeMillis();
  }

  boolean isCancelled() {
    return state == TaskState.CANCELLED;
  }

  /**
   * The timestamp, the playlist's fields, then a count and each track's fields.
   */
  void write(DataOutputStream dos) throws IOException {
    dos.writeLong(timestamp);
    dos.writeUTF(playlist.getId());
    dos.writeUTF(playlist.getName());
    dos.writeUTF(playlist.getTitle());
    // Only the text is kept. Any styling spans on a Spanned description are lost in toString, and
    // the value is read back as a String.
    dos.writeUTF(playlist.getDescription().toString());
    dos.writeInt(playlist.getVersion());
    dos.writeInt(playlist.getTracks().size());
    for (Track track : playlist.getTracks()) {
      // writeUTF throws NullPointerException for a null field, so every track string must be set.
      dos.writeUTF(track.path);
      dos.writeUTF(track.title);
      dos.writeUTF(track.description);
      dos.writeUTF(track.trackType);
    }
  }

  /**
   * Reads what write wrote from the app file. A missing file throws FileNotFoundException. The
   * read stops, with no playlist, once state turns CANCELLED.
   */
  void load(Context context, String filename) throws IOException {
    // Overwrites whatever state was there before, PENDING included, as the load begins.
    state = TaskState.RUNNING;
    try (DataInputStream dis = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
      // Reads follow write field for field. Any change to one must be mirrored in the other, or
      // the next field is read from the wrong bytes.
      timestamp = dis.readLong();
      String       id          = dis.readUTF();
      String       name        = dis.readUTF();
      String       title       = dis.readUTF();
      String       description = dis.readUTF();
      int          version     = dis.readInt();
      List<Track>  tracks      = new ArrayList<Track>();
      for (int count = dis.readInt(); count > 0; count--) {
        if (isCancelled()) {
          // Returning here leaves playlist at its earlier value, but timestamp has already been
          // replaced. The stream still closes through try-with-resources.
          return;
        }
        tracks.add(new Track(dis.readUTF(), dis.readUTF(), dis.readUTF(), dis.readUTF()));
      }
      // Assigned even if a cancel arrives between the loop and this line, in which case state
      // stays CANCELLED and not DONE.
      playlist = new Playlist(id, name, title, description, version, tracks);
      if (!isCancelled()) {
        state = TaskState.DONE;
      }
    }
  }
}
