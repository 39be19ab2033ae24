package com.g1.cdq.common.io.sort;

import java.util.Iterator;

/**
 * Extention to iterator allows for stream to sort in memory or external
 */
public interface RewindableIterator<E> extends Iterator<E> {
  /**
   * Marks the the current position in the source of the elements
   */
  void mark();

  /**
   * Sets the iterator to point to the beginning of the current 'row' (defined by the last {@link #mark marker})
   */
  void rewind();

  /**
   * Close the iterator.  Some sort implementations will write data to temporary files
   * so it's important this method is called.
   */
  void close();
}
