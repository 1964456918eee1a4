/*
 * Unchecked exception for model failures; its constructors pass the message and cause straight to
 * RuntimeException.
 */
package com.dorrenex.funk.xui;

public class RuntimeModelException extends RuntimeException {

    public RuntimeModelException () { super(); }

    public RuntimeModelException (String msg) { super(msg); }

    public RuntimeModelException (String msg, Throwable t) { super(msg, t); }
}
