/*
 * Writes diagnostic output gated by three per-instance switches. Test output goes to standard out,
 * and only when testing is on. Debug output goes to standard error, and only when debug is on;
 * stack traces are added only when tracing is also on. The fatal helpers print whatever the
 * switches say and hand back a RuntimeException, so the caller decides whether to throw it. Every
 * framed block uses a shared separator of 78 '#' characters.
 */
package com.dorrenex.funk.xui.util;

public class Util {

    private static String separator = "";

    static {
	StringBuffer buf = new StringBuffer();
	for (int i = 0; i < 78; i++)
	    buf.append('#');
	separator = buf.toString();
    }

    private boolean isTesting = false;
    private boolean isDebug = false;
    private boolean isTracing = false;

    public void setTesting(boolean value) { isTesting = value; }
    public boolean isTesting() { return isTesting; }

    public void setTracing(boolean value) { isTracing = value; }
    public boolean isTracing() { return isTracing; }

    public void setDebug(boolean value) { isDebug = value; }
    public boolean isDebug() { return isDebug; }

    public void testPrint(String str) {
        if (isTesting())
            System.out.print(str);
    }

    public void testPrintln(String str) {
        if (isTesting())
            System.out.println(str);
    }

    public void debugPrint(String str) {
        if (isDebug())
            System.out.print(str);
    }

    public void debugPrintln(String str) {
        if (isDebug())
            System.out.println(str);
    }

    /**
     * Throws and catches a fresh RuntimeException only to get the current call stack. The printed
     * trace starts at this method.
     */
    public void debugPrintStackTrace() {
        if (isDebug()) {
            try {
                throw new RuntimeException();
	    } catch (RuntimeException ex) {
                ex.printStackTrace(System.err);
            }
        }
    }

    /**
     * Prints the given message instead of ex.getMessage(). The exception's own trace appears only
     * when tracing is on.
     */
    public void debugPrintException(Throwable ex, String msg) {
        if (isDebug()) {
            System.err.println(separator);
            System.err.println("Exception: " + msg);
            if (isTracing())
                ex.printStackTrace(System.err);
            System.err.println(separator);
            System.err.println("");
        }
    }

    public void debugPrintException(Throwable ex) {
        if (isDebug()) {
            System.err.println(separator);
            System.err.println("Exception: " + ex.getMessage());
            if (isTracing())
                ex.printStackTrace(System.err);
            System.err.println(separator);
            System.err.println("");
        }
    }

    /**
     * Has no exception to show, so with tracing on it prints the caller's current stack through
     * debugPrintStackTrace.
     */
    public void debugPrintError(String msg) {
        if (isDebug()) {
            System.err.println(separator);
            System.err.println("Error: " + msg);
            if (isTracing())
                debugPrintStackTrace();
            System.err.println(separator);
            System.err.println("");
        }
    }

    public void debugPrintWarning(String msg) {
        if (isDebug()) {
            System.err.println(separator);
            System.err.println("Warning: " + msg);
            if (isTracing())
                debugPrintStackTrace();
            System.err.println(separator);
            System.err.println("");
        }
    }

    /**
     * Ignores all three switches. When t1 is null, the current call stack is printed in its place.
     * t2 is printed only when it is a different object from t1, so fatalException(msg), which
     * passes the same exception twice, prints a single trace.
     */
    public void printFatalException(String msg, Throwable t1, Throwable t2) {
        System.err.println(msg);
        System.err.println("");
        if (t1 != null) {
            t1.printStackTrace(System.err);
        } else {
            try {
                throw new RuntimeException();
            } catch (RuntimeException ex) {
                ex.printStackTrace(System.err);
            }
        }
        System.err.println("");
        if (t2 != null && t2 != t1) {
            t2.printStackTrace(System.err);
        }
    }

    /**
     * Print error message and stack trace, and return a RuntimeException.
     */
    public RuntimeException fatalException(String msg) {
        RuntimeException ex = new RuntimeException(msg);
        // The new exception is passed as both throwables, so its trace prints once, pointing at
        // this method.
        printFatalException(msg, ex, ex);
        return ex;
    }

    /**
     * Print error message and stack trace, and return a RuntimeException.
     */
    public RuntimeException fatalException(String msg, Throwable t) {
        // t.toString() is called directly, so t must not be null. With msg "load" and t an
        // IOException("x"), the message becomes "load: java.io.IOException: x".
        RuntimeException ex =
            new RuntimeException(msg + ": " + t.toString());
        // Prints the wrapper's trace, then the trace of t, the original failure.
        printFatalException(msg, ex, t);
        return ex;
    }

    /**
     * The message and trace are printed by fatalException before the exception is thrown.
     */
    public void assertThat(boolean condition) {
        if (!condition)
            throw fatalException("ASSERTION VIOLATION");
    }

    public void assertThat(boolean condition, String msg) {
        if (!condition)
            throw fatalException("ASSERTION VIOLATION: " + msg);
    }

    /**
     * Returns the exception instead of throwing it, so call sites write "throw
     * util.unimplemented()" to make the compiler see the branch end.
     */
    public RuntimeException unimplemented() {
        return fatalException("UNIMPLEMENTED");
    }

    public RuntimeException doNotImplement() {
        return fatalException("DO NOT IMPLEMENT");
    }

    public void printTodoErrors(String msg) {
        // With both throwables null, this prints the message and then the current call stack.
        printFatalException("TODO: ERRORS: " + msg, (Throwable)null, (Throwable)null);
    }

    public void printTodoErrors(Throwable t) {
        // t1 is null, so the current stack is printed first, followed by the trace of t.
        printFatalException("TODO: ERRORS: ", (Throwable)null, t);
    }

    public RuntimeException todoErrors() {
        return fatalException("TODO: ERRORS");
    }

    public RuntimeException todoErrors(String msg) {
        return fatalException("TODO: ERRORS: " + msg);
    }

    public RuntimeException todoErrors(Throwable t) {
        return fatalException("TODO: ERRORS", t);
    }

    public void printShouldNotReachHere(Throwable t) {
        printFatalException("SHOULD NOT REACH HERE", (Throwable)null, t);
    }

    public RuntimeException shouldNotReachHere() {
        return fatalException("SHOULD NOT REACH HERE");
    }
}
