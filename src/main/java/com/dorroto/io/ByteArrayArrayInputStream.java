package com.dorroto.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads bytes from a list of equal-size chunks, using positions counted across all the chunks, so
 * byte i sits in chunk i / chunkLength.
 */
public class ByteArrayArrayInputStream extends InputStream {

  protected byte[][] chunks;

  protected int count;

  protected int pos;

  protected int mark = 0;

  protected int chunkLength;

  public ByteArrayArrayInputStream(InputStream is, int chunkLength) throws IOException {
    byte[][] chunks = new byte[16][chunkLength];
    int chunk = 0;
    int chunkOffset = 0;
    int nread;
    int length = 0;
    this.chunkLength = chunkLength;
    // Fills the current chunk until it is full and stops only when read returns -1.
    while ((nread = is.read(chunks[chunk], chunkOffset, chunkLength - chunkOffset)) >= 0) {
      chunkOffset += nread;
      length += nread;
      if (chunkOffset == chunkLength) {
        ++chunk;
        chunkOffset = 0;
        if (chunk == chunks.length) {
          chunks = grow(chunks);
        }
      }
    }
    init(chunks, 0, length, chunkLength);
  }

  public ByteArrayArrayInputStream(byte[][] chunks, int offset, int length, int chunkLength) {
    init(chunks, offset, length, chunkLength);
  }

  private byte[][] grow(byte[][] chunks) {
    // Doubles the chunk count; existing chunks are reused by reference and the new slots start as
    // empty chunks of chunkLength bytes.
    byte[][] newChunks = new byte[chunks.length * 2][chunkLength];
    System.arraycopy(chunks, 0, newChunks, 0, chunks.length);
    return newChunks;
  }

  private void init(byte[][] chunks, int offset, int length, int chunkLength) {
    this.chunks = chunks;
    this.chunkLength = chunkLength;
    this.pos = offset;
    // Caps the end at the chunks' total size; for example, 4 chunks of 16 with offset 0 and length
    // 100 give count 64.
    this.count = Math.min(offset + length, chunks.length * chunkLength);
    this.count = count;
    this.mark = offset;
  }

  private int get(int pos) {
    // For example, with chunkLength 16, pos 37 maps to chunk 2, offset 5.
    int chunk = pos / chunkLength;
    int chunkOffset = pos - (chunk * chunkLength);
    return chunks[chunk][chunkOffset];
  }

  public synchronized int read() {
    return (pos < count) ? get(pos++) & 0xff : -1;
  }

  public synchronized int read(byte[] b, int off, int len) {
    if (b == null) {
      throw new NullPointerException();
    } else if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
      throw new IndexOutOfBoundsException();
    }

    if (pos >= count) {
      return -1;
    }

    if (pos + len > count) {
      len = count - pos;
    }
    if (len <= 0) {
      return 0;
    }

    int chunk = pos / chunkLength;
    int chunkOffset = pos - (chunk * chunkLength);
    int currOff = off;
    int currLen = len;
    while (currLen > 0) {
      int size = Math.min(currLen, chunkLength - chunkOffset);
      System.arraycopy(chunks[chunk], chunkOffset, b, currOff, size);
      currOff += size;
      currLen -= size;
      // Only the first copy starts partway into a chunk.
      chunkOffset = 0;
      ++chunk;
    }

    pos += len;
    return len;
  }

  public synchronized long skip(long n) {
    if (pos + n > count) {
      n = count - pos;
    }
    if (n < 0) {
      return 0;
    }
    pos += n;
    return n;
  }

  public synchronized int available() {
    return count - pos;
  }

  public boolean markSupported() {
    return true;
  }

  public void mark(int readAheadLimit) {
    mark = pos;
  }

  public synchronized void reset() {
    pos = mark;
  }

  public void close() throws IOException {
  }

}
