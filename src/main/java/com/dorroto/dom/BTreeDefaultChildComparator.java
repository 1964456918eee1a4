/*
 * Orders children, or their serialized attribute records, by comparing attribute values byte by
 * byte in a fixed sequence. setAttributeNames must run before compare: once the element's
 * attribute names are known, it turns the configured sort attributes and directions into that
 * sequence. Attributes not named for sorting still take part, id first, so compare returns 0 only
 * when every attribute value matches.
 */
package com.dorroto.dom;

import java.util.Arrays;

class BTreeDefaultChildComparator implements BTreeChildComparator {
    private String[] sortOrderAttributeNames;
    private boolean[] isAscending;
    // 1-based attribute indexes in comparison order, negated for descending order.
    private int[] offsets;

    BTreeDefaultChildComparator(String[] sortOrderAttributeNames, boolean[] isAscending) {
        this.sortOrderAttributeNames = sortOrderAttributeNames;
        this.isAscending = isAscending;
    }

    /**
     * Builds offsets in three groups. First come the sort attributes in their given order with
     * their direction, then id ascending unless already listed, then every other attribute
     * ascending in declared order. Example: names {name, id, age} with age sorted descending give
     * {-3, 2, 1}.
     */
    public void setAttributeNames(String[] attributeNames) {
        this.offsets = new int[attributeNames.length];
        boolean hasID = false;
	int used = 0;
        // The used bitmask is an int, so the attribute count must stay below 32.
        if (attributeNames.length >= 32) {
            throw new IllegalArgumentException("Too many attributes");
        }
	int offset = 0;
        for (int i = 0;i < sortOrderAttributeNames.length;i++) {
            for (int j = 0;j < attributeNames.length;j++) {
                if (sortOrderAttributeNames[i].equals(attributeNames[j])) {
	            offsets[offset++] = (j + 1) * (isAscending[i] ? 1 : -1);
	            used |= 1 << j;
		    if (sortOrderAttributeNames[i].equals("id")) {
		        hasID = true;
		    }
		    break;
            	}
	    }
	}
	// Every sort-order name must match an attribute name, otherwise the count falls short and this
	// throws.
	if (offset != this.sortOrderAttributeNames.length) {
            throw new IllegalStateException(new StringBuffer().append("Bad attribute names: offset = ").append(offset).append(", sort order attribute names = ").append(Arrays.asList(this.sortOrderAttributeNames)).append(", attribute names = ").append(Arrays.asList(attributeNames)).toString());
        }
	if (!hasID) {
            for (int j = 0;j < attributeNames.length;j++) {
	        if ("id".equals(attributeNames[j])) {
                    offsets[offset++] = j + 1;
                    used |= 1 << j;
                }
            }
        }
	for (int j = 0;j < attributeNames.length;j++) {
            if ((used & (1 << j)) == 0) {
                offsets[offset++] = j + 1;
            }
        }
        if (offset != attributeNames.length) {
            throw new IllegalStateException(new StringBuffer().append("Bad attribute names: offset = ").append(offset).append(", sort order attribute names = ").append(Arrays.asList(this.sortOrderAttributeNames)).append(", attribute names = ").append(Arrays.asList(attributeNames)).toString());
        }    
	// The configuration is dropped here; only offsets are kept for comparing.
	this.sortOrderAttributeNames = null;
	this.isAscending = null;
    }

    /**
     * Returns the first non-zero per-attribute result in offsets order, or 0 when all values are
     * byte-equal.
     */
    public int compare(Object key1, Object key2) {		
        int result;
        int offset;
        for (int i = 0;i < offsets.length;i++) {
	    offset = this.offsets[i];
            result = offset >= 0 ? compare(key1, key2, offset - 1, 1) : compare(key1, key2, -offset - 1, -1);
            if (result != 0) {
                return result;
            }		
        }
        return 0;
    }

    /**
     * Each key is either a BTreeDefaultChild, read through its cached raw value, or a serialized
     * record. A record is walked one length prefix at a time until the attribute at offset is
     * reached. Values compare as signed bytes, then by length, with the sign flipped by
     * comparison; "ab" against "abc" gives 2 - 3 = -1 ascending.
     */
    private int compare(Object key1, Object key2, int offset, int comparison) {
        byte[] data1;
        byte[] data2;
        int offset1 = 0;
        int len1 = 0;
        int offset2 = 0;
        int len2 = 0;
        int index = 0;
        if (!(key1 instanceof BTreeDefaultChild)) {
            data1 = (byte[])key1;
            offset1 = 0;
	    len1 = 0;
	    index = 0;
            for (;;) {
                len1 = data1[offset1++] & 0xFF;
                len1 += (data1[offset1++] & 0xFF) << 8;
                if (index == offset) {
                    break;
                }
                offset1 += len1;
                index++;
            }
        }
        else {
            BTreeDefaultChild child1 = (BTreeDefaultChild)key1;
            data1 = child1.getRawValue(offset);	
            offset1 = 0;
            len1 = data1.length;
        }
        if (!(key2 instanceof BTreeDefaultChild)) {
            data2 = (byte[])key2;
            offset2 = 0;
	    len2 = 0;
	    index = 0;
            for (;;) {
                len2 = data2[offset2++] & 0xFF;
                len2 += (data2[offset2++] & 0xFF) << 8;
                if (index == offset) {
                    break;
                }
                offset2 += len2;
                index++;
            }
        }
        else {
            data2 = ((BTreeDefaultChild)key2).getRawValue(offset);
            offset2 = 0;
            len2 = data2.length;
        }
        int len = len1 < len2 ? len1 : len2;
        byte byte1;
	byte byte2;
        for (int i = 0;i < len;i++) {
            byte1 = data1[i + offset1];
            byte2 = data2[i + offset2];
            if (byte1 != byte2) {
                return (byte1 - byte2) * comparison;
            }
        }
        return (len1 - len2) * comparison;
    }
}
