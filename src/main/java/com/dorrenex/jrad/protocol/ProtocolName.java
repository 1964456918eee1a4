/*
 * Abstract indexed list of name components that can be counted, read, replaced by position and
 * printed.
 */
package com.dorrenex.jrad.protocol;

public abstract class ProtocolName
{
    public abstract int size();
    public abstract String get(int index);
    public abstract String replace(int index, String name);
    public abstract String toString();
}
