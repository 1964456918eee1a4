/*
 * Reads an attribute value that ends at the first of a set of terminator characters, for use by
 * AttributeReader.getAttributes.
 */
package com.dorroto;

public class TerminatedAttributeReader extends AttributeReader {

    private String terminators;
    private boolean trim;

    public TerminatedAttributeReader(String terminators, boolean trim) {
        this.terminators = terminators;
        this.trim = trim;
    }

    public void read(String rawHeaderValue, int valueStartIndex) {
        int terminatorIndex;
        // A single terminator uses indexOf; otherwise each character from valueStartIndex on is
        // tested against the set.
        if (terminators.length() == 1) {
            terminatorIndex = rawHeaderValue.indexOf(terminators.charAt(0),
                                                     valueStartIndex);
        }
        else {
            terminatorIndex = -1;
            int len = rawHeaderValue.length();
            for (int index = valueStartIndex; index < len && terminatorIndex == -1; index++) {
                char ch = rawHeaderValue.charAt(index);
                if (terminators.indexOf(ch) != -1) {
                    terminatorIndex = index;
                }
            }
        }
        if (terminatorIndex != -1) {
            value = rawHeaderValue.substring(valueStartIndex, terminatorIndex);
            // One past the terminator, so parsing resumes after it; reading "a=1;b=2" from 2 with
            // ";" gives value "1" and endIndex 4.
            endIndex = terminatorIndex + 1;
        }
        else {
            value = rawHeaderValue.substring(valueStartIndex);
            // -1 marks that the value ran to the end of the string, which ends the getAttributes
            // loop.
            endIndex = -1;
        }
        if (trim) {
            value = value.trim();
        }
    }

}
