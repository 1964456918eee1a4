/*
 * Tests ByteArrayArrayInputStream, a stream over byte chunks. Either it is filled by reading
 * another stream in chunks of a given size, or it is given an array of chunks with a start offset,
 * a length and a chunk size; single and bulk reads, skip, mark and reset are all checked.
 */
package com.dorroto.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class ByteArrayArrayInputStreamTest {

  @Test
  public void readsStreamBackAcrossChunks() throws Exception {
    byte[] data = new byte[70];
    for (int i = 0; i < data.length; i++) {
      // Each position gets a known value, i * 7 cut down to a byte.
      data[i] = (byte) (i * 7);
    }
    // Chunks of 4 bytes: 70 bytes need 18 chunks, more than the 16 it starts with.
    ByteArrayArrayInputStream in = new ByteArrayArrayInputStream(new ByteArrayInputStream(data), 4);
    assertEquals(70, in.available());
    assertEquals(0, in.read());
    assertEquals(7, in.read());

    byte[] b = new byte[12];
    // The bytes read fill b[1] to b[10] with data[2] to data[11].
    assertEquals(10, in.read(b, 1, 10));
    for (int i = 0; i < 10; i++) {
      assertEquals(data[i + 2], b[i + 1]);
    }
    // The mark is set at position 12.
    in.mark(0);
    assertEquals(50, in.skip(50));
    // Both sides are cast to byte because read returns an unsigned value from 0 to 255.
    assertEquals((byte) (62 * 7), (byte) in.read());
    in.reset();
    // reset returns to the mark at 12, and & 0xff makes 84 comparable with read's unsigned result.
    assertEquals(12 * 7 & 0xff, in.read());

    // Skipping from 13 to 18 leaves 52 bytes, so rest[51] is the last byte, data[69].
    assertEquals(5, in.skip(5));
    byte[] rest = new byte[100];
    assertEquals(52, in.read(rest, 0, 100));
    assertEquals(data[69], rest[51]);
    assertEquals(-1, in.read());
    // At the end, both the single-byte and the array read return -1.
    assertEquals(-1, in.read(rest, 0, 1));
  }

  @Test
  public void readsGivenRangeOfChunks() {
    byte[][] chunks = {{1, 2, 3}, {4, 5, 6}, {7, 8, 9}};
    // With offset 2, length 5 and chunk size 3, the stream covers bytes 3 to 7 across all three
    // chunks.
    ByteArrayArrayInputStream in = new ByteArrayArrayInputStream(chunks, 2, 5, 3);
    byte[] b = new byte[10];
    assertEquals(5, in.read(b, 0, 10));
    assertArrayEquals(new byte[] {3, 4, 5, 6, 7}, java.util.Arrays.copyOf(b, 5));
    // reset without a mark returns to the start offset, not to byte 1.
    in.reset();
    assertEquals(3, in.read());
    // A length past the last chunk stops at its end.
    assertEquals(5, new ByteArrayArrayInputStream(chunks, 4, 100, 3).available());
  }
}
