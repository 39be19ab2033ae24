package com.g1.cdq.common.io.sort;

/**
 * Whether to trim the key or not before comparisons.
 */
public enum TrimType {
  /**
   * Keys are used as read.
   */
  NONE,
  /**
   * Leading and trailing whitespace is removed before the key is parsed or compared. Null values
   * stay null.
   */
  TRIM
}
