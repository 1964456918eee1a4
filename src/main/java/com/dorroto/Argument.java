package com.dorroto;

/**
 * This class defines check routines for method arguments.
 *
 * <p>Throws java.lang.IllegalArgumentException if an argument check fails.</p>
 */
public final class Argument {

    /**
     * @throws IllegalArgumentException with a user message if the check fails.
     */
    public static void check(boolean check, String message) {
        // A null message is passed through as is, so the exception then carries no detail text.
        if (!check) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * @throws IllegalArgumentException without a user message if the check fails.
     */
    public static void check(boolean check) {
        if (!check) {
            throw new IllegalArgumentException();
        }
    }

}
