/*
 * Reads a header record from a byte stream, where each length is a two-byte big-endian value.
 * Counts are stored as length-prefixed decimal digit strings and names as length-prefixed UTF-8
 * strings. read() fills the public fields in a fixed order: count, size, parent name, child name,
 * attribute count, then that many attribute names. One byte buffer is reused and grown across
 * string reads.
 */
package com.dorroto.dom;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class RawHeader
{
	static final boolean DEBUG = false;

	public int count;
	public int size;
	public String parentName;
	public String childName;
	public int attributeCount;
	public String[] attributeNames;

	private byte[] buf;

	private void checkBuf(int size)
	{
		if (buf == null)
		{
			buf = new byte[1024];
		}
		// Grow the buffer until it can hold the requested number of bytes
		while (size >= buf.length)
		{
			// Doubling, e.g. a request of 3000 grows the buffer from 1024 to 2048 to 4096.
			byte[] newBuf = new byte[buf.length * 2];
			System.arraycopy(buf, 0, newBuf, 0, buf.length);
			buf = newBuf;
		}
	}

	private int readStringAsInt(InputStream in) throws IOException
	{
		int size = readShort(in);
		int val = 0;
		while (size-- > 0)
		{
			// Each byte is taken as one decimal digit, so the bytes "42" give 4*10+2 = 42.
			val = val * 10 + (in.read() - '0');
		}
		return val;
	}

	private String readString(InputStream in) throws IOException
	{
		int size = readShort(in);
		checkBuf(size);
		new DataInputStream(in).readFully(buf, 0, size);
		try
		{
			return new String(buf, 0, size, "UTF-8");
		}
		catch (Exception ex)
		{
			throw (IllegalStateException) new IllegalStateException().
				initCause(ex);
		}
	}

	private int readShort(InputStream in) throws IOException
	{
		int byte1 = in.read();
		if (byte1 < 0)
		{
			// An end-of-stream marker of -1 is returned as the value itself.
			return byte1;
		}
		int byte2 = in.read();
		if (byte2 < 0)
		{
			return byte2;
		}
		// Big-endian: bytes 0x01 then 0x02 give 258.
		return (byte1 << 8) | byte2;
	}

	public void read(InputStream in) throws IOException
	{
		count = readStringAsInt(in);
		size = readStringAsInt(in);
		parentName = readString(in);
		childName = readString(in);
		attributeCount = readStringAsInt(in);

		attributeNames = new String[attributeCount];
		for (int i = 0; i < attributeCount; ++i)
		{
			attributeNames[i] = readString(in);
		}
	} 
}
