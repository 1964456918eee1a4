package com.dorroto;

import java.util.Map;

/**
 * Reads one attribute value that starts just after its '='. After read(), value holds the value
 * and endIndex the index to continue from, or -1 if the value ran to the end of the string.
 */
public abstract class AttributeReader {

    protected String value;
    protected int endIndex;

    public String getValue() {
        return value;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public abstract void read(String s, int startIndex);

    /**
     * Note that unparsedAttributes can be null.  If it's non-null, it will
     * contain the raw value of each attribute read (whereas
     * parsedAttributes always contains the parsed attribute).
     */
    public static void getAttributes(String value, Map wellKnownAttributes, Map parsedAttributes, Map unparsedAttributes) {
        int index = 0;
        while (index != -1) {
            int equalsIndex = value.indexOf('=', index);
            // Text after the last pair may only be whitespace; anything else without an '=' fails.
            if (equalsIndex == -1) {
                if (value.substring(index).trim().length() == 0) {
                    break; // no more kv's
                }
                else {
                    throw new IllegalArgumentException("attribute expected");
                }
            }
            String key = value.substring(index, equalsIndex).trim();
            AttributeReader reader = (AttributeReader)wellKnownAttributes.get(key);
            if (reader == null) {
                throw new IllegalArgumentException("unexpected attribute: '" + key + "'");
            }
            reader.read(value, equalsIndex + 1);
            parsedAttributes.put(key, reader.getValue());
            index = reader.getEndIndex();
            if (unparsedAttributes != null) {
                String raw;
                // An endIndex of -1 means the value ran to the end, so the raw text does too;
                // otherwise it stops before the terminator that endIndex skipped.
                if (index >= equalsIndex + 1) {
                    raw = value.substring(equalsIndex + 1, index - 1);
                }
                else {
                    raw = value.substring(equalsIndex + 1);
                }
                unparsedAttributes.put(key, raw);
            }
        }
    }

}
