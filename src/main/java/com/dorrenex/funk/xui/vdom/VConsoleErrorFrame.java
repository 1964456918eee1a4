package com.dorrenex.funk.xui.vdom;

/**
 * Class <code>VConsoleErrorFrame</code> is a console version of the visual
 * error frame; errors are printed to standard error.
 * 
 * @see VErrorFrame
 */

public class VConsoleErrorFrame extends VErrorFrame {
    static private   String   separator;
    private          boolean  isTracing;

    static {
        StringBuffer  buf = new StringBuffer();
        // 78 '#' characters form the line that frames each report.
        for (int i = 0; i < 78; ++ i)
            buf.append('#');
        separator = buf.toString();
    }

    /** Create a console error frame.
     *  @param what  true if the frame can print stack traces.
     */
    public VConsoleErrorFrame(boolean what) {
        isTracing = what;
    }

    /** do nothing */
    public void setVisible(boolean what) {}

    /** Add an error.
     *  @param what  The error.
     */
    protected void add(VError what) {
        // The error is recorded by the superclass before it is printed.
        super.add(what);
        System.err.println(separator);
        System.err.println(what.isWarning ? "WARNING:" : "ERROR:");

        if (what.node != null) {
            // For a VErrorObject the literal node is printed instead of the object itself.
            if (what.node instanceof VErrorObject) {
                VErrorObject  vobject = (VErrorObject) what.node;
                System.err.println("LITERAL NODE = " + vobject.getLiteralNode());
            } else {
                System.err.println("NODE = " + what.node);
            }
        }

        System.err.println("MESSAGE = " + what.message);
        // Error stack traces are always printed, and warning stack traces only when tracing is on;
        // printStackTrace also writes to standard error.
        if ((!what.isWarning || isTracing) && what.exception != null) {
            System.err.println("EXCEPTION:");
            what.exception.printStackTrace();
        }

        System.err.println(separator);
        System.err.println("");
    }
}
