/*
 * Lists the outcomes of the manager's load, expand and save steps, whose names also travel as the
 * STATUS extra in its broadcasts.
 */
package com.norvatro.lamchaheb;

/**
 * What Audio55520_PlaylistManager last did with the playlist, as stored for readStatus.
 */
public enum PlaylistStatus {
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
