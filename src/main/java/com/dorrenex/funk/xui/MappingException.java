package com.dorrenex.funk.xui;

import com.dorroto.ChainedException;

/**
 * Checked error of a mapping; a cause is attached through ExceptionChaining.initCause.
 */
public class MappingException extends ChainedException {

    public MappingException () { super(); }

    public MappingException (String msg) { super(msg); }
}
