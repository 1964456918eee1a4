/*
 * Checks that Argument.check passes silently on true and, on false, throws
 * IllegalArgumentException carrying the given message, or a null message when none is given.
 */
package com.dorroto;

import static org.junit.Assert.*;

import org.junit.Test;

public class ArgumentTest {

    @Test
    public void failedCheckThrowsIllegalArgument() {
        Argument.check(true, "unused");
        Argument.check(true);
        try {
            Argument.check(false, "index < 0");
            fail();
        }
        catch (IllegalArgumentException expected) {
            assertEquals("index < 0", expected.getMessage());
        }
        try {
            Argument.check(false);
            fail();
        }
        catch (IllegalArgumentException expected) {
            assertNull(expected.getMessage());
        }
    }
}
