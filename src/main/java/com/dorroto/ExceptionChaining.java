/*
 * Attaches and reads exception causes through three routes tried in a fixed order: the exception's
 * own ExceptionChainingInterface methods, Throwable's getCause and initCause found by reflection
 * when the class loads, and last a static map from exception to cause. Which route applies is
 * decided by the reflected Method fields, so the static initializer's outcome governs both public
 * methods.
 */
package com.dorroto;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * This class provides chaining facilities for exceptions.  It uses
 * Throwable's own getCause/initCause when available and otherwise keeps
 * causes in a map.
 */
public class ExceptionChaining {

    /**
     * Null when Throwable has no getCause method, in which case getCause falls back to the map.
     */
    static Method getCause;
    /**
     * Looked up after getCause, so a failed lookup here can leave getCause set while this stays
     * null.
     */
    static Method initCause;
    /**
     * Created by the first fallback initCause; getCause reads it only when it is non-null.
     */
    private static Map causeMap;
    static {
        try {
            Class throwableClass = Class.forName("java.lang.Throwable");
            getCause = throwableClass.getMethod("getCause", null);
            initCause = throwableClass.getMethod(
                "initCause",
                new Class[] {
                    (ExceptionChaining.throwableType == null) ? (ExceptionChaining.throwableType = classForName("java.lang.Throwable")) : ExceptionChaining.throwableType,
                }
            );
        }
        catch (Exception ignored) {
        }
    }

    public static Throwable getCause(Throwable ex) {
        Throwable result;
        if (ex instanceof ExceptionChainingInterface) {
            result = ((ExceptionChainingInterface)ex).getCause();
        }
        else if (getCause != null) {
            try {
                // A failure of the reflective call itself is printed and treated as no cause.
                result = (Throwable)getCause.invoke(ex, null);
            }
            catch (Exception e) {
                System.err.println("Unexpected exception:");
                e.printStackTrace(System.err);
                result = null;
            }
        }
        else if (causeMap != null) {
            result = (Throwable)causeMap.get(ex);
        }
        else {
            result = null;
        }
        return result;
    }

    public static Throwable initCause(Throwable ex, Throwable cause) {
        Throwable result;
        if (ex instanceof ExceptionChainingInterface) {
            result = ((ExceptionChainingInterface)ex).initCause(cause);
        }
        else if (initCause != null) {
            try {
                result = (Throwable)initCause.invoke(ex, new Object[] {cause});
            }
            catch (InvocationTargetException e) {
                // Runtime exceptions and errors thrown inside Throwable.initCause, such as
                // refusing a second cause, reach the caller unchanged.
                Throwable target = e.getTargetException();
                if (target instanceof RuntimeException) {
                    throw (RuntimeException)target;
                }
                if (target instanceof Error) {
                    throw (Error)target;
                }
                System.err.println("Unexpected exception:");
                e.printStackTrace(System.err);
                result = null;
            }
            catch (Exception e) {
                System.err.println("Unexpected exception:");
                e.printStackTrace(System.err);
                result = null;
            }
        }
        else {
            if (ex == cause) {
                // Self-causation isn't allowed.  It would cause circular
                // recursion when calling printStackTrace().
                throw new IllegalArgumentException("Self-causation not permitted");
            }
            if (causeMap == null) {
                causeMap = new HashMap();
            }
            // Uses containsKey rather than get, so even a recorded null cause blocks a later one.
            if (causeMap.containsKey(ex)) {
                throw new IllegalStateException("Can't overwrite cause");
            }
            causeMap.put(ex, cause);
            // Returns the exception itself, as Throwable.initCause does, so calls can be chained.
            result = ex;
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
     * Cached parameter type for the initCause lookup, filled on first use.
     */
    static Class throwableType;

}
