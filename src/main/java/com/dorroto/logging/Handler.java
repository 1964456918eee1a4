package com.dorroto.logging;

/**
 * Takes the records published to a logger and puts them somewhere.
 */
public abstract class Handler {
	public abstract void publish(LogRecord record);

	public abstract void flush();

	public abstract void close();
}
