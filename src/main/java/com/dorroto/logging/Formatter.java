package com.dorroto.logging;

/**
 * Turns a record into the text a handler writes.
 */
public abstract class Formatter {
	public abstract String format(LogRecord record);
}
