/*
 * Stores one element's attributes as parallel arrays of names, decoded strings and UTF-8 bytes,
 * converting each value lazily between the two forms. The byte form has one record per attribute:
 * a two-byte little-endian length followed by the bytes. partitionAttributes splits that form and
 * getBytes rebuilds it. Attribute names are fixed; values can be changed but not added.
 */
package com.dorroto.dom;

import org.w3c.dom.DOMException;

public class BTreeDefaultChild extends BTreeChild {
    /**
     * Index i of every array refers to the same attribute.
     */
    private String[] attributeNames;
    /**
     * A null entry means that form has not been computed yet; the other form then holds the value.
     */
    private String[] values;
    private byte[][] rawValues;

    /**
     * Takes over the old child's value arrays themselves, so both children share the same values.
     */
    protected BTreeDefaultChild(BTreeChildProxyElement referent, BTreeParentElement parent, ElementTreeNode node, int offset, String[] attributeNames, BTreeChild _oldChild) {
        super(referent, parent, node, offset);
	this.attributeNames = attributeNames;
        BTreeDefaultChild oldChild = (BTreeDefaultChild)_oldChild;
	this.values = oldChild.values;
	this.rawValues = oldChild.rawValues;
    }

    /**
     * Starts with only byte values; strings are decoded on first read.
     */
    protected BTreeDefaultChild(BTreeChildProxyElement referent, BTreeParentElement parent, ElementTreeNode node, int offset, String[] attributeNames, byte[] values) {
        super(referent, parent, node, offset);
	this.attributeNames = attributeNames;
	this.values = new String[attributeNames.length];
	this.rawValues = new byte[attributeNames.length][];
	partitionAttributes(values, attributeNames, rawValues);
    }

    /**
     * Debug text: identity hash, node ID, offset, the next child's offset, then each name=value
     * pair, decoding values as needed.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer("[(");
	buf.append(System.identityHashCode(this));		   
	buf.append(',');
	buf.append("node=");
	buf.append(node != null ? Integer.toString(node.getID()) : "null");
	buf.append(',');
	buf.append("offset=");
	buf.append(offset);
	if (getNext() != null) {
		buf.append(",next=");
		buf.append(getNext().offset);
        }
	buf.append(");");
	for (int i = 0; i < attributeNames.length; i++) {
            if (i > 0) {
		buf.append(',');
            }
	    buf.append(attributeNames[i]);
	    buf.append('=');
	    buf.append(getAttribute(i));
        }
	buf.append(']');
	return buf.toString();
    }

    public static String bytesToString(byte[] data) {
        return bytesToString(data, 0, data.length);
    }

    /**
     * Renders each byte as two uppercase hex digits with a 0x prefix, comma separated; a byte of
     * -1 gives "0xFF".
     */
    public static String bytesToString(byte[] data, int offset, int len) {
	StringBuffer buf = new StringBuffer();
        for (int i = 0; i < len; i++) {
            if (i > 0) {
	        buf.append(',');
            }
	    buf.append("0x");
	    byte b = data[offset + i];
            buf.append("0123456789ABCDEF".charAt((b & 0xF0) >> 4));
            buf.append("0123456789ABCDEF".charAt((b & 0x0F) >> 0));
        }
	return buf.toString();
    }

    // Splits data into one value per attribute; each value is preceded
    // by its two-byte little-endian length.
    public static void partitionAttributes(byte[] data, String[] attributeNames, byte[][] values) {
        int attrCount = attributeNames.length;
        int len;
        int offset = 0;
	
	for(int i = 0;i < attrCount;i++) {
            // Example: prefix bytes 0x03,0x00 give length 3, and 0x00,0x01 give 256; data with
            // fewer records than names throws from the array access.
            len = data[offset++] & 0xFF;
	    len += (data[offset++] & 0xFF) << 8;
	    values[i] = new byte[len];
            System.arraycopy(data, offset, values[i], 0, len);
	    offset += len;
        }
    }   

    /**
     * Linear search by exact name; returns -1 when absent, which getAttribute maps to "".
     */
    private int getIndex(String name) {
        int attrCount = attributeNames.length;
        for(int i = 0;i < attrCount;i++) {
            if(attributeNames[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first pass sums 2 plus the encoded length per attribute so the result is allocated once.
     * Calling getRawValue there also fills every raw entry that the second pass reads directly.
     */
    public byte[] getBytes() {
        int attrCount = attributeNames.length;
        int length = 0;
        for(int i = 0;i < attrCount;i++) {
            length += 2 + getRawValue(i).length;
        }   
        byte[] data = new byte[length];
        int offset = 0;
        int len;
        for(int i = 0;i < attrCount;i++) {
            byte[] value = rawValues[i];
            len = value.length;
            data[offset++] = (byte)(len & 0xFF); 
            // Length stored in two bytes, low byte first.
            data[offset++] = (byte)(len >>> 8);
            System.arraycopy(value, 0, data, offset, len);
            offset += len;
        }
        return data;
    }

    /**
     * Encodes the string value as UTF-8 on first need and caches it until setAttribute clears it.
     */
    byte[] getRawValue(int index) {
        if (rawValues == null) {
            rawValues = new byte[attributeNames.length][];
	}
	if (rawValues[index] == null) {
            try {
                rawValues[index] = values[index].getBytes("UTF-8");
            }
            catch (Exception e) {
                throw (IllegalStateException)(new IllegalStateException().initCause(e));
            }
        }
        return rawValues[index];
    }

    public boolean hasAttributes() {
        return attributeNames.length > 0;
    }

    /**
     * Decodes and caches the string; a negative index, as getIndex returns for an unknown name,
     * gives "".
     */
    String getAttribute(int index) {
        if (index >= 0) {
            if (values[index] == null) {
                try {
                    values[index] = new String(rawValues[index], "UTF-8");
                }
                catch (Exception e) {
                    throw (IllegalStateException)(new IllegalStateException().initCause(e));
                }
            }
            return values[index];
        }
        return "";
    }

    public String getAttribute(String name) {
        return getAttribute(getIndex(name));
    }

    public boolean hasAttribute(String name) {
        return getIndex(name) >= 0;
    }

    /**
     * Replaces the string and drops the cached bytes so getRawValue re-encodes the new value;
     * unknown names throw NO_MODIFICATION_ALLOWED_ERR.
     */
    public void setAttribute(String name, String value) {
        int index = getIndex(name);
        if(index >= 0) {
            values[index] = value;
	    rawValues[index] = null;
        }
        else {
            throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "NO_MODIFICATION_ALLOWED_ERR");
        }
    }
	
    public String getAttributeName(int offset) {
        return attributeNames[offset];
    }
	
    public int getAttributeCount() {
        return values.length;
    }
}
