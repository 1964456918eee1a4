/*
 * Checks the hex dump of Net.dumpBytes: a size line, then rows of sixteen bytes led by a hex
 * offset, with a colon after the eighth byte.
 */
package com.dorroto.net;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class NetTest {

	@Test
	public void dumpBytesPrintsRowsOfSixteenHexBytes() throws Exception {
		byte[] bytes = new byte[20];
		for (int i = 0; i < bytes.length; i++) {
			// Bytes run 0, 13, 26, ...; the dump starts at index 2, value 26, printed as 1A, and
			// 18 bytes leave two for the second row.
			bytes[i] = (byte) (i * 13);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(out, true, "UTF-8");
		Net.dumpBytes(ps, bytes, 2, 18);
		String n = System.getProperty("line.separator");
		assertEquals("Data Size = 18 bytes, Data = " + n
			+ "0000  1A 27 34 41 4E 5B 68 75:82 8F 9C A9 B6 C3 D0 DD" + n
			+ "0010  EA F7" + n,
			out.toString("UTF-8"));
	}
}
