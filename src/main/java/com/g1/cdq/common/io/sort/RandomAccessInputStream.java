package com.g1.cdq.common.io.sort;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * RandomAccessInputStream. This class optimizes random access to files by adding a simple buffering layer to
 * RandomAccessFile, and permits re-reading of bytes that have already been read by resetting to a marked position.
 * This class is designed for a situation where we traversing a file by alternating reads and re-reads that duplicate
 * the earlier reads. 
 * !This implementation is not thread safe!
 * 
 */

public class RandomAccessInputStream extends InputStream {
  /**
   * 16384 bytes per buffer. Reads are served from block-aligned chunks of this size.
   */
  private static final int DEFAULT_BUFSIZE = 16384;

  private RandomAccessFile raf;
  /** Buffer. Contains data beginning at startpos */
  private byte[] inbuf;
  /** Starting position of the current buffer */
  private long startpos = -1;
  /** Finishing position of the current buffer */
  private long endpos = -1;
  /** size of the buffer */
  private int bufsize;
  /** Starting position of the next read */
  private long pos;
  /** Reference starting position of the the most recent read, may not be the same as {@link #pos}, so this can be reset */
  private long readStartPos;
  /** Reference marked position used when resetting {@link #pos} to a previous position */
  private long markedPos;

  public RandomAccessInputStream(RandomAccessFile raf) {
    this(raf, DEFAULT_BUFSIZE);
  }

  public RandomAccessInputStream(RandomAccessFile raf, int bufferSize) {
    this.raf = raf;
    this.bufsize = bufferSize;
    this.inbuf = new byte[this.bufsize];
  }

  public int read() throws IOException {
    // Refills when pos is outside the buffered range. The initial -1 bounds force a fill on the
    // first read.
    if (pos < startpos || pos > endpos) {
      // need to fill buffer
      long blockstart = (pos / bufsize) * bufsize;
      raf.seek(blockstart);
      int n = raf.read(inbuf);
      startpos = blockstart;
      // At end of file, read returns -1, so endpos falls below pos and -1 is returned.
      endpos = blockstart + n - 1;
      if (pos < startpos || pos > endpos) {
        return -1;
      }
    }
    // The mask gives 0 to 255, so a 0xFF byte is not mistaken for end of stream.
    return inbuf[(int) (pos++ - startpos)] & 0xff;
  }

  public synchronized void startRead() {
    this.readStartPos = pos;
  }

  public synchronized void mark(int readlimit) {
    // Marks the start recorded by startRead(), not the current pos. readlimit is ignored.
    this.markedPos = this.readStartPos;
  }

  public boolean markSupported() {
    return true;
  }

  public synchronized void reset() throws IOException {
    raf.seek(markedPos);
    pos = markedPos;
    // Drops the buffer so the next read refills from markedPos.
    startpos = -1;
    endpos = startpos;
  }
}
