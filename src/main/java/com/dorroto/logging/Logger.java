package com.dorroto.logging;

import java.util.Vector;

/**
 * A named logger. A logged record goes to this logger's handlers and then to those of each parent
 * up to the root logger "".
 */
public class Logger {
	private Logger parent;
	private Vector handlers = new Vector();

	Logger(Logger parent) {
		this.parent = parent;
	}

	/**
	 * The logger of the given name from the log manager, created on first use.
	 */
	public static Logger getLogger(String name) {
		return LogManager.getLogManager().getLogger(name);
	}

	public void log(Level level, String message) {
		log(new LogRecord(level, message));
	}

	public void log(Level level, String message, Throwable thrown) {
		LogRecord record = new LogRecord(level, message);
		record.setThrown(thrown);
		log(record);
	}

	public void log(LogRecord record) {
		for (Logger logger = this; logger != null; logger = logger.parent) {
			// A copy, so that a handler may be added or removed while records are published.
			Object[] each = logger.handlers.toArray();
			for (int i = 0; i < each.length; i++)
				((Handler)each[i]).publish(record);
		}
	}

	public void addHandler(Handler handler) {
		handlers.addElement(handler);
	}

	public void removeHandler(Handler handler) {
		handlers.removeElement(handler);
	}
}
