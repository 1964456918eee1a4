package com.dorroto;

import com.dorroto.logging.Level;
import com.dorroto.logging.Logger;
import com.dorrenex.funk.NodeLogRecord;

/**
 * This class defines a foundation for Funk utility classes, such as
 * lookup of preferences (system properties) and parsing of their values.
 */
public class Funk {

    /** Static singleton log instance for this class. */
    private static final Logger logger =
    Logger.getLogger((Funk.funkClass == null ? (Funk.funkClass = Funk.classForName("com.dorroto.Funk")) : Funk.funkClass).getName());

    /** Define a tag for assertion purposes. */
    private static final boolean ASSERT =
        Assertion.isAsserting(Funk.funkClass == null ? (Funk.funkClass = Funk.classForName("com.dorroto.Funk")) : Funk.funkClass);

    /** Define a tag for debug purposes. */
    private static final boolean DEBUG =
        Debug.isDebugging(Funk.funkClass == null ? (Funk.funkClass = Funk.classForName("com.dorroto.Funk")) : Funk.funkClass);

    /** Define a tag for initialized purposes. */
    private static final boolean INITIALIZED =
        true;

    /** The unique identifier of a logged case mismatch. */
    private static final String CASE_MISMATCH_LOG_INFO = "CASE_MISMATCH_LOG_INFO";

    /** The unique identifier of a logged parsing integer exception. */
    private static final String EXCEPTION_PARSING_INT_LOG_INFO = "EXCEPTION_PARSING_INT_LOG_INFO";

    /**
     * Looks up a preference in the system properties for a property of the
     * form: prefix.property, where prefix is the class name or one of its
     * enclosing package names, trying the longest prefix first.  Returns the
     * value of the property, or null if not found.
     *
     * @param className The fully qualified name of the class of the caller of
     * this method (e.g., com.example.MyClass).
     *
     * @param property The base name of the property to look up.  The prefix
     * is implied (the className).
     */
    public static String lookupPreference(String className, String property) {
        String result = null;

        int index = className.length();

        // For "com.dorroto.Funk" and "debug", this tries com.dorroto.Funk.debug, com.dorroto.debug and
        // com.debug. The first non-null value wins, so a class setting overrides its package's
        // setting.
        for (; result == null && index >= 0; index = className.lastIndexOf(".", index - 1)) {
            String prefix = className.substring(0, index);
            result = System.getProperty(prefix + "." + property);
        }

        return result;
    }

    /**
     * @see #getInt(String)
     * @param value the string to parse.
     * @param defaultValue the default value to return if the string does not parse correctly.
     */
    public static int getInt(String value, int defaultValue) {
        // A null value gives the default silently. A value that doesn't parse logs a warning and
        // also gives the default.
        int result;
        if (value == null) {
            result = defaultValue;
        }
        else {
            try {
                result = Funk.getInt(value);
            }
            catch (Exception e) {
                // Log diagnostic information about this normally "recoverable"
                // error.
                NodeLogRecord record =
                    new NodeLogRecord(
                        Level.WARNING,
                        "Exception parsing integer: '" + value,
                        Funk.EXCEPTION_PARSING_INT_LOG_INFO
                    );
                record.setLast(true);
                record.setThrown(e);
                logger.log(record);

                result = defaultValue;
            }
        }
        return result;
    }

    /**
     * Parse an integer from a string.  This may be prefixed with a sign.
     * Assume radix 10.
     *
     * @param value the string to parse.
     */
    public static int getInt(String value)
    throws NumberFormatException {
        // With assertions off, a null reaches Integer.parseInt, which throws
        // NumberFormatException.
        if (ASSERT) {
            Assertion.assertThat(value != null);
        }
        return Integer.parseInt(value);
    }

    /**
     * @see #getBoolean(String)
     */
    public static boolean getBoolean(String value, boolean defaultValue) {
        boolean result;
        if (value == null) {
            result = defaultValue;
        }
        else {
            // Only null gives defaultValue. Any other unrecognised string gives false, even when
            // defaultValue is true.
            result = Funk.getBoolean(value);
        }
        return result;
    }

    /**
     * Parse a boolean from a string.  Only the exact lower case "true"
     * yields true; when debugging, a differently cased "true" or "false"
     * is logged as a possible case mismatch.
     */
    public static boolean getBoolean(String value) {
        if (ASSERT) {
            Assertion.assertThat(value != null);
        }

        boolean result;
        if (value.equals("true")) {
            result = true;
        }
        else if (value.equals("false")) {
            result = false;
        }
        else {
            // Values such as "TRUE" or "False" still give false; they are only logged, and only
            // when debugging is on.
            if (DEBUG) {
                String miscased =
                    value.equalsIgnoreCase("true") ?
                        "true" :
                        value.equalsIgnoreCase("false") ?
                            "false" :
                            null;

                if (miscased != null) {
                    NodeLogRecord record =
                        new NodeLogRecord(
                            Level.WARNING,
                            "Possible case mismatch: '" + value + "' and '" + miscased + "'",
                            Funk.CASE_MISMATCH_LOG_INFO
                        );
                    record.setLast(true);
                    logger.log(record);
                }
            }
            result = false;
        }
        return result;
    }

    /**
     * Compare two strings for exact equality.  When debugging, strings that
     * differ only in case are logged as a possible case mismatch.
     */
    public static boolean equalsCheckCase(String value1, String value2) {
        if (ASSERT) {
            Assertion.assertThat(value1 != null);
            Assertion.assertThat(value2 != null);
        }

        // The result is always case-sensitive. The ignore-case comparison below only decides
        // whether to log.
        boolean result = value1.equals(value2);
        if (!result) {
            if (DEBUG) {
                if (value1.equalsIgnoreCase(value2)) {
                    NodeLogRecord record =
                        new NodeLogRecord(
                            Level.WARNING,
                            "Possible case mismatch: '" + value1 + "' and '" + value2 + "'",
                            Funk.CASE_MISMATCH_LOG_INFO
                        );
                    record.setLast(true);
                    logger.log(record);
                }
            }
        }
        return result;
    }

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * The static initializers run top-down, so logger is set before ASSERT and DEBUG call back
     * into getInt, which may log a parse warning.
     */
    static Class funkClass;
}
