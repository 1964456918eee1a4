/*
 * Checks ExceptionChaining.initCause and getCause on two kinds of throwable: a ChainedException,
 * whose cause can be set once, with a second set throwing IllegalStateException; and a plain
 * IOException, whose cause is set and read back.
 */
package com.dorroto;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

public class ExceptionChainingTest {

    @Test
    public void chainedExceptionKeepsOneLaterCause() {
        Exception cause = new IOException("disk");
        ChainedException later = new ChainedException("later");
        assertNull(ExceptionChaining.getCause(later));
        assertSame(later, ExceptionChaining.initCause(later, cause));
        assertSame(cause, ExceptionChaining.getCause(later));
        try {
            ExceptionChaining.initCause(later, new IOException());
            fail();
        }
        catch (IllegalStateException expected) {
        }
    }

    @Test
    public void plainThrowableKeepsCause() {
        Exception cause = new RuntimeException("inner");
        // initCause returns the throwable it was given, which is why the result can be cast back
        // to IOException.
        IOException outer = (IOException)ExceptionChaining.initCause(new IOException("unexpected exception"), cause);
        assertSame(cause, ExceptionChaining.getCause(outer));
        assertNull(ExceptionChaining.getCause(cause));
    }
}
