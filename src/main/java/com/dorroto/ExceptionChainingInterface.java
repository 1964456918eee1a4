package com.dorroto;

/**
 * Implemented by throwables that provide their own cause chaining.
 */
public interface ExceptionChainingInterface {

    public Throwable getCause();

    public Throwable initCause(Throwable cause);

}
