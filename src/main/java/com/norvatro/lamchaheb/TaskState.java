/*
 * Describes a playlist task as it moves from PENDING through RUNNING to DONE, ERROR or CANCELLED.
 */
package com.norvatro.lamchaheb;

/**
 * State of a playlist load, save or expansion.
 */
public enum TaskState {
  PENDING,
  RUNNING,
  DONE,
  ERROR,
  CANCELLED
}
