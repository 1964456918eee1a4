/*
 * Prints a hex dump of a byte range, sixteen bytes per row, with each row's offset from the range
 * start padded to four hex digits.
 */
package com.dorroto.net;

import java.io.PrintStream;

public class Net {
	private static final String ZEROS = "0000";

	public static void dumpBytes(PrintStream ps, byte[] bytes, int offset, int length) {
		ps.println("Data Size = " + length + " bytes, Data = ");
		for(int i = offset; i < offset + length; i += 16) {
			String off = Integer.toHexString(i - offset);
			ps.print(ZEROS.substring(off.length()) + off + " ");
			for(int c = i; c < (i + 16) && c < (offset + length); c += 1) {
				// A colon instead of a space marks the ninth byte; substring pads to two digits,
				// e.g. 0x0A gives "A", substring(3) adds "0", printing "0A".
				ps.print(((c - i) == 8 ? ":" : " ") + 
					ZEROS.substring(Integer.toHexString(bytes[c] & 0xFF).toUpperCase().length() + 2) +
						Integer.toHexString(bytes[c] & 0xFF).toUpperCase());
			}
			ps.println("");
		}
	}
}
