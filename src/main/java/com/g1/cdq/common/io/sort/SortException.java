package com.g1.cdq.common.io.sort;

/**
 * Exception thrown when rows cannot be added, sorted or keyed
 */
public class SortException extends Exception {
  public SortException(String message) {
    super(message);
  }

  public SortException(String message, Throwable cause) {
    super(message, cause);
  }

  public SortException(Throwable cause) {
    super(cause);
  }
}
