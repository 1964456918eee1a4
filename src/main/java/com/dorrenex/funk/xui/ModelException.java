package com.dorrenex.funk.xui;

import com.dorroto.ChainedException;

/**
 * Checked error of a model operation; the two-argument form keeps the underlying cause.
 */
public class ModelException extends ChainedException {

    public ModelException () { super(); }

    public ModelException (String msg) { super(msg); }

    public ModelException (String msg, Throwable t) { super(msg, t); }
}
