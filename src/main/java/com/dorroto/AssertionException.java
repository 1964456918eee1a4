package com.dorroto;

/**
 * Thrown when an assertion made through Assertion fails.
 */
public class AssertionException extends RuntimeException {

    public AssertionException() {
        super();
    }

    public AssertionException(String message) {
        super(message);
    }
}
