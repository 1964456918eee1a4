package com.dorroto;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

public class ExceptionChainingTest {

    @Test
    public void chainedExceptionKeepsCauseFromConstructorOrOneLaterInit() {
        Exception cause = new IOException("disk");
        ChainedException given = new ChainedException("read failed", cause);
        assertSame(cause, given.getCause());
        assertSame(cause, ExceptionChaining.getCause(given));
        assertEquals("read failed", given.getMessage());

        ChainedException later = new ChainedException("later");
        assertNull(ExceptionChaining.getCause(later));
        assertSame(later, ExceptionChaining.initCause(later, cause));
        assertSame(cause, later.getCause());
        assertSame(cause, ExceptionChaining.getCause(later));
        try {
            ExceptionChaining.initCause(later, new IOException());
            fail();
        }
        catch (IllegalStateException expected) {
        }
        try {
            ExceptionChaining.initCause(given, cause);
            fail();
        }
        catch (IllegalStateException expected) {
        }
    }

    @Test
    public void plainThrowableKeepsCause() {
        Exception cause = new RuntimeException("inner");
        IOException outer = (IOException)ExceptionChaining.initCause(new IOException("unexpected exception"), cause);
        assertSame(cause, ExceptionChaining.getCause(outer));
        assertNull(ExceptionChaining.getCause(cause));
    }
}
