package com.dorroto.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Formats a record as "LEVEL: message" on one line, followed by the stack trace of its throwable
 * if it has one.
 */
public class SimpleFormatter extends Formatter {
	public String format(LogRecord record) {
		StringWriter text = new StringWriter();
		PrintWriter out = new PrintWriter(text);
		out.println(record.getLevel().getName() + ": " + record.getMessage());
		if (record.getThrown() != null)
			record.getThrown().printStackTrace(out);
		out.flush();
		return text.toString();
	}
}
