/*
 * Checks TerminatedAttributeReader, which reads a value from a start index up to the first of its
 * terminator characters, and AttributeReader.getAttributes, which splits a header string into
 * name=value pairs and gives each value to the reader registered under its name.
 */
package com.dorroto;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class AttributeReaderTest {

    @Test
    public void terminatedReaderStopsAtFirstTerminator() {
        TerminatedAttributeReader reader = new TerminatedAttributeReader(";,", false);
        // From index 2, just past "a=", the value stops at the comma at index 5, so " 1 " keeps
        // its spaces and the end index is 6, one past the terminator.
        reader.read("a= 1 ,b=2;c=3", 2);
        assertEquals(" 1 ", reader.getValue());
        assertEquals(6, reader.getEndIndex());
        // From index 12 no terminator follows, so the value runs to the end of the string and the
        // end index is -1.
        reader.read("a= 1 ,b=2;c=3", 12);
        assertEquals("3", reader.getValue());
        assertEquals(-1, reader.getEndIndex());
    }

    @Test
    public void getAttributesReadsEachKnownAttribute() {
        Map known = new HashMap();
        known.put("realm", new TerminatedAttributeReader(",", true));
        known.put("nonce", new TerminatedAttributeReader(",", true));
        Map parsed = new HashMap();
        Map raw = new HashMap();
        // parsed receives the trimmed values and raw receives the text exactly as written, for
        // example " home " and "x1  ".
        AttributeReader.getAttributes(" realm = home , nonce=x1  ", known, parsed, raw);
        assertEquals("home", parsed.get("realm"));
        assertEquals("x1", parsed.get("nonce"));
        assertEquals(" home ", raw.get("realm"));
        assertEquals("x1  ", raw.get("nonce"));

        try {
            // A name with no registered reader is rejected, and the message quotes that name.
            AttributeReader.getAttributes("realm=a, stale=true", known, parsed, null);
            fail();
        }
        catch (IllegalArgumentException expected) {
            assertEquals("unexpected attribute: 'stale'", expected.getMessage());
        }
        try {
            // A pair with no "=" is rejected as well.
            AttributeReader.getAttributes("realm=a, junk", known, parsed, null);
            fail();
        }
        catch (IllegalArgumentException expected) {
        }
    }
}
