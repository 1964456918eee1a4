package com.dorroto;

/**
 * A checked exception that carries the exception that caused it.  The cause
 * is given to the constructor or set once later through
 * ExceptionChaining.initCause.
 */
public class ChainedException extends Exception implements ExceptionChainingInterface {

    public ChainedException() {
        super();
    }

    public ChainedException(String message) {
        super(message);
    }

    public ChainedException(String message, Throwable cause) {
        super(message);
        if (cause != null) {
            initCause(cause);
        }
    }
}
