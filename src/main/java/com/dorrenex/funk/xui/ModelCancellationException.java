/*
 * A ModelException subtype for cancellation; each constructor passes its message and cause
 * straight to ModelException.
 */
package com.dorrenex.funk.xui;

public class ModelCancellationException extends ModelException {

    public ModelCancellationException () { super(); }

    public ModelCancellationException (String msg) { super(msg); }

    public ModelCancellationException (String msg, Throwable t) { super(msg, t); }
}
