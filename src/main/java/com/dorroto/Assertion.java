package com.dorroto;

/**
 * This class defines routines that may be used to assert correct behavior
 * of a program.
 *
 * <p>The assertion level of a class is controlled by the "assert" system
 * property looked up for the class name and its enclosing packages.</p>
 */
public final class Assertion {
    /** Defines no flag value. */
    public static final int NONE = 0;
    /** Defines a low-level flag value of 25%. */
    public static final int LOW = 25;
    /** Defines a medium-level flag value of 50%. */
    public static final int MEDIUM = 50;
    /** Defines a high-level flag value of 75%. */
    public static final int HIGH = 75;
    /** Defines the all-level flag value of 100%. */
    public static final int ALL = 100;

    /**
     * The default here is LOW, so a class asserts unless an "assert" property resolves to 0 or
     * less.
     */
    public static boolean isAsserting(Class clazz) {
        return isAsserting(clazz, LOW);
    }

    public static boolean isAsserting(Class clazz, int defaultLevel) {
        int level = Assertion.getAssertLevel(clazz, defaultLevel);
        return (level > NONE);
    }

    /**
     * A value that isn't an integer is logged as a warning by Funk.getInt, and defaultLevel is
     * used instead.
     */
    public static int getAssertLevel(Class clazz, int defaultLevel) {
        return Funk.getInt(
            Funk.lookupPreference(clazz.getName(), "assert"),
            defaultLevel
        );
    }

    public static void assertThat(boolean check, String message) {
        if (!check) {
            throw new AssertionException(message);
        }
    }

    public static void assertThat(boolean check) {
        if (!check) {
            throw new AssertionException();
        }
    }
}
