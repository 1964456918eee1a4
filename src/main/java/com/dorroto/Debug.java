package com.dorroto;

/**
 * This class defines routines that may be used to debug a program.
 *
 * <p>The debug level of a class is controlled by the "debug" system
 * property looked up for the class name and its enclosing packages.</p>
 */
public final class Debug {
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
     * The default is NONE, so debugging is off unless a "debug" property resolves to a positive
     * integer.
     */
    public static boolean isDebugging(Class clazz) {
        return isDebugging(clazz, NONE);
    }

    public static boolean isDebugging(Class clazz, int defaultLevel) {
        int level = Debug.getDebugLevel(clazz, defaultLevel);
        return (level > NONE);
    }

    /**
     * For com.dorroto.Funk this tries com.dorroto.Funk.debug, then com.dorroto.debug, then com.debug.
     */
    public static int getDebugLevel(Class clazz, int defaultLevel) {
        return Funk.getInt(
            Funk.lookupPreference(clazz.getName(), "debug"),
            defaultLevel
        );
    }
}
