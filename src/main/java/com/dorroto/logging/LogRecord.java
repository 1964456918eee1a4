package com.dorroto.logging;

/**
 * A message logged at a level, with an optional throwable.
 */
public class LogRecord {
	private Level level;
	private String message;
	private Throwable thrown;

	public LogRecord(Level level, String message) {
		this.level = level;
		this.message = message;
	}

	public Level getLevel() {
		return level;
	}

	public String getMessage() {
		return message;
	}

	public Throwable getThrown() {
		return thrown;
	}

	public void setThrown(Throwable thrown) {
		this.thrown = thrown;
	}
}
